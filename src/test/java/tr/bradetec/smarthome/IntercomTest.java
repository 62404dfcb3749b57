package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.bradetec.smarthome.Home.*;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.impl.NgnSoundService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import door.DoorServer;
import tr.bradetec.smarthome.receiver.NetworkStateReceiver;
import tr.bradetec.smarthome.sip.SipEngine;
import tr.bradetec.smarthome.sip.SipManager;

/** Intercom: start, SIP registration, dialer, call screens, open door, door snapshot, background service. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {
    private Application app;
    private DoorServer door;
    /**
     * Set only by tests that build the background service; tearDown destroys it only when
     * non-null.
     */
    private ServiceController<BradetecNativeService> service;
    /**
     * Every activity controller opened by startNext, closed by tearDown in the order they were
     * opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** demo database, fresh singletons, SIP id 100 at realm 127.0.0.1, intercom 200, reception 300, door stand-in. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // demoDb replaces the app's database, and the three set calls after it clear the menu's
        // serviceStarted flag and the SipManager and NgnEngine instances, so nothing started by an
        // earlier test carries over.
        demoDb();
        set(MenuActivity.class, null, "serviceStarted", false);
        set(SipManager.class, null, "instance", null);
        set(NgnEngine.class, null, "sInstance", null);
        System.setProperty("javax.net.ssl.trustStore", DoorServer.DEFAULT_P12);
        System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        door = new DoorServer(0, "admin", "secret");
        door.start();
        AppSettings.setSipPrivateId(app, "100");
        AppSettings.setSipRealmExternal(app, "127.0.0.1");
        AppSettings.setIntercomSipId(app, "200");
        AppSettings.setReceptionSipId(app, "300");
        AppSettings.setIntercomHttpUrlExternal(app, "https://127.0.0.1:" + door.port());
        AppSettings.setIntercomHttpUser(app, "admin");
        AppSettings.setIntercomHttpPassword(app, "secret");
    }

    @After
    public void tearDown() {
        screens.forEach(c -> c.pause().stop().destroy());
        door.stop();
        if (service != null)
            service.destroy();
        // A call can outlive its test; asking again after each hang-up until no active session is
        // found leaves no session for the next test.
        NgnAVSession s;
        while ((s = NgnAVSession.getFirstActiveCallAndNot(-1)) != null)
            s.hangUpCall();
    }

    /** Opens a main-menu category as the grid does and returns the screen's activity (portrait). */
    private Activity openMenu(String category) {
        tap(category);
        return startNext();
    }

    private Activity startNext() {
        // Takes the next intent the app started, checks that it targets MenuContentActivity,
        // builds that activity with it through the full setup lifecycle and records the controller
        // for tearDown; with no started activity, the getComponent call throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuContentActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<?> c = Robolectric.buildActivity(MenuContentActivity.class, next).setup();
        screens.add(c);
        return (Activity) c.get();
    }

    /** Connections open to the door stand-in's port (/proc/net/tcp, tcp6: remote port, state 01 established). */
    private int doorSockets() throws Exception {
        // Linux lists ports as four upper-case hex digits after a colon, so port 8443 becomes
        // :20FB. Column 2 is the remote address and column 3 the state, and the header line never
        // matches.
        String port = String.format(":%04X", door.port());
        int n = 0;
        for (String f : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
            for (String line : Files.readAllLines(Paths.get(f))) {
                String[] c = line.trim().split("\\s+");
                if (c[2].endsWith(port) && c[3].equals("01"))
                    n++;
            }
        return n;
    }

    /**
     * The call screen carries its session id as the sessionId intent extra, and SipManager maps
     * that id back to the live session.
     */
    private NgnAVSession session(Activity call) {
        return SipManager.findSession(call.getIntent().getStringExtra("sessionId"));
    }

    @Test
    public void menuStartsEngineThatStartsServiceWithReceiverAndReRegisterTimer() throws Exception {
        // Building the menu starts the SIP engine, which asks for the service; the service is then
        // built from that very intent.
        Robolectric.buildActivity(MenuActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BradetecNativeService.class.getName(), started.getComponent().getClassName());
        assertTrue(SipEngine.getInstance().isStarted());
        service = Robolectric.buildService(BradetecNativeService.class, started).create().startCommand(0, 1);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof NetworkStateReceiver));
        // Right after startCommand nothing is registered yet; with tickCount forced to 64,
        // registration must then come from the service's timer alone.
        assertFalse(SipManager.getInstance().isRegistered());
        set(BradetecNativeService.class, service.get(), "tickCount", 64);
        waitFor(() -> SipManager.getInstance().isRegistered());
    }

    @Test
    public void withoutSipSupportMenuStartsServiceItselfAndIntercomSaysSo() throws Exception {
        set(SipManager.class, SipManager.getInstance(), "unsupported", true);
        // With SipManager marked unsupported, the engine stays stopped, yet the menu still starts
        // the service on its own.
        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(BradetecNativeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(SipEngine.getInstance().isStarted());
        GridView grid = menu.findViewById(R.id.gridview);
        // Grid item 5 opens the intercom screen, which shows the not-supported dialog; that
        // dialog's positive button finishes the screen.
        grid.performItemClick(null, 5, 5);
        Activity screen = startNext();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msgSIPNotSupported), shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sipTabRegistersAndUnregistersFollowingTheBroadcasts() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ActionBar bar = settings.getActionBar();
        // Tab 1 holds the SIP controls; idle after each button runs the main looper so the
        // registration broadcasts reach the status text.
        bar.selectTab(bar.getTabAt(1));
        click(settings, R.id.btnRegister);
        idle();
        assertEquals(app.getString(R.string.msgSipRegistered), text(settings, R.id.tvRegStatus));
        click(settings, R.id.btnUnregister);
        idle();
        assertEquals(app.getString(R.string.msgSipNotRegistered), text(settings, R.id.tvRegStatus));
        assertFalse(SipManager.getInstance().isRegistered());
    }

    @Test
    public void registrationFailsWithoutRealm() {
        // An empty realm leaves the screen on the registering text, and the audio button then
        // starts no call screen.
        AppSettings.setSipRealmExternal(app, "");
        Activity intercom = openMenu("INTERCOM");
        idle();
        assertEquals(app.getString(R.string.msgSipRegistering), text(intercom, R.id.tvStatus));
        assertFalse(SipManager.getInstance().isRegistered());
        click(intercom, R.id.screen_tab_dialer_button_1);
        click(intercom, R.id.screen_tab_dialer_button_audio);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dialedVideoCallRingsConnectsAndEndsWhenTheOtherSideHangsUp() throws Exception {
        Activity intercom = openMenu("INTERCOM");
        idle();
        assertEquals(app.getString(R.string.msgSipRegistered), text(intercom, R.id.tvStatus));
        // Keys 2, 9, delete, 0, 1 build 2, 29, 2, 20 and then 201, so the delete key drops only
        // the last digit.
        for (int id : new int[] {R.id.screen_tab_dialer_button_2, R.id.screen_tab_dialer_button_9, R.id.screen_tab_dialer_button_del,
                R.id.screen_tab_dialer_button_0, R.id.screen_tab_dialer_button_1})
            click(intercom, id);
        assertEquals("201", text(intercom, R.id.screen_tab_dialer_editText_number));
        click(intercom, R.id.screen_tab_dialer_button_video);
        Activity call = startNext();
        NgnAVSession s = session(call);
        // The dialed number and the realm from setUp form the URI; an outgoing call starts in
        // progress and shows no pick-up button.
        assertEquals("sip:201@127.0.0.1", s.getRemotePartyUri());
        assertEquals(InviteState.INPROGRESS, s.getState());
        assertEquals(View.GONE, call.findViewById(R.id.btnPick).getVisibility());
        // After acceptCall, the elapsed clock must leave its --:-- placeholder.
        s.acceptCall();
        waitFor(() -> !text(call, R.id.tvElapsed).equals("--:--"));
        // The last controller in screens is the call screen; pausing and resuming it twice must
        // not stop the clock, which the next wait proves by seeing its text change.
        for (int i = 0; i < 2; i++)
            screens.get(screens.size() - 1).pause().resume(); // screen off and on: the elapsed time goes on
        String elapsed = text(call, R.id.tvElapsed);
        waitFor(() -> !text(call, R.id.tvElapsed).equals(elapsed));
        assertEquals(View.VISIBLE, call.findViewById(R.id.llControls).getVisibility());
        click(call, R.id.btnSpeakerOnOff);
        // The speaker toggle keeps its current drawable id as the view tag, which is what the test
        // compares.
        assertEquals(R.drawable.microphone, call.findViewById(R.id.btnSpeakerOnOff).getTag());
        // Before video is enabled only the remote frame shows; the local preview's container stays
        // gone until btnEnableVideo starts sending video.
        assertEquals(View.GONE, ((View) call.findViewById(R.id.frmLocal).getParent()).getVisibility());
        assertTrue(call.findViewById(R.id.frmRemote).isShown());
        click(call, R.id.btnEnableVideo);
        assertTrue(s.isSendingVideo());
        assertEquals(View.VISIBLE, ((View) call.findViewById(R.id.frmLocal).getParent()).getVisibility());
        // Switching the camera is only clicked, not checked; simulateRemoteHangUp then ends the
        // call from the far side.
        click(call, R.id.btnSwitchCamera);
        s.simulateRemoteHangUp();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen closes a second after the hang-up status
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingDoorCallShowsSnapshotOpensDoorAndIsPickedUp() throws Exception {
        // The menu start queues the service intent that the next line builds and starts twice.
        Robolectric.buildActivity(MenuActivity.class).setup();
        // started a second time: the call still opens one screen
        service = Robolectric.buildService(BradetecNativeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        // The caller 200 is the intercom id from setUp, so this incoming call is treated as the
        // door calling and rings.
        NgnAVSession s = NgnAVSession.simulateIncoming(app, "sip:200@127.0.0.1", NgnMediaType.AudioVideo);
        idle();
        NgnSoundService sound = (NgnSoundService) SipEngine.getInstance().getSoundService();
        assertTrue(sound.ringTone);
        Activity call = startNext();
        // Only one screen is started, even though the service got two start commands.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(s, session(call));
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled()); // off while the call rings
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnPick).getVisibility());
        // While ringing, the screen keeps fetching door snapshots; four fetches show that it
        // repeats, and the socket count shows that each fetch lets its connection go.
        waitFor(() -> ((ImageView) call.findViewById(R.id.imgRemoteSnapshot)).getDrawable() != null);
        waitFor(() -> door.snapshots() >= 4);
        assertTrue(doorSockets() <= 1); // each snapshot's connection is let go: at most the one in flight
        // Muting stops the ring tone without answering the call.
        click(call, R.id.btnSoundOff);
        assertFalse(sound.ringTone);
        // The door can be opened from the ringing screen; success is announced by a toast.
        click(call, R.id.btnOpenDoor);
        waitFor(() -> app.getString(R.string.msgOpenDoorSuccess).equals(ShadowToast.getTextOfLatestToast()));
        click(call, R.id.btnPick);
        idle();
        assertEquals(InviteState.INCALL, s.getState());
        ShadowToast.reset();
        call.findViewById(R.id.llControls).findViewById(R.id.btnOpenDoor).performClick();
        waitFor(() -> door.doorOpens() == 2 && ShadowToast.getTextOfLatestToast() != null);
        click(call, R.id.btnEndCall);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen closes a second after the hang-up status
        assertTrue(call.isFinishing());
        assertTrue(shadowOf(keyguard).isEnabled()); // back on when the call ends
    }

    @Test
    public void securityAndReceptionButtonsAskThenCall() {
        // Each button asks first: the negative answer places no call, and the positive one dials
        // the reception id 300 at the realm.
        Activity intercom = openMenu("INTERCOM");
        idle();
        click(intercom, R.id.btnCallSecurity);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        click(intercom, R.id.btnCallReception);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("sip:300@127.0.0.1", session(startNext()).getRemotePartyUri());
    }
}
