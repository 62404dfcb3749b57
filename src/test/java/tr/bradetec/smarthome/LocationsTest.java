/*
 * Drives the locations screen on the demo database. Tapping a location that has sub-locations
 * opens a second grid of them. Tapping a leaf location opens its device list. A photo chosen
 * through the image button's context menu replaces the default picture and is saved to app storage
 * until it is removed. The `tap` helper clicks a grid item's image button and lets the main looper
 * run past the tap animation. It then starts whatever activity the tap launched, so the next `tap`
 * works on that new screen.
 */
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

import knx.model.FunctionCategory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tr.bradetec.smarthome.knx.KnxCommManager;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    @After
    public void tearDown() {
        // A device screen was opened through the shared KNX singleton, so its connections are
        // dropped here and do not carry into the next test.
        KnxCommManager.getInstance().disconnectAll();
    }

    /** Taps the location at pos; the screen opens when the tap animation ends. */
    private static Activity tap(Activity a, int pos) throws Exception {
        GridView grid = (GridView) a.findViewById(R.id.gridLocation);
        grid.getChildAt(pos).findViewById(R.id.btnLocationImage).performClick();
        // Three seconds of looper time covers the tap animation. Before it ends no activity has
        // been started, and `getNextStartedActivity` would have nothing to return.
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
        // Device rows appear only after later work runs, so the test polls until all three exist
        // before it reads the third.
        Home.waitFor(() -> devices.getChildCount() == 3);
        assertEquals("Jaluzi", Home.text(devices.getChildAt(2), R.id.tvDeviceName));
    }

    private static File png(Activity a) throws Exception {
        File png = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8x8 ARGB bitmap compressed to PNG gives the picker result a real, decodable image
            // file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void chosenPhotoShowsAndCanBeRemoved() throws Exception {
        Home.demoDb();
        Activity a = Home.open("MENU_LOCATIONS", null);
        GridView grid = (GridView) a.findViewById(R.id.gridLocation);
        File png = png(a);
        ImageButton img = (ImageButton) grid.getChildAt(0).findViewById(R.id.btnLocationImage);
        // Before any pick, the button shows the packaged default drawable.
        assertEquals(R.drawable.btn_lokasyon, shadowOf(img.getDrawable()).getCreatedFromResId());
        Home.contextMenu(img, a.getString(R.string.choosePic));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's answer is delivered as the result of the exact intent that was started. Its
        // data is a file Uri pointing at the PNG in the cache directory.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Home.idle();
        // For the first grid item, the saved copy is expected in the files directory under the
        // name "Location1".
        File saved = new File(a.getFilesDir(), "Location1");
        assertTrue(saved.exists());
        // The button is looked up again after the save. A drawable that was not created from a
        // resource id reports -1, so this proves the photo replaced the default.
        img = (ImageButton) grid.getChildAt(0).findViewById(R.id.btnLocationImage);
        assertEquals(-1, shadowOf(img.getDrawable()).getCreatedFromResId());
        Home.contextMenu(img, a.getString(R.string.removePic));
        // Choosing the remove entry deletes the saved copy from the files directory.
        assertFalse(saved.exists());
    }

    /** The screen is recreated (here: landscape menu, rotated) while the picker is open; the photo still goes to its location. */
    @Test
    @Config(qualifiers = "land")
    public void photoPickedAcrossRecreationKeepsItsLocation() throws Exception {
        Home.demoDb();
        // The menu is built directly in landscape, and the locations entry is found by its
        // category name rather than by grid position.
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
        GridView menu = (GridView) c.get().findViewById(R.id.gridview);
        for (int i = 0; i < menu.getCount(); i++)
            if (((FunctionCategory) menu.getItemAtPosition(i)).getName().equals("LOCATIONS"))
                menu.performItemClick(null, i, i);
        Home.idle();
        GridView grid = (GridView) c.get().findViewById(R.id.gridLocation);
        Home.contextMenu(grid.getChildAt(0).findViewById(R.id.btnLocationImage), c.get().getString(R.string.choosePic));
        Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The activity is destroyed and rebuilt while the picker intent is still outstanding. The
        // result then reaches the new instance, which must still know which location the pick was
        // for.
        c.recreate();
        shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(c.get()))));
        Home.idle();
        assertTrue(new File(c.get().getFilesDir(), "Location1").exists());
    }
}
