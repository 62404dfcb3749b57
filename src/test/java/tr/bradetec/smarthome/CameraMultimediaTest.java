/*
 * Robolectric tests for the camera, multimedia remote, exception and full-screen test screens,
 * each run on the demo database that demoDb loads before every test. The FramedSurface shadow
 * gives every SurfaceView a holder with a 1920x1000 frame and records the fixed size the camera
 * screen asks for, so the video scaling can be checked. Private player state is read with
 * ReflectionHelpers, and the remote tests change device or link rows with Home.sql before opening
 * the screen.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import knx.model.ComponentConfig;
import miniserver.MiniServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraMultimediaTest.FramedSurface.class)
public class CameraMultimediaTest {
    /** Robolectric's surface holder has no frame; this one is 1920x1000 and keeps the fixed size asked for. */
    @Implements(SurfaceView.class)
    public static class FramedSurface extends ShadowSurfaceView {
        /**
         * Static so the test can read it after the screen sets it; it keeps the last size asked
         * for across instances and tests.
         */
        static Rect fixed = new Rect();
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1920, 1000);
            }

            @Override
            public void setFixedSize(int w, int h) {
                fixed.set(0, 0, w, h);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // The same holder object is returned on every call.
            return holder;
        }
    }

    private Context app;

    @Before
    public void demoDb() throws Exception {
        Home.demoDb();
        app = Home.ctx();
    }

    @Test
    public void cameraPlaysAndStops() {
        Activity screen = Home.open("CAMERAS");
        Spinner spinner = screen.findViewById(R.id.spnCameras);
        // The first camera in the demo database, Bahçe, is selected when the screen opens.
        assertEquals("Bahçe", ((knx.model.ChannelInfo) spinner.getSelectedItem()).getLabel());
        ImageButton button = screen.findViewById(R.id.btnStartStop);
        button.performClick();
        Home.idle();
        // The fragment is found by its MENU_CAMERAS tag and its private player read; after one
        // click and idle it must be prepared.
        Object player = ReflectionHelpers.getField(screen.getFragmentManager().findFragmentByTag("MENU_CAMERAS"), "player");
        assertTrue((Boolean) ReflectionHelpers.getField(player, "prepared"));
        // The inner player was given rtsp_transport=tcp among its options.
        assertEquals("tcp", ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(player, "player"), "options")).get("rtsp_transport"));
        // 1333 is the frame height 1000 times 4/3, rounded down, which fits within the 1920 width.
        assertEquals(new Rect(0, 0, 1333, 1000), FramedSurface.fixed);
        // The button shows the stop icon while playing and the play icon again after the second
        // click.
        assertEquals(R.drawable.stop, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertFalse((Boolean) ReflectionHelpers.getField(player, "playing"));
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cameraTakesExternalPathAwayFromHomeAndReportsAMissingPath() {
        // Every camera gets an external path on port 555, so the URL shows which path was used.
        Home.sql("UPDATE cameras SET ExternalPath='rtsp://127.0.0.1:555/ext'");
        // A second camera with an empty path and no external path.
        Home.sql("INSERT INTO cameras VALUES (2, 'Boş', '', NULL, NULL)");
        Activity screen = Home.open("CAMERAS");
        Object fragment = screen.getFragmentManager().findFragmentByTag("MENU_CAMERAS");
        ImageButton button = screen.findViewById(R.id.btnStartStop);
        button.performClick();
        // Away from home the external path is played.
        assertEquals("rtsp://127.0.0.1:555/ext", ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "player"), "url"));
        AppSettings.setUseLocalIp(app, true);
        // The local-IP setting applies only after onNetworkChanged refreshes the network state,
        // and the two clicks stop and restart playback so the new URL is picked up.
        SmartHomeUtils.onNetworkChanged(app);
        button.performClick();
        button.performClick();
        // Now the local path on port 554 is played.
        assertEquals("rtsp://127.0.0.1:554/bahce", ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "player"), "url"));
        ((Spinner) screen.findViewById(R.id.spnCameras)).setSelection(1);
        Home.idle();
        button.performClick();
        button.performClick();
        // The empty camera starts no stream and reports the missing path in a toast.
        assertEquals("Video akışı hatası: no path", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraWithoutRecordsOrSupportSaysSo() {
        Home.sql("DELETE FROM cameras");
        Activity screen = Home.open("CAMERAS");
        // With no camera rows the start button is disabled and a toast says why.
        assertFalse(screen.findViewById(R.id.btnStartStop).isEnabled());
        assertEquals(app.getString(R.string.msgNoCameraRecord), ShadowToast.getTextOfLatestToast());
        // Target SDK 23 makes the screen refuse with a dialog; finally puts 22 back even if
        // opening throws.
        app.getApplicationInfo().targetSdkVersion = 23;
        try {
            screen = Home.open("CAMERAS");
        } finally {
            app.getApplicationInfo().targetSdkVersion = 22;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msgCameraNotSupported), shadowOf(dialog).getMessage().toString());
        Home.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void remoteShowsOnlyTheBlocksOfItsKeys() {
        // The remote's WriteAddress lists only VUP and NB1, so only the volume block and the first
        // number row should show.
        Home.sql("INSERT INTO devices (DeviceID, KnxLinkID, Description, Type, DatapointType, WriteAddress) "
                + "VALUES (11, 1, 'Radyo', 'REMOTE_CONTROL', '1.001', 'VUP=26/8/1;NB1=26/14/1;')");
        Activity screen = Home.open("MULTIMEDIA");
        Spinner devices = screen.findViewById(R.id.cmbDevices);
        // The device is picked by its id 11 rather than by position in the spinner.
        for (int i = 0; i < devices.getCount(); i++)
            if (((ComponentConfig) devices.getItemAtPosition(i)).getId() == 11)
                devices.setSelection(i);
        Home.idle();
        // A single block is added to the container for this device.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.llContainer)).getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlVolume).getVisibility());
        // The unused channel block is INVISIBLE, while unused number rows are GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rlChannel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tblRow123).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tblRow456).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tblRow789).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tblRowZero).getVisibility());
    }

    @Test
    public void remoteKeyWritesToTheDevicesLinkUnlessDemo() throws Exception {
        // A mini server for the demo link, stopped in finally.
        MiniServer server = Home.miniServer();
        try {
            Home.sql("UPDATE knx_link SET Parameters='USER=u;PASS=p;DEMO=1'");
            // "DEMO=1" without ";": the remote's check sees a demo link; the link manager (which wants "DEMO=1;")
            // would still reach the server, so a write sent by mistake would show.
            Home.open("MULTIMEDIA").findViewById(R.id.rlVolume).findViewWithTag("VUP").performClick();
            Home.sql("UPDATE knx_link SET Parameters='USER=u;PASS=p;'");
            // With the link no longer a demo, a VDW click is written to the server.
            Home.open("MULTIMEDIA").findViewById(R.id.rlVolume).findViewWithTag("VDW").performClick();
            Home.waitFor(() -> server.getWritten("26/9/1") != null);
            assertNotNull(server.getWritten("26/9/1"));
            // VUP's address 26/8/1 was never written, so the click on the demo link sent nothing.
            assertNull(server.getWritten("26/8/1"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void exceptionScreenShowsItsTextAndGoesBack() {
        // The text to show arrives in the exception extra.
        Activity screen = Robolectric.buildActivity(ExceptionActivity.class,
                new Intent(app, ExceptionActivity.class).putExtra("exception", "boom")).setup().get();
        assertEquals("boom", ((TextView) screen.findViewById(R.id.txtException)).getText().toString());
        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fullScreenTestShowsItsOverlayAndCloses() {
        Activity screen = Robolectric.buildActivity(FullScreenTestActivity.class).setup().get();
        // The overlay is added to the window manager rather than the activity's layout, so its
        // close button is searched for among the window manager's views.
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View close = null;
        for (View v : wm.getViews())
            if (v.findViewById(R.id.btnClose) != null)
                close = v.findViewById(R.id.btnClose);
        close.performClick();
        assertTrue(screen.isFinishing());
        // Closing also removes the overlay's root view from the window manager.
        assertFalse(wm.getViews().contains(close.getRootView()));
    }
}
