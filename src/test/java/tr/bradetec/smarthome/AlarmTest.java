/*
 * Robolectric tests for the password-guarded alarm screen and for alarms that
 * BradetecNativeService raises when ScenarioTest's shared mini server pushes a group value. Screen
 * tests open ALARMS through Home.open, answer the password dialog, then drive the list, its
 * switches and its context menu, checking the alarms table with Home.query. Firing tests start the
 * service, wait until a push gets through, then check sound, vibration, notification and the
 * writes the server received. tearDown destroys any started service before stopAll.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.bradetec.smarthome.Home.*;
import static tr.bradetec.smarthome.ScenarioTest.demoDb;
import static tr.bradetec.smarthome.ScenarioTest.server;
import static tr.bradetec.smarthome.ScenarioTest.stopAll;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: alarms from the menu (MENU_ALARMS), and alarms firing on values from the mini server. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Three rows in AlarmID, Description, Condition, Parameters, IsEnable order: alarm 1 fires on
     * 01 at 1/1/1 with vibration, notification, continuous sound and scenario 1; alarm 2 is a door
     * bell for device 2 firing above 50 at 1/1/2; alarm 3 would notify on 1/1/3 but is stored
     * disabled. Tests read the list rows in this order.
     */
    static final String ALARMS = "INSERT INTO alarms VALUES (1,'Kapı','GA=1/1/1;GA_VAL=01;','VIB=1;NTF=1;CN_AL=1;SCE_ID=1;',1),"
            + "(2,'Zil','GA=1/1/2;GA_VAL=>50;','deviceID=2;DOOR=1;',1),(3,'Su','GA=1/1/3;GA_VAL=01;','NTF=1;',0)";

    /**
     * Set only by the tests that start the service; JUnit makes a new instance per test, so it is
     * null elsewhere, which tearDown checks.
     */
    ServiceController<BradetecNativeService> service;

    @After
    public void tearDown() {
        if (service != null)
            service.destroy(); // its timer would go on connecting links in later tests
        stopAll();
    }

    /** Opens the alarm screen and answers the password prompt (null: cancel). */
    static Activity openAlarms(String password) {
        // The password prompt appears as soon as the screen opens, so the latest alert dialog is
        // that prompt; its view holds the password field as child 0.
        Activity a = open("ALARMS");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (password == null) {
            click(prompt, DialogInterface.BUTTON_NEGATIVE);
        } else {
            ((EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setText(password);
            click(prompt, DialogInterface.BUTTON_POSITIVE);
        }
        return a;
    }

    @Test
    public void wrongPasswordOrCancelClosesTheScreen() throws Exception {
        // With no alarm_pwd row the screen falls back to its default, which the last line shows is
        // 1234.
        demoDb("DELETE FROM params WHERE key='alarm_pwd'");
        // A wrong password shows the toast and finishes the activity instead of leaving the list
        // open.
        Activity a = openAlarms("0000");
        assertEquals("Şifre hatalı!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTrue(openAlarms(null).isFinishing());
        assertFalse(openAlarms("1234").isFinishing()); // the default
    }

    @Test
    public void passwordOpensTheScreenAndCanBeChanged() throws Exception {
        // A root_pwd row adds a second password that still opens the screen after the alarm
        // password has changed.
        demoDb("INSERT INTO params VALUES ('root_pwd','4321')");
        Activity a = openAlarms("1234");
        assertFalse(a.isFinishing());
        a.findViewById(R.id.tvChangePwd).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(d).getView();
        // Each row fills the current, new and repeated password fields in order, and toasts holds
        // the expected result at the same index: 0000 is the wrong current password, 9 then 8 do
        // not match, and 1234 with 9876 twice succeeds.
        String[][] tries = {{"0000", "9", "9"}, {"1234", "9", "8"}, {"1234", "9876", "9876"}};
        int[] toasts = {R.string.incorrectPassword, R.string.passwordAndRepeatNotSame, R.string.passwordChanged};
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < 3; i++)
                ((EditText) fields.getChildAt(i)).setText(tries[t][i]);
            click(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals(a.getString(toasts[t]), ShadowToast.getTextOfLatestToast());
        }
        // The change is stored where AppSettings reads it, so the old default 1234 is refused from
        // now on.
        assertEquals("9876", AppSettings.getAlarmPassword(a));
        assertTrue(openAlarms("1234").isFinishing());
        assertFalse(openAlarms("9876").isFinishing());
        assertTrue(openAlarms("ROOT_PASSWORD_PLACEHOLDER").isFinishing()); // no root password in the code
        assertFalse(openAlarms("4321").isFinishing()); // the root password set in params
    }

    @Test
    public void listShowsAlarmsSwitchEnablesContextMenuEditsAndDeletes() throws Exception {
        // ALARMS runs on top of the demo database, whose scenario 1 and device 2 supply the names
        // checked below.
        demoDb(ALARMS);
        Activity a = openAlarms("1234");
        ListView list = a.findViewById(R.id.lvAlarms);
        assertEquals(3, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Kapı", text(row, R.id.tvDescription));
        assertEquals("1/1/1 - 01", text(row, R.id.tvGroupAddAndVal));
        assertEquals(a.getString(R.string.vibrationOn), text(row, R.id.tvVibrate));
        assertEquals(a.getString(R.string.continuousAlarmOn), text(row, R.id.tvContinuousAlarm));
        // SCE_ID=1 is shown by the scenario's name after the scenario label.
        assertEquals(a.getString(R.string.scenarioToTrigger) + ":Akşam", text(row, R.id.tvScenarioName));
        View door = list.getChildAt(1);
        assertEquals("Avize", text(door, R.id.tvDeviceName));
        assertEquals(View.VISIBLE, door.findViewById(R.id.tvDoorBell).getVisibility());
        assertEquals(a.getString(R.string.doorBell), text(door, R.id.tvDoorBell));
        // The door-bell row, which has no VIB entry, hides the vibration line.
        assertEquals(View.GONE, door.findViewById(R.id.tvVibrate).getVisibility());
        Switch enabled = list.getAdapter().getView(2, null, list).findViewById(R.id.swtEnabled);
        assertFalse(enabled.isChecked());
        enabled.setChecked(true);
        ((Switch) row.findViewById(R.id.swtEnabled)).setChecked(false);
        // Switching alarm 3 on and alarm 1 off is written at once: query joins one value per row
        // with semicolons, giving 0;1;1; by AlarmID.
        assertEquals("0;1;1;", query("SELECT IsEnable FROM alarms ORDER BY AlarmID"));

        contextMenu(row, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kapı", ((EditText) edit.findViewById(R.id.txtDescription)).getText().toString());
        assertEquals("1/1/1", ((EditText) edit.findViewById(R.id.txtGA)).getText().toString());
        ((EditText) edit.findViewById(R.id.txtDescription)).setText("Ön kapı");
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Ön kapı;", query("SELECT Description FROM alarms WHERE AlarmID=1"));

        // Context-menu item 1 deletes after its confirmation, leaving two rows; item 0 above was
        // edit, which updated the same AlarmID.
        contextMenu(((ListView) a.findViewById(R.id.lvAlarms)).getChildAt(0), 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ((ListView) a.findViewById(R.id.lvAlarms)).getCount());
    }

    @Test
    public void addAlarmWithAddressOrDoorBell() throws Exception {
        // A demo database with no alarms, so the new rows are the only ones.
        demoDb();
        Activity a = openAlarms("1234");
        a.findViewById(R.id.ibtnNewAlarm).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtDescription)).setText("Kapı");
        ((EditText) d.findViewById(R.id.txtGA)).setText("1/2/3");
        ((EditText) d.findViewById(R.id.txtGAVAL)).setText("01");
        // Each checked box adds one flag to Parameters; the scenario box stores SCE_ID=1, as the
        // expected string shows.
        for (int id : new int[] {R.id.cbVibrate, R.id.cbNotify, R.id.cbContinuousAlarm, R.id.cbTriggerScenario})
            ((CheckBox) d.findViewById(id)).setChecked(true);
        d.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(1, ((ListView) a.findViewById(R.id.lvAlarms)).getCount());

        a.findViewById(R.id.ibtnNewAlarm).performClick();
        idle();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtDescription)).setText("Zil");
        ((CheckBox) d.findViewById(R.id.cbDoorBell)).setChecked(true);
        // Checking door bell hides the vibration option, so the door-bell row saves only DOOR=1.
        assertEquals(View.GONE, d.findViewById(R.id.cbVibrate).getVisibility());
        d.findViewById(R.id.btnSave).performClick();
        idle();
        // Columns are joined by commas and rows end in semicolons; the door bell, saved without
        // address or value, still stores empty GA= and GA_VAL= keys and is enabled.
        assertEquals("Kapı,GA=1/2/3;GA_VAL=01;,VIB=1;NTF=1;CN_AL=1;SCE_ID=1;,1;Zil,GA=;GA_VAL=;,DOOR=1;,1;",
                query("SELECT Description, Condition, Parameters, IsEnable FROM alarms"));
    }

    @Test
    public void addToAlarmFromADeviceAsksThePassword() throws Exception {
        demoDb();
        Activity a = open("LIGHTING");
        waitFor(() -> a.findViewById(R.id.tvDeviceName) != null);
        // Item 2 of a device's context menu opens the alarm dialog with the address field hidden;
        // the address comes from the device.
        contextMenu(a.findViewById(R.id.tvDeviceName), 2);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.txtGA).getVisibility());
        ((ViewGroup) d.findViewById(R.id.llDeviceView)).findViewById(R.id.btnLampOff).performClick();
        ((EditText) d.findViewById(R.id.txtDescription)).setText("Lamba");
        // Saving asks for the alarm password; 0000 is refused first, then 1234 is accepted.
        for (String password : new String[] {"0000", "1234"}) {
            d.findViewById(R.id.btnSave).performClick();
            idle();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(prompt).getView()).setText(password);
            click(prompt, DialogInterface.BUTTON_POSITIVE);
        }
        // Only one row exists, so the refused try saved nothing; the unchecked options are stored
        // as 0 flags next to deviceID=1.
        assertEquals("Lamba,GA=20/0/1;GA_VAL=01;,deviceID=1;VIB=0;NTF=0;CN_AL=0;;", query("SELECT Description, Condition, Parameters FROM alarms"));
    }

    @Test
    public void valueFromMiniServerFiresNotificationVibrationSoundAndScenario() throws Exception {
        demoDb(ALARMS);
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every player gets empty media info so the shadow can prepare any source, and the create
        // listener collects each player's shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service = Robolectric.buildService(BradetecNativeService.class).create().startCommand(0, 1);
        Context c = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is retried until it returns a positive count; 00 on 9/9/9 matches none of the
        // alarms.
        waitFor(() -> server.push("9/9/9", "00") > 0); // logged in
        server.push("1/1/1", "01");
        // Waits for the looping sound and for the 01 write on 23/3/1 that this test expects when
        // the alarm fires.
        waitFor(() -> players.size() > 0 && players.get(0).isReallyPlaying() && "01".equals(server.getWritten("23/3/1")));
        assertTrue(AlarmController.isAlarmPlaying());
        assertEquals(R.raw.alarm, players.get(0).getSourceResId()); // continuous sound
        // SCE_ID=1 ran scenario 1, whose write of 99 reached 21/0/1.
        assertEquals("99", server.getWritten("21/0/1")); // its scenario ran
        // NTF=1 posted the notification tagged ALARM, with the alarm's description as its text;
        // VIB=1 gave the 1000 ms vibration checked below.
        Notification n = shadowOf(nm).getNotification("ALARM", 1);
        assertEquals(c.getString(R.string.msgAlarmOccured), shadowOf(n).getContentTitle().toString());
        assertEquals("Kapı", shadowOf(n).getContentText().toString());
        assertEquals(1000, shadowOf((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // FF is above the door bell's >50 condition and starts a second player with the door-bell
        // sound; the notification count stays at one because alarm 2 has no NTF flag.
        server.push("1/1/2", "FF"); // door bell: >50 %
        waitFor(() -> players.size() == 2);
        assertEquals(R.raw.door_bell, players.get(1).getSourceResId());
        assertEquals(1, shadowOf(nm).size());
        // Tapping the notification goes to MenuActivity, which forwards to the MENU_ALARMS screen;
        // that screen shows a dialog whose second child is the stop control while the alarm plays.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), tap.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(MenuActivity.class, tap).setup().get();
        Intent screen = shadowOf(menu).getNextStartedActivity();
        assertEquals("MENU_ALARMS", screen.getStringExtra("screen_id"));
        Robolectric.buildActivity(MenuContentActivity.class, screen).setup();
        View stop = ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertFalse(AlarmController.isAlarmPlaying());
    }

    @Test
    public void otherValueAndDisabledAlarmsDoNotFire() throws Exception {
        demoDb(ALARMS);
        service = Robolectric.buildService(BradetecNativeService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Retried until it gets through; 00 is not alarm 1's value, 1/1/3 below is stored disabled
        // and alarm 1 is then switched off.
        waitFor(() -> server.push("1/1/1", "00") > 0); // not its value
        server.push("1/1/3", "01"); // disabled in the database
        Activity a = openAlarms("1234");
        ((Switch) ((ListView) a.findViewById(R.id.lvAlarms)).getChildAt(0).findViewById(R.id.swtEnabled)).setChecked(false);
        server.push("1/1/1", "01"); // disabled with the switch
        // The sleep gives any late alarm time to fire before the empty notification list and the
        // silent controller are checked.
        Thread.sleep(500);
        idle();
        assertEquals(0, shadowOf(nm).size());
        assertFalse(AlarmController.isAlarmPlaying());
    }
}
