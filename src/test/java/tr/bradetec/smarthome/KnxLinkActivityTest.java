/*
 * Checks a demo KNX link set by DEMO=1 against the climate simulator, and the KNX links screen:
 * its row text, the edit dialog that saves address, port, credentials and the sync choice, the
 * disconnect-all button and a long press. Before each test, demoDb from KnxMiniServerTest loads
 * the demo database and rewrites link 1's settings; stop disconnects every link afterwards because
 * KnxCommManager is one shared instance.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.bradetec.smarthome.Home.*;
import static tr.bradetec.smarthome.KnxMiniServerTest.demoDb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import knx.model.ComponentConfig;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.EditKnxLinkDialog;
import tr.bradetec.smarthome.knx.ClimateDevice;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.tasks.ReadItem;

/** The demo link (ClimateDevice simulator) and the "KNX links" screen with its edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class KnxLinkActivityTest {
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        KnxCommManager.getInstance().disconnectAll();
    }

    @Test
    public void demoLinkRunsOnClimateSimulator() throws Exception {
        // Device 7 gets one write, MOD_H_C set to on, and one read of TEMP_CURR_SP; rec records
        // what the link reports as group address and value.
        GatewayInfo link = demoDb(app, null, "DEMO=1;");
        ComponentConfig klima = new DatabaseManager(app).getDevice(7);
        ObjectBinding power = new ObjectBinding(klima, false, "MOD_H_C", "on");
        power.setOwner(link);
        KnxMiniServerTest.Rec rec = new KnxMiniServerTest.Rec();
        InitReadWriteKnxTask task = new InitReadWriteKnxTask(app, null);
        task.setWriteItems(Arrays.asList(power));
        task.setReadItems(Arrays.asList(new ReadItem(klima, link, "TEMP_CURR_SP")));
        task.setConnectionInfo(rec);
        task.execute();
        // The write echoed at 23/4/1 and the read answer 24.0 at 23/2/1 must both arrive before
        // the link is checked to be the ClimateDevice simulator.
        waitFor(() -> rec.values.contains("23/4/1=on") && rec.values.contains("23/2/1=24.0"));
        assertTrue(KnxCommManager.getInstance().getLink(link) instanceof ClimateDevice);
    }

    @Test
    public void listShowsLinkStateAndEditDialogSaves() throws Exception {
        // USER, PASS, VER and the two date stamps feed the row and the dialog; OLD_PASS is there
        // only to check that saving PASS leaves it alone.
        GatewayInfo link = demoDb(app, null, "DEMO=1;USER=u;OLD_PASS=o;PASS=p;SYNC=1;VER=1.0;KNXER_DATE=20240101100000;MOBIL_DATE=20240101100500;");
        KnxCommManager.getInstance().connect(link, null, app);
        KnxLinkActivity activity = Robolectric.buildActivity(KnxLinkActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvKnxLink);
        idle();
        // The row's date text ends in 5 and the short minute unit, the gap between the KNXER_DATE
        // and MOBIL_DATE stamps.
        View row = list.getChildAt(0);
        assertEquals("Demo", text(row, R.id.tvDescription));
        assertEquals(app.getString(R.string.connected), text(row, R.id.tvStatus));
        assertEquals("Version: 1.0", text(row, R.id.tvVersionDesc));
        assertTrue(text(row, R.id.tvDateDesc).endsWith("5 " + app.getString(R.string.shortMinute)));

        // A plain click opens the edit dialog; its fields are filled as a user would fill them,
        // then Save stores link 1.
        shadowOf(list).performItemClick(0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtIPInt)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.txtPortInt)).setText("3671");
        ((EditText) dialog.findViewById(R.id.txtUserName)).setText("a");
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("b");
        ((CheckBox) dialog.findViewById(R.id.cbSyncDate)).setChecked(false);
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        GatewayInfo saved = new DatabaseManager(app).getKnxLink(1);
        // The saved address string carries both LOCAL and EXTERNAL entries, while getPort is asked
        // for the LOCAL one only.
        assertEquals("LOCAL=127.0.0.1;EXTERNAL=127.0.0.1;", saved.getIpAddress(null));
        assertEquals("3671", saved.getPort("LOCAL"));
        assertEquals("a", saved.getUser());
        assertEquals("b", saved.getPassword());
        assertTrue(saved.getSettings().contains(";OLD_PASS=o;")); // a key that ends like PASS keeps its value
        assertFalse(saved.isSynchronized());
        assertTrue(KnxCommManager.getInstance().getLinks().isEmpty()); // new credentials drop the links

        // Reconnecting with the saved link gives the button something to drop; once the list is
        // empty, the row must fall back to the not-established text.
        KnxCommManager.getInstance().connect(saved, null, app);
        activity.findViewById(R.id.btnDisconnectAll).performClick();
        waitFor(() -> KnxCommManager.getInstance().getLinks().isEmpty()
                && app.getString(R.string.notEstablishedYet).equals(text(list.getChildAt(0), R.id.tvStatus)));
    }

    @Test
    public void editDialogSavesOnAHostThatDoesNotListen() throws Exception {
        demoDb(app, null, "DEMO=1;");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditKnxLinkDialog.newInstance(1).show(host.getFragmentManager(), null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtIPInt)).setText("127.0.0.2");
        click(dialog.findViewById(R.id.btnSave));
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.2", new DatabaseManager(app).getKnxLink(1).getIpAddress("LOCAL"));
    }

    @Test
    public void longPressShowsStatisticsWithoutTheEditDialog() throws Exception {
        demoDb(app, null, "DEMO=1;");
        KnxLinkActivity activity = Robolectric.buildActivity(KnxLinkActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvKnxLink);
        idle();
        View row = list.getChildAt(0);
        // The touch point is the middle of the first row, in list coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by twice the long-press timeout lets the long press fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals("Statistics:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("TAG_KNXLINK")); // the release opened no edit dialog
    }
}
