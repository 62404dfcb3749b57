/*
 * Robolectric tests of scenarios over the demo database. setUp turns the demo's scenario Akşam
 * into a panel scenario and adds Sabah with ID 2. Each test opens a screen through the Home
 * helpers and drives it by clicks and context-menu items chosen by index. Bus writes are checked
 * through server.getWritten by group address. Database effects are checked through query, whose
 * result separates columns with ',' and ends each row with ';'. The static server is created anew
 * in setUp and stopped in tearDown.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.bradetec.smarthome.Home.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import miniserver.MiniServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.DeviceItemFactory;
import tr.bradetec.smarthome.fragments.DeviceView;

/** Issue 7: scenarios from the menu (MENU_SCENARIOS) and from a device's context menu. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {
    /**
     * Static because the static demoDb sets it; each setUp replaces it and each tearDown stops it.
     */
    static MiniServer server;

    /** The demo database, its link pointed at a mini-server stand-in on loopback, plus the given SQL. */
    static void demoDb(String... sql) throws Exception {
        Home.demoDb();
        server = Home.miniServer();
        for (String s : sql)
            Home.sql(s);
        // Reset after all the SQL has run, so the alarm controller loads again from this test's
        // database.
        AlarmController.resetAlarmsLoaded();
    }

    static void stopAll() {
        Home.stop(server);
        // The alarm sound is stopped along with the server, so nothing started by one test keeps
        // running into the next.
        AlarmController.stopAlarmSound();
    }

    static Button scenario(Activity a, int i) {
        // Each child of layoutScenarios is one scenario row, in list order (here Akşam at 0, Sabah
        // at 1); its btnScenarios button shows the scenario's name.
        return (Button) ((LinearLayout) a.findViewById(R.id.layoutScenarios)).getChildAt(i).findViewById(R.id.btnScenarios);
    }

    @Before
    public void setUp() throws Exception {
        // "Akşam" becomes a panel scenario: index 3 on group address 30/0/1 of link 1
        demoDb("UPDATE scenarios SET GroupAddress='30/0/1', ScenarioIndex=3",
                "INSERT INTO scenarios VALUES (2, 0, 'Sabah', NULL, 0)");
    }

    @After
    public void tearDown() {
        stopAll();
    }

    @Test
    public void tapRunsPanelIndexThenEveryDevice() throws Exception {
        Activity a = open("SCENARIOS");
        assertEquals("Akşam", scenario(a, 0).getText().toString());
        assertEquals("Sabah", scenario(a, 1).getText().toString());
        scenario(a, 0).performClick();
        // Only 23/3/1 is waited for and the other addresses are read at once, so the test relies
        // on 23/3/1 being written after the panel index and the other devices.
        waitFor(() -> "01".equals(server.getWritten("23/3/1")));
        assertEquals("03", server.getWritten("30/0/1")); // panel index
        assertEquals("01", server.getWritten("20/0/1")); // ON_OFF 100 -> on
        assertEquals("99", server.getWritten("21/0/1")); // DIMMER 60 % -> 0x99
        assertEquals("00", server.getWritten("22/2/1")); // 8-bit BLIND 0
    }

    @Test
    public void renameFromLongPress() throws Exception {
        Activity a = open("SCENARIOS");
        // Context item 1 is rename, and its dialog opens prefilled with the current name.
        contextMenu(scenario(a, 1), 1);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.txtScenarioName);
        assertEquals("Sabah", name.getText().toString());
        // An empty name is refused with a toast and the dialog stays open, so the same field is
        // reused for the valid name.
        name.setText("");
        d.findViewById(R.id.btnEditScenario).performClick();
        assertEquals(a.getString(R.string.hintEnterScenarioName), ShadowToast.getTextOfLatestToast());
        name.setText("Gece");
        d.findViewById(R.id.btnEditScenario).performClick();
        idle();
        // The trailing ';' that query adds to the row is stripped to compare the bare name.
        assertEquals("Gece", query("SELECT Description FROM scenarios WHERE ScenarioID=2").replace(";", ""));
        assertEquals("Gece", scenario(a, 1).getText().toString());
    }

    @Test
    public void deleteAsksFirstAndPanelScenarioIsRefused() throws Exception {
        Activity a = open("SCENARIOS");
        // Item 2 is delete; Akşam has a group address from setUp, so only the warning for a panel
        // scenario appears.
        contextMenu(scenario(a, 0), 2);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msgCannotDeleteKnxScenario), shadowOf(warn).getMessage().toString());
        click(warn, DialogInterface.BUTTON_POSITIVE);
        contextMenu(scenario(a, 1), 2);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msgSureToDelete), shadowOf(sure).getMessage().toString());
        click(sure, DialogInterface.BUTTON_POSITIVE);
        // After yes only Sabah is gone: ID 1 is left, and the screen drops to one row.
        assertEquals("1;", query("SELECT ScenarioID FROM scenarios"));
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.layoutScenarios)).getChildCount());
    }

    @Test
    public void editDevicesShowsValuesAndDeletes() throws Exception {
        Activity a = open("SCENARIOS");
        // Item 0 opens Akşam's device list in a new activity, built here from the recorded intent.
        contextMenu(scenario(a, 0), 0);
        Activity devices = start(shadowOf(a).getNextStartedActivity());
        assertEquals("Akşam", ((TextView) devices.findViewById(R.id.tvScenarioName)).getText().toString());
        ListView list = devices.findViewById(R.id.lvSceDevices);
        // Akşam has four device rows in the demo; deleting the first leaves three, listed as
        // device ID and value.
        assertEquals(4, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        // A row shows the device name with its stored value in brackets.
        assertEquals("Salon Lamba (100)", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        row.findViewById(R.id.btnDelete).performClick();
        assertEquals(3, list.getCount());
        assertEquals("2,60;3,0;7,1;", query("SELECT DeviceID, ValueParam FROM scenario_device"));
    }

    @Test
    public void addDeviceWithValueAsksBeforeOverwriteAndRefusesDuplicates() throws Exception {
        Activity a = open("LIGHTING");
        waitFor(() -> a.findViewById(R.id.tvDeviceName) != null);
        TextView device = a.findViewById(R.id.tvDeviceName);
        assertEquals("Salon Lamba", device.getText().toString());
        // Sabah gets two rows for device 1, and Akşam's row is set to 50, so saving meets one
        // duplicate case and one overwrite case.
        sql("INSERT INTO scenario_device (ScenarioID, DeviceID, ValueParam) VALUES (2,1,'0'),(2,1,'100')");
        sql("UPDATE scenario_device SET ValueParam='50' WHERE _ID=1");
        contextMenu(device, 1);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout preset = d.findViewById(R.id.llDeviceView);
        preset.findViewById(R.id.btnLampOff).performClick(); // preset value: on (100)
        ListView list = d.findViewById(R.id.lvScenarios);
        ((EditText) d.findViewById(R.id.edtTxtScenario)).setText("Gece");
        d.findViewById(R.id.btnAddScenario).performClick();
        // The typed name is added as a third entry next to Akşam and Sabah.
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++)
            list.setItemChecked(i, true); // Akşam (has a row), Gece (new), Sabah (two rows)
        d.findViewById(R.id.btnSave).performClick();
        idle();
        // Sabah's two rows give the multiple-record toast. Akşam's single row brings a question
        // first, and its value stays 50 until yes.
        assertEquals(a.getString(R.string.msgScenarioDeviceMultipleRecord), ShadowToast.getTextOfLatestToast());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Akşam " + a.getString(R.string.msgScenarioDeviceOverrideRecord), shadowOf(ask).getMessage().toString());
        assertEquals("50;", query("SELECT ValueParam FROM scenario_device WHERE _ID=1"));
        click(ask, DialogInterface.BUTTON_POSITIVE);
        // After yes, Akşam (1) holds 100, Sabah's two rows (2) are untouched, and Gece (3) has a
        // new row with 100.
        assertEquals("1,100;2,0;2,100;3,100;", query("SELECT ScenarioID, ValueParam FROM scenario_device WHERE DeviceID=1"));
    }

    /** A general device with priority shown with a stored scenario value (02-05) gives that value back. */
    @Test
    public void generalDeviceKeepsStoredPriorityValue() throws Exception {
        // Giving device 5 both an ONOFF and a PRIORITY write address makes it a general device
        // with priority.
        sql("UPDATE devices SET WriteAddress='ONOFF=20/0/3;PRIORITY=20/1/3;' WHERE DeviceID=5");
        for (String value : new String[] {"02", "03", "04", "05"}) {
            // Each value is passed as the stored scenario value, and after idle the view must hand
            // back exactly that value.
            DeviceView view = DeviceItemFactory.createItem(ctx(), new DatabaseManager(ctx()).getDevice(5), true, value);
            idle();
            assertEquals(value, view.getValueForScenario());
        }
    }
}
