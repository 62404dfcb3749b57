/*
 * Drives each device view against a MiniServer. setUp loads the demo database and starts the
 * server, which repoints the demo link at it. device seeds the value the server answers for one
 * read address, opens a menu screen, and returns the named device's view once that value shows in
 * a chosen text view. sent waits until the server has recorded a given write on a group address.
 * drag moves a seek bar and fires its stop-tracking callback. Tests alternate clicks with sent
 * checks, and they use server.push for unrequested values that the view must then show.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.List;

import miniserver.MiniServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tr.bradetec.smarthome.knx.KnxFloatCodec;

/** Each device view on a MINI_SERVER link to the stand-in: the telegram it writes, the state a value shows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceViewsTest {
    /**
     * Recreated before each test by setUp and stopped by tearDown.
     */
    private MiniServer server;

    @Before
    public void setUp() throws Exception {
        Home.demoDb();
        server = Home.miniServer();
    }

    @After
    public void tearDown() {
        Home.stop(server);
    }

    /** The device named name on the menu screen, once the value read for readGa shows in its view's viewId. */
    private View device(String menu, String name, String readGa, String value, int viewId, String shown) throws Exception {
        // The value is put before the screen opens, so it is already there when the screen's first
        // read arrives.
        server.put(readGa, value);
        Activity a = Home.open(menu, null);
        ViewGroup grid = (ViewGroup) a.findViewById(R.id.layoutDevices);
        // Waits for any child rather than a count, since the menus hold different numbers of
        // devices.
        Home.waitFor(() -> grid.getChildCount() > 0);
        View d = null;
        // The last device with the name wins. If none matches, d stays null and the wait below
        // throws NullPointerException.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Home.text(grid.getChildAt(i), R.id.tvDeviceName).equals(name))
                d = grid.getChildAt(i);
        // d is assigned inside the loop, so it is not effectively final; the lambda captures this
        // copy instead.
        View v = d;
        Home.waitFor(() -> Home.text(v, viewId).equals(shown));
        return d;
    }

    private void sent(String ga, String value) throws Exception {
        // value.equals is used so that a null from getWritten, meaning nothing written yet, just
        // keeps the wait going.
        Home.waitFor(() -> value.equals(server.getWritten(ga)));
    }

    private static void drag(View bar, int progress) {
        ((SeekBar) bar).setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the bar's registered listener is
        // called directly, as on a finger lift.
        shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) bar);
    }

    @Test
    public void onOffLightBothLayouts() throws Exception {
        Home.sql("UPDATE devices SET ReadAddress=NULL WHERE DeviceID=4");
        server.put("20/0/1", "01"); // on: unlike off, the layout's start, so its arrival shows
        // Waiting for the dimmer's percent also means the grid is filled. The lamps at children 0
        // and 2 are then reached through its parent.
        View avize = device("MENU_LIGHTING", "Avize", "21/0/1", "66", R.id.txtPercent, "% 40");
        View lamp = ((ViewGroup) avize.getParent()).getChildAt(0);
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOn)));
        lamp.findViewById(R.id.btnLampOn).performClick();
        // Tapping the on button of a lamp that is on writes "00" to its address.
        sent("20/0/1", "00");
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOff)));
        View twoButtons = ((ViewGroup) avize.getParent()).getChildAt(2);
        // Child 2's layout shows both buttons at once, unlike child 0's single toggling button.
        assertTrue(Home.shown(twoButtons.findViewById(R.id.btnLampOn)) && Home.shown(twoButtons.findViewById(R.id.btnLampOff)));
        twoButtons.findViewById(R.id.btnLampOff).performClick();
        sent("20/0/2", "00");
    }

    @Test
    public void dimmer() throws Exception {
        View d = device("MENU_LIGHTING", "Avize", "21/0/1", "66", R.id.txtPercent, "% 40");
        d.findViewById(R.id.btnLampOn).performClick();
        // Switching goes to 21/1/1. The slider writes to 21/0/1, which is also the address read
        // for the percent.
        sent("21/1/1", "01");
        drag(d.findViewById(R.id.seekDimmer), 70);
        sent("21/0/1", "b2");
        server.push("21/0/1", "ff");
        Home.waitFor(() -> Home.text(d, R.id.txtPercent).equals("% 100"));
    }

    @Test
    public void blind() throws Exception {
        View d = device("MENU_BLINDS", "Jaluzi", "22/2/1", "80", R.id.txtPercent, "% 50");
        // Up and down write "00" and "01" to one address; a long press on up writes to 22/1/1
        // instead. The slider writes to 22/2/1, the address read for the percent.
        d.findViewById(R.id.btnBlindUp).performClick();
        sent("22/0/1", "00");
        d.findViewById(R.id.btnBlindDown).performClick();
        sent("22/0/1", "01");
        d.findViewById(R.id.btnBlindUp).performLongClick();
        sent("22/1/1", "00");
        drag(d.findViewById(R.id.seekBlind), 30);
        sent("22/2/1", "4c");
    }

    @Test
    public void generalWithTextsIconAndPriority() throws Exception {
        // Makes device 5 a general device with an icon, its own on and off texts, and a PRIORITY
        // datapoint next to ONOFF. Reads and writes use the same address map.
        Home.sql("UPDATE devices SET Parameters='ICON=plug;ON_TEXT=Aç;OFF_TEXT=Kapa;', DatapointType='ONOFF=1.001;PRIORITY=2.001;',"
                + " ReadAddress=?, WriteAddress=? WHERE DeviceID=5",
                "ONOFF=20/0/3;PRIORITY=20/1/3;", "ONOFF=20/0/3;PRIORITY=20/1/3;");
        // A priority value of "02" is what leaves the toggle checked at the wait below.
        server.put("20/1/3", "02");
        View d = device("MENU_OTHERS", "Priz", "20/0/3", "00", R.id.btnOn, "Aç");
        ToggleButton priority = (ToggleButton) d.findViewById(R.id.btnPriority);
        Home.waitFor(priority::isChecked);
        assertEquals("Kapa", Home.text(d, R.id.btnOff));
        d.findViewById(R.id.btnOn).performClick();
        // With priority checked, tapping On writes "03" to the priority address.
        sent("20/1/3", "03");
        server.push("20/0/3", "01");
        // Alpha 0.5 marks the inactive button and 1 the active one.
        Home.waitFor(() -> d.findViewById(R.id.btnOff).getAlpha() == 0.5f && d.findViewById(R.id.btnOn).getAlpha() == 1f);
        // unticking releases priority with 00, also while a priority telegram's update is still queued
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        server.push("20/1/3", "02");
        // Waits, for at most 5 s, until the pushed value has queued a task on the main looper. The
        // click below then lands while that update is still pending.
        for (long end = System.currentTimeMillis() + 5000; looper.isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        priority.performClick();
        // Runs the queued tasks one at a time. A toggle that keeps reposting would never let the
        // looper idle, so a cap of 100 tasks fails the test instead of hanging it.
        for (int i = 0; !looper.isIdle(); i++) {
            assertTrue("the toggle flips for ever", i < 100);
            looper.runOneTask();
        }
        assertFalse(priority.isChecked());
        sent("20/1/3", "00");
    }

    @Test
    public void thermostat() throws Exception {
        server.put("23/3/1", "01");
        View d = device("MENU_THERMOSTAT", "Klima", "23/2/1", "07c6", R.id.tvSpTemp, "19.9"); // DPT 9: 1990 hundredths
        // Economy mode writes "03" to the mode address, and once applied the button shows its roll
        // drawable.
        d.findViewById(R.id.btnEkonomi).performClick();
        sent("23/3/1", "03");
        ImageView eco = (ImageView) d.findViewById(R.id.btnEkonomi);
        Home.waitFor(() -> shadowOf(eco.getDrawable()).getCreatedFromResId() == R.drawable.btn_termostat_ekonomi_roll);
        d.findViewById(R.id.btnIsitma).performClick();
        sent("23/4/1", "01");
        // One raise moves the setpoint from 19.9 to 20.4, a step of 0.5.
        d.findViewById(R.id.btnIsiYukselt).performClick();
        sent("23/2/1", "07f8"); // 20.4 is 2040 hundredths (20.4 * 100 is 2039.99...)
        assertEquals("0000", KnxFloatCodec.encodeFloat(-0.004)); // about 0, not the sign bit alone (-20.48)
        d.findViewById(R.id.btnSogutma2).performClick();
        sent("23/7/1", "00");
        // A pushed fan value fills tvFanPercent, which is written without the space the other
        // percent views use.
        server.push("23/9/1", "80");
        Home.waitFor(() -> Home.text(d, R.id.tvFanPercent).equals("%50"));
    }

    @Test
    public void multimeterValuesChartAndDataSets() throws Exception {
        Home.sql("UPDATE devices SET Parameters=NULL WHERE DeviceID=8");
        // DPT 9 hex: 0x53e8 = 10240, 0x74e2 = 204800; the view shows thousandths
        server.put("24/2/1", "53e8"); // I_T, read with I_R
        View d = device("MENU_ENERGY_MONITOR", "Sayaç", "24/0/1", "53e8", R.id.tvIR, "10.2 A");
        Home.waitFor(() -> Home.text(d, R.id.tvIT).equals("10.2 A"));
        // An unrequested voltage value updates tvVR and adds the chart's first point.
        server.push("24/3/1", "74e2");
        Home.waitFor(() -> Home.text(d, R.id.tvVR).equals("204.8 V"));
        com.github.mikephil.charting.charts.LineChart chart = (com.github.mikephil.charting.charts.LineChart) ((ViewGroup) d.findViewById(R.id.rltChart)).getChildAt(0);
        Home.waitFor(() -> chart.getLineData().getXVals().size() == 1); // the chart entry is posted after the text
        // LineDataSet keeps entries in a private field, so reflection is used to check that the
        // first point's x index matches its label.
        Field entries = com.github.mikephil.charting.data.LineDataSet.class.getDeclaredField("entries");
        entries.setAccessible(true);
        assertEquals(0, ((List<com.github.mikephil.charting.data.Entry>) entries.get(chart.getLineData().getDataSetByIndex(0))).get(0).xIndex); // at its label
        ((Spinner) d.findViewById(R.id.cmbDatasets)).setSelection(2);
        Home.idle();
        assertFalse(chart.getLineData().getDataSetByIndex(0).isVisible());
        assertTrue(chart.getLineData().getDataSetByIndex(3).isVisible());
    }

    @Test
    public void presenceDetector() throws Exception {
        // Adds a CURR_LUX read address and its 9.004 type to device 9, so the view has a
        // current-lux value to show.
        Home.sql("UPDATE devices SET ReadAddress=ReadAddress||'CURR_LUX=25/1/1;', DatapointType=DatapointType||'CURR_LUX=9.004;' WHERE DeviceID=9");
        // encodeFloat builds the hex for 300, so the expected text needs no hand-written value.
        View d = device("MENU_OTHERS", "Varlık", "25/1/1", KnxFloatCodec.encodeFloat(300), R.id.tvCurrLux, "300");
        d.findViewById(R.id.btnPresence).performClick();
        sent("25/2/1", "01");
        d.findViewById(R.id.btnAbsence).performClick();
        sent("25/2/1", "00");
        d.findViewById(R.id.btnAutoMan).performClick();
        sent("25/3/1", "00");
        // The slider's 500 is written through the same codec, and a pushed 400 replaces the shown
        // setpoint.
        drag(d.findViewById(R.id.sldLuxSp), 500);
        sent("25/0/1", KnxFloatCodec.encodeFloat(500));
        server.push("25/0/1", KnxFloatCodec.encodeFloat(400));
        Home.waitFor(() -> Home.text(d, R.id.tvSpVal).equals("400 lux"));
    }
}
