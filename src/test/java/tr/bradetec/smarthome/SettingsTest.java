/*
 * Robolectric tests of the settings screen and the management screen over the demo database.
 * openSettings reaches SettingsActivity the way a user does, through the main menu's button and
 * the intent it starts. tab selects an action bar tab. page finds the fragment the ViewPager shows
 * by the tag FragmentPagerAdapter gives its pages. Each test edits fields or clicks, then reads
 * the stored value back through param or checks the activity started next. Some tests change
 * params by SQL and clear the AppSettings and SmartHomeUtils caches, so the new values are read.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.GeneralSettingsFragment;
import tr.bradetec.smarthome.fragments.SettingOtherFragment;
import tr.bradetec.smarthome.fragments.SettingSipFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context app;

    @Before
    public void demoDb() throws Exception {
        Home.demoDb();
        app = Home.ctx();
    }

    private String param(String key) {
        // A new DatabaseManager on each call reads the value the screens have just stored.
        return new DatabaseManager(app).getParam(key);
    }

    /** The settings button of the main menu, then the screen it starts. */
    private ActivityController<SettingsActivity> openSettings() {
        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.btnSettings).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        // idle lets the pager create its first page before the controller is returned.
        Home.idle();
        return c;
    }

    private static Fragment page(SettingsActivity settings) {
        int current = ((ViewPager) settings.findViewById(R.id.pager)).getCurrentItem();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // building that tag from the current item finds the visible fragment.
        return settings.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + current);
    }

    private static View tab(SettingsActivity settings, int index) {
        // Selecting a tab moves the pager. idle attaches the new page, so page returns that page's
        // view rather than the previous one.
        settings.getActionBar().selectTab(settings.getActionBar().getTabAt(index));
        Home.idle();
        return page(settings).getView();
    }

    @Test
    public void tabsAndSwipesSelectTheSamePageAndUpCloses() {
        SettingsActivity settings = openSettings().get();
        ActionBar bar = settings.getActionBar();
        // Three tabs by default: general, SIP and other, at 0, 1 and 2.
        assertEquals(3, bar.getTabCount());
        assertTrue(page(settings) instanceof GeneralSettingsFragment);
        tab(settings, 2);
        assertTrue(page(settings) instanceof SettingOtherFragment);
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertTrue(page(settings) instanceof SettingSipFragment);
        // The home (up) item finishes the activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sipTabOnlyWithIntercomAndWithoutMultitek() {
        // With USE_MULTITEK on, the SIP tab is left out.
        Home.sql("UPDATE params SET value='1' WHERE key='USE_MULTITEK'");
        assertEquals(2, openSettings().get().getActionBar().getTabCount());
        Home.sql("UPDATE params SET value='0' WHERE key='USE_MULTITEK'");
        // With Multitek off but the intercom menu entry disabled, SIP is left out too; the caches
        // are cleared so the changed rows are read again.
        Home.sql("UPDATE main_menu SET IsEnable=0 WHERE MenuKey='INTERCOM'");
        AppSettings.clearCache();
        SmartHomeUtils.resetEntries();
        assertEquals(2, openSettings().get().getActionBar().getTabCount());
    }

    @Test
    public void generalShowsLocalIpAndSavesHomeWifiThatMakesTheHomeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is made the connected network, named Ev with the loopback address. Ofis and Ev are
        // added as saved networks, quoted as WifiConfiguration stores SSIDs.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Ev");
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        for (String ssid : new String[] {"\"Ofis\"", "\"Ev\""}) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            wifi.addNetwork(config);
        }
        // start_app_on_boot at 2 makes the general page show the auto-start box; one click then
        // stores 0.
        Home.sql("INSERT INTO params VALUES ('start_app_on_boot', '2')");
        // The network change is handled before any home SSID is stored, so the current network
        // does not yet count as home.
        SmartHomeUtils.onNetworkChanged(app);
        assertFalse(SmartHomeUtils.isOnHomeNetwork());

        View page = openSettings().get().findViewById(R.id.pager);
        TextView localIp = page.findViewById(R.id.tvLocalIP);
        assertEquals("127.0.0.1", localIp.getText().toString());
        localIp.performClick();
        // Clicking the local IP opens a dialog whose message contains that address.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("local ip 127.0.0.1"));

        page.findViewById(R.id.tvHomeWifi).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Ev, without its quotes, is the first entry of the choice list.
        assertEquals("Ev", choose.getListView().getItemAtPosition(0));
        shadowOf(choose).clickOnItem(0);
        Home.click(choose, AlertDialog.BUTTON_POSITIVE);
        // Stored as "Ev;" with a trailing ';'. Saving it makes the current network the home one at
        // once, with no further network change.
        assertEquals("Ev;", param("home_wifi_ssid"));
        assertTrue(SmartHomeUtils.isOnHomeNetwork());

        CheckBox autoStart = page.findViewById(R.id.cbAutoStartup);
        assertEquals(View.VISIBLE, autoStart.getVisibility());
        autoStart.performClick();
        assertEquals("0", param("start_app_on_boot"));
    }

    @Test
    public void sipFieldsAreSavedWhenThePageStops() {
        ActivityController<SettingsActivity> c = openSettings();
        View page = tab(c.get(), 1);
        ((EditText) page.findViewById(R.id.txtSipPrivateID)).setText("101");
        ((EditText) page.findViewById(R.id.txtSipRealmInt)).setText("127.0.0.1");
        // The SIP page writes its fields when it stops, so nothing is stored until the activity is
        // paused and stopped.
        c.pause().stop();
        assertEquals("101", param("sip_private_id"));
        assertEquals("127.0.0.1", param("sip_realm_internal"));
    }

    @Test
    public void otherShowsVersionAndLicenceSavesImAndOpensItsScreens() {
        SettingsActivity settings = openSettings().get();
        View page = tab(settings, 2);
        assertEquals(SmartHomeUtils.getVersion(), ((TextView) page.findViewById(R.id.tvAppVersion)).getText().toString());
        assertEquals("Lisans var", ((TextView) page.findViewById(R.id.tvLicence)).getText().toString());
        ((EditText) page.findViewById(R.id.txtUserName)).setText("ali");
        ((EditText) page.findViewById(R.id.txtIMLocalIP)).setText("127.0.0.1");
        ((EditText) page.findViewById(R.id.txtIMLocalPort)).setText("1240");
        // The IM button stores all three IM fields at once.
        page.findViewById(R.id.btnIMSave).performClick();
        assertEquals("ali", param("im_login_name"));
        assertEquals("127.0.0.1", param("im_server_ip_internal"));
        assertEquals("1240", param("im_server_port_internal"));

        // Each button's target is read from the next started intent. After the database download
        // screen is started, settings is finishing.
        page.findViewById(R.id.btnKnxLinks).performClick();
        assertEquals(KnxLinkActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.btnDownloadDb).performClick();
        assertEquals(DwlDbActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void wrongActivationCodeIsRefused() {
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        View page = tab(openSettings().get(), 2);
        TextView licence = page.findViewById(R.id.tvLicence);
        licence.performClick();
        Home.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtActivationCode)).setText("1234-5678-9ABC");
        Home.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // A wrong code puts the error in tvResult and leaves the dialog open, and no
        // activationCode is written to the default preferences.
        assertEquals("Aktivasyon kodu hatalı!", ((TextView) dialog.findViewById(R.id.tvResult)).getText().toString());
        assertTrue(dialog.isShowing());
        // The activation ID is uppercase hex in groups of four joined by '-', the last group
        // holding one to four characters.
        assertTrue(((TextView) dialog.findViewById(R.id.tvActivationID)).getText().toString().matches("([0-9A-F]{4}-)+[0-9A-F]{1,4}"));
        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("activationCode", null));
    }

    @Test
    public void managementPasswordOpensTheHiddenButtonsAndTheManagementScreen() {
        SettingsActivity settings = openSettings().get();
        View page = tab(settings, 2);
        // A long-press on the header asks for a password. The wrong one is tried first and must
        // change nothing, then the right one.
        for (String password : new String[] {"wrong", "management-password"}) {
            page.findViewById(R.id.tvHeaderOther).performLongClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            Home.click(dialog, AlertDialog.BUTTON_POSITIVE);
            if (password.equals("wrong")) {
                assertEquals("Şifre yanlış!", ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, page.findViewById(R.id.btnDownloadApp).getVisibility());
                // After the wrong password there is a toast, the hidden buttons stay gone and no
                // activity is started.
                assertNull(shadowOf(settings).getNextStartedActivity());
            }
        }
        // The right password starts ManagementActivity and shows the hidden buttons on the same
        // page.
        assertEquals(ManagementActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnDownloadApp).getVisibility());
        page.findViewById(R.id.btnDownloadApp).performClick();
        assertEquals(DownloadAppActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.btnDownloadDbFromTcp).performClick();
        assertEquals(DownloadDbActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void managementSavesItsBoxesLaunchesAndAsksBeforeRootActions() {
        Activity m = Robolectric.buildActivity(ManagementActivity.class).setup().get();
        // Each box is clicked once, turning it on; USE_LOCAL_IP on makes the device count as on
        // the home network.
        for (int id : new int[] {R.id.cbUseLocalIp, R.id.cbUseMultitek, R.id.cbPreventSleeping, R.id.cbAutoStartup})
            m.findViewById(id).performClick();
        assertEquals("1", param("USE_LOCAL_IP"));
        assertTrue(SmartHomeUtils.isOnHomeNetwork());
        assertEquals("1", param("USE_MULTITEK"));
        assertEquals("1", param("prevent_sleep"));
        assertEquals("1", param("start_app_on_boot"));
        // The extra box raises start_app_on_boot from 1 to 2.
        m.findViewById(R.id.cbEnableChangeStartup).performClick();
        assertEquals("2", param("start_app_on_boot"));

        m.findViewById(R.id.btnEnableLogs).performClick();
        // Enabling logs writes under the MyLogger tag; logging is switched off again right away so
        // later tests don't log.
        assertFalse(ShadowLog.getLogsForTag("MyLogger").isEmpty());
        PrefixedLogger.setEnabled(false);
        m.findViewById(R.id.btnShowHomeScreen).performClick();
        assertTrue(shadowOf(m).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        m.findViewById(R.id.btnReboot).performClick();
        // Reboot asks for confirmation before doing anything.
        assertEquals("Cihazı yeniden başlatmak istediğinize emin misiniz?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) m.findViewById(R.id.txtActivity)).setText(app.getPackageName());
        // Launching the app's own package starts MenuActivity and finishes the management screen,
        // so a new instance is built for the failing case.
        m.findViewById(R.id.btnLaunch).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
        m = Robolectric.buildActivity(ManagementActivity.class).setup().get();
        ((EditText) m.findViewById(R.id.txtActivity)).setText("no.such.app");
        m.findViewById(R.id.btnLaunch).performClick();
        // An unknown package only shows a toast naming it.
        assertEquals("Couldn't found package no.such.app", ShadowToast.getTextOfLatestToast());
    }
}
