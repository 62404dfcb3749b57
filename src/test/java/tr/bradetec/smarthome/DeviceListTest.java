/*
 * Checks the device list screens under Robolectric. Each test loads the demo database through
 * Home, opens a screen the way the menu or ScreenManager would, then waits on the device grid
 * until values from the simulator or a mini server show. A test that starts a MiniServer keeps it
 * in server, so tearDown can drop the app's KNX links and stop it. Tests on the simulator leave
 * server null. The helpers list and dialog wrap the two waits most tests need: a grid holding an
 * exact number of devices, and a dialog fragment of a given class once the looper is idle.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import miniserver.MiniServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.AlarmSaveDialog;
import tr.bradetec.smarthome.fragments.DeviceFragment;
import tr.bradetec.smarthome.fragments.EditDeviceDialog;
import tr.bradetec.smarthome.fragments.ScenarioDeviceDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Null unless the test started a mini server. Home.stop skips stopping a null server but
     * disconnects the links in every case.
     */
    private MiniServer server;

    @After
    public void tearDown() {
        // Runs after each test, so links opened by one test do not carry into the next.
        Home.stop(server);
    }

    /**
     * Blocks until the devices grid holds exactly count children, then returns it. The wait fails
     * after Home.waitFor's 30 s limit. Asking for the full count keeps tests from reading a
     * half-filled grid.
     */
    private static GridLayout list(Activity a, int count) throws Exception {
        GridLayout grid = (GridLayout) a.findViewById(R.id.layoutDevices);
        Home.waitFor(() -> grid.getChildCount() == count);
        return grid;
    }

    /**
     * Idles the main looper first, so a fragment committed by a context-menu pick is attached.
     * Returns the first fragment of type; if there is none it returns null, and the caller's
     * getDialog then throws NullPointerException.
     */
    private static DialogFragment dialog(Activity a, Class<?> type) {
        Home.idle();
        for (android.app.Fragment f : a.getFragmentManager().getFragments())
            if (type.isInstance(f))
                return (DialogFragment) f;
        return null;
    }

    @Test
    public void lightingReadsStatesSwitchesOnSimulatorAndTakesColumns() throws Exception {
        Home.demoDb();
        Activity a = Home.open("MENU_LIGHTING", null);
        // The demo lighting screen has four devices; child 1 is the one whose read value shows as
        // "% 40".
        GridLayout grid = list(a, 4);
        View lamp = grid.getChildAt(0);
        Home.waitFor(() -> Home.text(grid.getChildAt(1), R.id.txtPercent).equals("% 40"));
        // The simulator starts this lamp off, so the off button is the one shown. Clicking it
        // switches the lamp on, and the shown button flips.
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOff)));
        lamp.findViewById(R.id.btnLampOff).performClick();
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOn)));
        Home.contextMenu(a.findViewById(R.id.imgMultiCol), a.getString(R.string.numOfCols2));
        // list is called again so the column count is read once the grid again holds all four
        // devices.
        assertEquals(2, list(a, 4).getColumnCount());
    }

    /** The general device writes "01"/"00"; the simulator must switch it off on "00". */
    @Test
    public void generalSwitchesOnAndOffOnSimulator() throws Exception {
        Home.demoDb();
        // The others screen has two devices, and the general one is the first.
        View priz = list(Home.open("MENU_OTHERS", null), 2).getChildAt(0);
        TextView off = (TextView) priz.findViewById(R.id.btnOff);
        priz.findViewById(R.id.btnOn).performClick();
        // Once the lamp is on, the off button has no bottom compound drawable (index 3).
        Home.waitFor(() -> off.getCompoundDrawables()[3] == null);
        off.performClick();
        // the off button is underlined once the simulator reports off
        Home.waitFor(() -> off.getCompoundDrawables()[3] != null);
    }

    /**
     * A lamp the server has no value for gets no answer (reads on a mini server go out in one batch, so no null
     * comes back): after the list's 10 s of ticks its spinner gives way to the warning mark; a lamp with a value has none.
     */
    @Test
    public void unansweredReadShowsWarning() throws Exception {
        Home.demoDb();
        server = Home.miniServer();
        // Only the address read for child 0 gets a value; the lamp at child 2 is left without one.
        server.put("20/0/1", "01");
        GridLayout grid = list(Home.open("MENU_LIGHTING", null), 4);
        View salon = grid.getChildAt(0), mutfak = grid.getChildAt(2);
        // The name check pins which child is the unanswered lamp, so a reordered demo database
        // fails here rather than on the warning wait.
        assertEquals("Mutfak Lamba", Home.text(mutfak, R.id.tvDeviceName));
        // waitFor's 30 s limit covers the list's 10 s of ticks before the warning shows.
        Home.waitFor(() -> Home.shown(mutfak.findViewById(R.id.imgWarning)));
        assertTrue(Home.shown(salon.findViewById(R.id.btnLampOn)) && !Home.shown(salon.findViewById(R.id.imgWarning)));
    }

    /** Leaving the app and coming back reads the devices again: a lamp switched off meanwhile shows off. */
    @Test
    public void resumedListReadsAgain() throws Exception {
        Home.demoDb();
        server = Home.miniServer();
        server.put("20/0/1", "01");
        // Going through tap rather than open lets the test hold the ActivityController and drive
        // the lifecycle itself.
        Activity menu = Home.tap("LIGHTING");
        ActivityController<MenuContentActivity> c = Robolectric.buildActivity(MenuContentActivity.class, shadowOf(menu).getNextStartedActivity());
        View salon = list(c.setup().get(), 4).getChildAt(0);
        Home.waitFor(() -> Home.shown(salon.findViewById(R.id.btnLampOn)));
        // The value is changed only while the screen is stopped, so the off state can show only if
        // the screen reads again after restart and resume.
        c.pause().stop();
        server.put("20/0/1", "00");
        c.restart().resume();
        Home.waitFor(() -> Home.shown(salon.findViewById(R.id.btnLampOff)));
    }

    @Test
    public void connectionStateAndLoginError() throws Exception {
        Home.demoDb();
        server = Home.miniServer();
        // A wrong password for the link: the status bullet still turns green, and the login
        // failure shows through tvError.
        Home.sql("UPDATE knx_link SET Parameters='USER=u;PASS=wrong;'");
        Activity a = Home.open("MENU_BLINDS", null);
        list(a, 1);
        ImageView status = (ImageView) a.findViewById(R.id.imgConnStatus);
        // getCreatedFromResId tells which drawable resource the ImageView was last given.
        Home.waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.bullet_ball_glass_green_16);
        Home.waitFor(() -> Home.shown(a.findViewById(R.id.tvError)));
        a.findViewById(R.id.tvError).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.msgErrorPasswordAuth)));
    }

    /** A location whose devices include a remote (no view) and a meter (throws on "on") before the lamp. */
    @Test
    public void locationListContextMenuActsOnThePressedDevice() throws Exception {
        Home.demoDb();
        Home.sql("UPDATE devices SET Parameters=NULL WHERE DeviceID=8");
        // Adds devices 10 and 8 to location 3. With the remote giving no view, the lamp ends up at
        // child 1 of the four views.
        Home.sql("INSERT INTO device_location VALUES (10, 3, 0), (8, 3, 0)");
        // No screen id, only the arguments for location 3's device list.
        Activity a = Home.open(null, DeviceFragment.createArguments("SCREEN_DEVICES", 3, null));
        GridLayout grid = list(a, 4);
        View lamp = grid.getChildAt(1);
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOff)));
        lamp.findViewById(R.id.btnLampOff).performClick();
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOn)));

        Home.contextMenu(lamp.findViewById(R.id.tvDeviceName), a.getString(R.string.editName));
        // The edit dialog is found by its fragment class. Its fields are reached through the
        // AlertDialog it shows.
        AlertDialog edit = (AlertDialog) dialog(a, EditDeviceDialog.class).getDialog();
        EditText name = (EditText) edit.findViewById(R.id.txtDeviceName);
        assertEquals("Salon Lamba", name.getText().toString());
        name.setText("Tavan");
        edit.findViewById(R.id.btnSave).performClick();
        Home.idle();
        assertEquals("Tavan", Home.text(lamp, R.id.tvDeviceName));
        // The edit is stored as well as shown: device 1 read back from the database has the new
        // name.
        assertEquals("Tavan", new DatabaseManager(a).getDevice(1).getDataPoint());

        // The other two menu items each open their own dialog fragment, and each is checked to be
        // showing.
        Home.contextMenu(lamp.findViewById(R.id.tvDeviceName), a.getString(R.string.addToScenario));
        assertTrue(dialog(a, ScenarioDeviceDialog.class).getDialog().isShowing());
        Home.contextMenu(lamp.findViewById(R.id.tvDeviceName), a.getString(R.string.addToAlarm));
        assertTrue(dialog(a, AlarmSaveDialog.class).getDialog().isShowing());
    }
}
