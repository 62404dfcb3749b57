package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Test
    public void launcherWithEmptyDatabaseShowsDownloadWarning() throws Exception {
        Class<? extends Activity> launcher = StartApp.launcher();
        assertEquals(MenuActivity.class, launcher);
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layWarning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOpenDwlDb).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCreateDemoDb).getVisibility());
    }
}
