/*
 * Exercises the main menu under Robolectric. It covers the empty-database warning with its
 * download and demo buttons, and the fourteen-entry category grid. It checks how a category opens
 * in portrait (a separate MenuContentActivity with a navigation drawer) versus landscape (a
 * fragment in the menu's own content pane). It also covers launches of an external intercom app
 * and of the image-based location screen, and Turkish voice commands reached by pulling the menu
 * down. `clearAppCaches` resets static app state before every test. `demoMenu` and `clickCategory`
 * are shared setup helpers, while `pullDown` and `speak` act out a user's swipe and the speech
 * recognizer's answer.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.BaseFragment;
import tr.bradetec.smarthome.knx.KnxCommListener;
import tr.bradetec.smarthome.knx.KnxCommManager;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Before
    public void clearAppCaches() {
        // the app's static caches outlive a test in Robolectric's sandbox
        AppSettings.clearCache();
        SmartHomeUtils.resetEntries();
        DatabaseManager.resetFlags();
    }

    /** Starts on the empty database and presses "create demo database". */
    static Activity demoMenu() {
        // `setup` runs create, start and resume, so the views exist before the demo-database
        // button is clicked.
        Activity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        a.findViewById(R.id.btnCreateDemoDb).performClick();
        return a;
    }

    static void clickCategory(Activity a, int position) {
        ((GridView) a.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // Idling runs posted work, so a started intent or a fragment transaction is in place
        // before callers assert on it.
        Home.idle();
    }

    @Test
    public void emptyDatabaseWarningDownloadReloadsMenu() throws Exception {
        // On an empty database the app's first activity is the menu itself.
        Class<? extends Activity> launcher = StartApp.launcher();
        assertEquals(MenuActivity.class, launcher);
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layWarning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCreateDemoDb).getVisibility());
        activity.findViewById(R.id.btnOpenDwlDb).performClick();
        Intent dwl = shadowOf(activity).getNextStartedActivity();
        assertEquals(DwlDbActivity.class.getName(), dwl.getComponent().getClassName());
        Home.demoDb(); // what a successful download leaves behind
        // An OK result from the download screen makes the menu reload from the database now in
        // place. The warning disappears and the grid fills with 14 entries.
        shadowOf(activity).receiveResult(dwl, Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.findViewById(R.id.layWarning).getVisibility());
        assertEquals(14, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void demoDatabaseListsMenuAndDropsCachedSettings() {
        Activity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        a.findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Settings are opened before the demo database exists, so the settings read at this point
        // have no INTERCOM entry.
        assertEquals(2, s.getActionBar().getTabCount()); // no INTERCOM entry yet: no SIP tab
        a.findViewById(R.id.btnCreateDemoDb).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layWarning).getVisibility());
        GridView grid = a.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(14, grid.getAdapter().getCount());
        assertEquals(a.getString(R.string.menu_multimedia), Home.text(grid.getAdapter().getView(8, null, grid), R.id.txtMenu));
        // A fresh settings screen after the demo database is created shows a third tab. That only
        // happens if creating the database dropped the settings cached earlier instead of reusing
        // them.
        s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals(3, s.getActionBar().getTabCount());
    }

    @Test
    public void portraitCategoryOpensMenuContentActivityWithDrawer() throws Exception {
        Activity a = demoMenu();
        clickCategory(a, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuContentActivity.class.getName(), i.getComponent().getClassName());
        // The first category is passed as screen id "MENU_LOCATIONS", and the content activity
        // uses the same string as the fragment's tag.
        assertEquals("MENU_LOCATIONS", i.getStringExtra("screen_id"));
        Activity c = Robolectric.buildActivity(MenuContentActivity.class, i).setup().get();
        BaseFragment f = (BaseFragment) c.getFragmentManager().findFragmentByTag("MENU_LOCATIONS");
        TextView title = f.getView().findViewById(R.id.tvPageTitle);
        assertEquals(c.getString(R.string.menu_locations).toUpperCase(), title.getText().toString());
        DrawerLayout layout = c.findViewById(R.id.drawer_layout);
        View drawer = c.findViewById(R.id.drawerContentLayout);
        assertFalse(layout.isDrawerOpen(drawer));
        f.getView().findViewById(R.id.btnMenu).performClick();
        // Frames are run after each click so the drawer's slide finishes before its open state is
        // checked.
        Home.frames(c);
        assertTrue(layout.isDrawerOpen(drawer));
        c.findViewById(R.id.btnMenuClose).performClick();
        Home.frames(c);
        assertFalse(layout.isDrawerOpen(drawer));
        f.getView().findViewById(R.id.btnMenu).performClick();
        Home.frames(c);
        ((GridView) c.findViewById(R.id.gridMenu)).performItemClick(null, 2, 2);
        Home.frames(c);
        assertFalse(layout.isDrawerOpen(drawer));
        assertEquals("MENU_LIGHTING", shadowOf(c).getNextStartedActivity().getStringExtra("screen_id"));
        // voice commands need a Turkish locale: no pull-down recognizer here
        pullDown(a);
        // Half a second plus idling gives any delayed recognizer start time to show up before
        // asserting that none happened.
        Thread.sleep(500);
        Home.idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeCategoryGoesIntoContentPane() {
        Activity a = demoMenu();
        clickCategory(a, 1);
        // In landscape no activity is started; the chosen category replaces the fragment in the
        // menu's content pane.
        assertNull(shadowOf(a).getNextStartedActivity());
        BaseFragment f = (BaseFragment) a.getFragmentManager().findFragmentById(R.id.menuContentLayout);
        assertEquals("MENU_SCENARIOS", f.getTag());
        TextView title = f.getView().findViewById(R.id.tvPageTitle);
        assertEquals(a.getString(R.string.menu_scenarios).toUpperCase(), title.getText().toString());
        // with no host set, a screen starts the menu again to show it
        ScreenManager.getInstance().setFragment(null);
        ScreenManager.getInstance().showScreen("MENU_ALARMS", null);
        // The restart is issued through the application context, so it is read from the
        // application's shadow. The requested screen id travels as an extra.
        Intent again = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("MENU_ALARMS", again.getStringExtra("screen_id"));
    }

    @Test
    public void externalIntercomAndSketchEntries() {
        Activity a = demoMenu();
        AppSettings.setUseMultitek(a, true);
        ComponentName intercom = new ComponentName("com.wits.intercom70", "com.wits.intercom70.Main");
        // The intercom package is registered with a MAIN/LAUNCHER filter so a launch intent for it
        // can be resolved. With the multitek setting on, category 5 then launches that package.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(intercom);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(intercom, launcher);
        clickCategory(a, 5);
        assertEquals("com.wits.intercom70", shadowOf(a).getNextStartedActivity().getPackage());
        // Position 13, the last of the 14 categories, opens the location-with-image activity.
        clickCategory(a, 13);
        assertEquals(LocationWithImageActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "tr-rTR")
    public void voiceCommandsFromPullDown() throws Exception {
        Activity a = demoMenu();
        List<String> bus = new CopyOnWriteArrayList<>();
        // the service connects the home's links at start and every minute
        KnxCommManager.getInstance().connect(new DatabaseManager(a).getKnxLink(1), new KnxCommListener() {
            @Override
            public void onValue(String addr, String value, boolean isHex) {
                bus.add(addr + "=" + value);
            }
        }, a);
        pullDown(a);
        // Peeking leaves the intent queued, so the following `getNextStartedActivity` returns the
        // recognizer intent itself.
        Home.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent rec = shadowOf(a).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getAction());
        // The recognizer is asked for the same language as the configured tr-rTR locale.
        assertEquals("tr-TR", rec.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        speak(a, rec, "mutfak lamba aç");
        // A device-and-action phrase is expected to write "on" to that device's group address,
        // 20/0/2.
        Home.waitFor(() -> bus.contains("20/0/2=on"));
        speak(a, rec, "senaryo akşam");
        Home.waitFor(() -> bus.contains("20/0/1=on")); // Salon Lamba, the scenario's first device
        speak(a, rec, "garaj aç");
        // An unknown device and an unrecognised action each show their own toast, quoting the
        // heard text after the message.
        assertEquals("Cihaz bulunamadı! garaj", ShadowToast.getTextOfLatestToast());
        speak(a, rec, "salon lamba yak");
        assertEquals("Komut algılanamadı! salon lamba yak", ShadowToast.getTextOfLatestToast());
        speak(a, rec, "yardım");
        // The help phrase opens a dialog, which its OK button dismisses.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.btnOk).performClick();
        assertTrue(!help.isShowing());

        pullDown(a); // a second pull-down on the same menu starts the recognizer again
        Home.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivity().getAction());
    }

    static void pullDown(Activity a) {
        View swipe = a.findViewById(R.id.swiperefresh);
        // The touch sequence presses at y=10, moves twice to y=300 and lifts there, a 290-pixel
        // downward drag within 70 ms of event time.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_MOVE, 50, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 70, MotionEvent.ACTION_UP, 50, 300, 0));
        Home.frames(a);
        // the spinner's animation runs, but its end, which tells the listener, is a view callback that Robolectric skips
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
    }

    static void speak(Activity a, Intent rec, String text) {
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(text)));
        // The heard text is wrapped as the single entry of the EXTRA_RESULTS list. It is delivered
        // as an OK result to the recognizer intent that was started.
        shadowOf(a).receiveResult(rec, Activity.RESULT_OK, data);
    }

    @Test
    @Config(qualifiers = "tr-rTR")
    public void speechTipUntilDontShowAgain() throws Exception {
        Home.demoDb();
        Activity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // With a Turkish locale and a populated database, opening the menu first starts the speech
        // tip.
        Intent tip = shadowOf(a).getNextStartedActivity();
        assertEquals(SpeechTipActivity.class.getName(), tip.getComponent().getClassName());
        Activity t = Robolectric.buildActivity(SpeechTipActivity.class, tip).setup().get();
        ((CheckBox) t.findViewById(R.id.cbDontShowAgain)).setChecked(true);
        // Once "don't show again" is checked, a newly built menu starts nothing.
        a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
