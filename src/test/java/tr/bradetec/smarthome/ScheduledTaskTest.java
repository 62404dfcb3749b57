/*
 * Robolectric tests of scheduled tasks, kept either as local alarms or on the mini server. home
 * rebuilds the demo database, starts the server and writes the KNX link's Parameters. With VER=4.4
 * the screen loads tasks from the server and can save there; without it new tasks are local. Local
 * tests fire alarms through ShadowAlarmManager and check the bus write, the notification and the
 * next scheduled alarm. Server tests compare the server's task string after adding and deleting.
 * Before each test linkGroups is cleared, and after it the server is stopped.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import miniserver.MiniServer;
import tr.bradetec.smarthome.knx.KnxCommManager;

/** Issue 9: local tasks fired by AlarmManager, tasks kept on the mini server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTaskTest {
    static MiniServer server;
    /**
     * Application context and its alarm and notification services, fetched per test instance; fire
     * drives alarms and the checks read notes.
     */
    Context app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The demo database whose link is the mini server stand-in (params: the link's Parameters). */
    static MiniServer home(String params, String sql) throws Exception {
        Home.demoDb();
        server = Home.miniServer();
        // Parameters is bound as an argument. USER and PASS are the login, and the task label is
        // taken from USER. VER=4.4 turns on tasks kept on the server.
        Home.sql("UPDATE knx_link SET Parameters=?", params);
        if (sql != null)
            Home.sql(sql);
        return server;
    }

    @Before
    public void clear() {
        // linkGroups is static, so entries from an earlier test would otherwise carry over.
        ScheduledTask.linkGroups.clear();
    }

    @After
    public void stop() {
        Home.stop(server);
    }

    /** The menu's category through ScreenManager (portrait: MenuContentActivity). */
    Activity openTasks() throws Exception {
        return Home.open("MENU_SCHEDULED_TASKS", null);
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lvAlarms);
    }

    /** Long-press menu item (0 update, 1 delete) on a row, then "yes". */
    static void delete(Activity a, int position) {
        final ListView l = list(a);
        final int pos = position;
        Fragment f = a.getFragmentManager().findFragmentByTag("MENU_SCHEDULED_TASKS");
        // A RoboMenuItem with ID 1 (delete) is passed straight to the fragment's handler. Its
        // getMenuInfo returns the row's position and adapter ID, as a real long-press would
        // supply.
        f.onContextItemSelected(new RoboMenuItem(1) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, l.getAdapter().getItemId(pos));
            }
        });
        // Confirms the question that the delete item shows before removing the task.
        Home.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm); // needs it still scheduled
        // idle runs what the alarm's receiver posted before the test checks results.
        Home.idle();
    }

    @Test
    public void localTaskIsScheduledFiredRescheduledSwitchedOffAndDeleted() throws Exception {
        home("USER=u;PASS=p;", null); // no version 4.4: no tasks on the server, "new" is local
        Activity a = openTasks();
        Home.click(a.findViewById(R.id.ibtnNewAlarm));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtTaskDescription)).setText("Akşam ışığı");
        ((Spinner) d.findViewById(R.id.cmbPeriodType)).setSelection(6); // daily
        Home.click(d.findViewById(R.id.tvStartDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1); // yesterday: fired at once, next run today
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        Home.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        Home.click(d.findViewById(R.id.btnSave));

        // The saved task appears as the list's only row.
        assertEquals(1, list(a).getAdapter().getCount());
        View row = list(a).getAdapter().getView(0, null, list(a));
        assertEquals("Akşam ışığı", ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The start date was yesterday, so the first trigger time already lies in the past.
        assertTrue(first.getTriggerAtMs() < System.currentTimeMillis());

        fire(first); // scenario "Akşam" runs, notification, next run a day later
        Home.waitFor(() -> "01".equals(server.getWritten("20/0/1")));
        assertEquals(1, notes.getActiveNotifications().length);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next run is one day (86400000 ms) after the first, within one hour either way.
        assertEquals(first.getTriggerAtMs() + 86400000L, next.getTriggerAtMs(), 3600000L);
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());

        ((Switch) list(a).getAdapter().getView(0, null, list(a)).findViewById(R.id.swtEnabled)).setChecked(false);
        // Clears the first run's notification, so the next check sees only what the disabled run
        // produces.
        notes.cancelAll();
        fire(alarms.peekNextScheduledAlarm()); // disabled: no run, but still scheduled ahead
        assertEquals(0, notes.getActiveNotifications().length);
        // Exactly one alarm is left: a disabled task stays scheduled ahead.
        assertEquals(1, alarms.getScheduledAlarms().size());

        delete(a, 0);
        assertEquals(0, list(a).getAdapter().getCount());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void rowOfTheDayAfterTomorrowShowsItsDate() throws Exception {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 2); // its midnight: under 48 hours away
        // %tF prints the Calendar as yyyy-MM-dd, giving a one-shot task described as Sabah for
        // scenario 1 at that day's midnight.
        home("USER=u;PASS=p;", String.format("INSERT INTO scheduled_task VALUES (1,'Sabah','SCENARIO','1','%tF 00:00','NO_REPEAT',1,'',1)", next));
        Activity a = openTasks();
        View row = list(a).getAdapter().getView(0, null, list(a));
        // The next-date column shows the run two days ahead as dd.MM.yyyy.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(next.getTime()), Home.text(row, R.id.tvNextDate));
    }

    @Test
    public void taskWithoutScenarioFiresOnceAndShowsItsNotification() throws Exception {
        // With no scenarios left, the new task is saved with its dialog's defaults.
        home("USER=u;PASS=p;", "DELETE FROM scenarios");
        Activity a = openTasks();
        Home.click(a.findViewById(R.id.ibtnNewAlarm));
        Home.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSave));

        fire(alarms.peekNextScheduledAlarm());
        assertEquals(1, notes.getActiveNotifications().length);
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // no repeat: no next run
        NotificationHelper.getInstance().showMessageNotification(app, "", "mesaj"); // a message notification after it
        // Checked after a message notification was posted, which must not replace it: the task
        // notification (tag TASK, ID 0) still opens the scheduled-tasks screen through screen_id.
        assertEquals("MENU_SCHEDULED_TASKS", shadowOf(shadowOf(notes).getNotification("TASK", 0).contentIntent).getSavedIntent().getStringExtra("screen_id"));
    }

    @Test
    public void serverTasksAreListedAddedAndDeleted() throws Exception {
        home("USER=u;PASS=p;VER=4.4;", null);
        // One daily task with ID 1 and description Sabah, in the server's record format: fields
        // are split by ',' and each record ends with '|'.
        server.setTasks("1,2030-01-02 07:30,DAILY,1,1$2,20/0/1%1.001%01,u,DESC==Sabah$,|");
        Activity a = openTasks();
        Home.waitFor(() -> list(a).getAdapter().getCount() == 1);
        KnxCommManager.getInstance().disconnectAll(); // as the KNX links screen does: the link and its listener go

        Home.click(a.findViewById(R.id.ibtnNewAlarm));
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(1).isEnabled()); // "on the server", after TSKGET
        // Item 1 is chosen by calling the popup's listener directly.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        Home.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtTaskDescription)).setText("Akşam");
        Home.click(d.findViewById(R.id.btnSave)); // scenario "Akşam", on the one link
        Home.waitFor(() -> server.getTasks().contains(",u,DESC==Akşam$,")); // label: the link's user
        Home.waitFor(() -> a.findViewById(R.id.layHeader).getVisibility() == View.GONE); // the save's reply ends the progress
        // The existing task is kept first and unchanged, and the new task follows with ID 2.
        assertTrue(server.getTasks().startsWith("1,2030-01-02 07:30,DAILY,1,1$2,20/0/1%1.001%01,u,DESC==Sabah$,|2,"));
        // The new task's actions are the Akşam scenario's writes, each as address, type and value
        // split by '%', joined by '$'.
        assertTrue(server.getTasks().contains(",20/0/1%1.001%01$21/0/1%5.001%99$"));
        assertEquals(2, list(a).getAdapter().getCount());

        // Row 0 is the server task Sabah; deleting it removes it from the server string.
        delete(a, 0);
        Home.waitFor(() -> !server.getTasks().contains("Sabah"));
        assertEquals(1, list(a).getAdapter().getCount());
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // nothing local
    }

    @Test
    public void serverTaskWithoutWeekdaysKeepsItsFieldsAndANewTaskTakesAFreeId() throws Exception {
        home("USER=u;PASS=p;VER=4.4;", "DELETE FROM scenarios"); // a new task is saved with no scenarios too
        // the first is dropped (daily, interval 0), so the one-shot task without weekdays keeps ID 2
        server.setTasks("1,2030-01-02 07:30,DAILY,0,,20/0/1%1.001%01,u,|2,2030-01-02 07:30,NO_REPEAT,0,,20/0/1%1.001%01,u,DESC==Sabah$,|");
        Activity a = openTasks();
        Home.waitFor(() -> list(a).getAdapter().getCount() == 1);
        Home.click(a.findViewById(R.id.ibtnNewAlarm));
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        Home.idle();
        Home.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSave));
        Home.waitFor(() -> server.getTasks().contains("DESC==görev$")); // the new task, by its default name
        // The kept task is written back with its empty weekday field intact, and the new task
        // takes ID 3, after the kept ID 2.
        assertTrue(server.getTasks().startsWith("2,2030-01-02 07:30,NO_REPEAT,0,,20/0/1%1.001%01,u,DESC==Sabah$,|3,"));
        Home.waitFor(() -> list(a).getAdapter().getCount() == 2);
    }

    @Test
    public void refusingServerShowsTheErrorAndKeepsNewTasksLocal() throws Exception {
        // PASS=wrong makes the server refuse the login, so loading the task list fails.
        home("USER=u;PASS=wrong;VER=4.4;", null);
        Activity a = openTasks();
        TextView status = (TextView) a.findViewById(R.id.tvLoadStatus);
        // The status line shows the load error once the refusal comes back.
        Home.waitFor(() -> status.getText().toString().equals(a.getString(R.string.errorCouldNotGetTasksFromKnxer)));
        Home.click(a.findViewById(R.id.ibtnNewAlarm));
        // The "on the server" item stays disabled, so new tasks can only be local.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1).isEnabled());
    }
}
