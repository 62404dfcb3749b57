package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tr.bradetec.smarthome.knx.KnxCommManager;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    @After
    public void tearDown() {
        KnxCommManager.getInstance().disconnectAll();
    }

    /** Taps the location at pos; the screen opens when the tap animation ends. */
    private static Activity tap(Activity a, int pos) throws Exception {
        GridView grid = (GridView) a.findViewById(R.id.gridLocation);
        grid.getChildAt(pos).findViewById(R.id.btnLocationImage).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return Home.start(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void levelsOpenSubGridThenDevicesOfTheLocation() throws Exception {
        Home.demoDb();
        Activity top = Home.open("MENU_LOCATIONS", null);
        Activity floor = tap(top, 0);
        GridView grid = (GridView) floor.findViewById(R.id.gridLocation);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Salon", Home.text(grid.getChildAt(0), R.id.txtLocation));
        Activity salon = tap(floor, 0);
        GridLayout devices = (GridLayout) salon.findViewById(R.id.layoutDevices);
        Home.waitFor(() -> devices.getChildCount() == 3);
        assertEquals("Jaluzi", Home.text(devices.getChildAt(2), R.id.tvDeviceName));
    }

    @Test
    public void chosenPhotoShowsAndCanBeRemoved() throws Exception {
        Home.demoDb();
        Activity a = Home.open("MENU_LOCATIONS", null);
        GridView grid = (GridView) a.findViewById(R.id.gridLocation);
        File png = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageButton img = (ImageButton) grid.getChildAt(0).findViewById(R.id.btnLocationImage);
        assertEquals(R.drawable.btn_lokasyon, shadowOf(img.getDrawable()).getCreatedFromResId());
        Home.contextMenu(img, a.getString(R.string.choosePic));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Home.idle();
        File saved = new File(a.getFilesDir(), "Location1");
        assertTrue(saved.exists());
        img = (ImageButton) grid.getChildAt(0).findViewById(R.id.btnLocationImage);
        assertEquals(-1, shadowOf(img.getDrawable()).getCreatedFromResId());
        Home.contextMenu(img, a.getString(R.string.removePic));
        assertFalse(saved.exists());
    }
}
