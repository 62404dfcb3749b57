/*
 * Turns a screen id string into a configured fragment and decides how to show it from the stored
 * orientation. In landscape the fragment replaces the host fragment's content layout and goes on
 * the back stack; otherwise MenuContentActivity is started, and loadMenuContentActivity builds the
 * fragment there from the intent. The single instance keeps the orientation from setOrientation
 * and the host fragment from setFragment, and both are needed for the in-place landscape path.
 * Without an attached host, that path restarts MenuActivity instead. closeScreen undoes a screen
 * to match: it pops the back stack in landscape and finishes the activity otherwise.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.doubango.ngn.NgnApplication;

import tr.bradetec.smarthome.fragments.AlarmFragment;
import tr.bradetec.smarthome.fragments.CameraFragment;
import tr.bradetec.smarthome.fragments.DeviceFragment;
import tr.bradetec.smarthome.fragments.IntercomFragment;
import tr.bradetec.smarthome.fragments.IntercomVideoFragment;
import tr.bradetec.smarthome.fragments.LocationFragment;
import tr.bradetec.smarthome.fragments.MessagingFragment;
import tr.bradetec.smarthome.fragments.MultimediaFragment;
import tr.bradetec.smarthome.fragments.ScenarioDevicesFragment;
import tr.bradetec.smarthome.fragments.ScenarioListFragment;
import tr.bradetec.smarthome.fragments.ScheduledTaskFragment;

/**
 * ekranların pencere olarak mı activity olarak mı gösterileceğini düşünür
 *
 */
public class ScreenManager {
    private final static PrefixedLogger logger = new PrefixedLogger("ScreenManager");

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static ScreenManager instance = null;
    /**
     * Starts at 0, which is not ORIENTATION_LANDSCAPE, so screens open as activities until
     * setOrientation reports landscape.
     */
    private int orientation = 0;
    /**
     * Host whose fragment manager and activity are used in landscape; when it is null or has no
     * activity, an in-place screen cannot be shown.
     */
    private Fragment fragment = null;

    private ScreenManager() {
    }

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
            logger.debug("yaratildi");
        }

        return instance;
    }

    /**
     * create fragment
     */
    private Fragment createFragment(String screenID) {
        logger.debug("createFragment tetiklendi");
        // A null or unknown id returns null, and the callers log an error instead of showing
        // anything.
        Fragment fragment = null;
        if (screenID != null) {
            // Every known id replaces this bundle with the one its fragment class builds.
            Bundle args = new Bundle();

            if (screenID.equals("MENU_LOCATIONS")) {
                fragment = LocationFragment.newInstance();
                args = LocationFragment.createArguments(0);

            } else if (screenID.equals("MENU_SCENARIOS")) {

                fragment = ScenarioListFragment.newInstance();
                args = ScenarioListFragment.screenArgs();

            } else if (screenID.equals("MENU_LIGHTING")) {
                fragment = DeviceFragment.newInstance();
                // Device screens share DeviceFragment and differ only in the type list; lighting
                // lists DIMMER and ON_OFF.
                args = DeviceFragment.createArguments(screenID, 0, new String[]
                        {"DIMMER", "ON_OFF"});

                // screen_id is put into the bundle in addition to being passed to createArguments.
                args.putString("screen_id", "MENU_LIGHTING");

            } else if (screenID.equals("MENU_BLINDS")) {
                fragment = DeviceFragment.newInstance();
                args = DeviceFragment.createArguments(screenID, 0, new String[]
                        {"BLIND"});

                args.putString("screen_id", "MENU_BLINDS");

            } else if (screenID.equals("MENU_THERMOSTAT")) {
                fragment = DeviceFragment.newInstance();
                args = DeviceFragment.createArguments(screenID, 0, new String[]
                        {"THERMOSTAT"});

                args.putString("screen_id", "MENU_THERMOSTAT");

            } else if (screenID.equals("MENU_INTERCOM")) {
                fragment = IntercomFragment.newInstance();
                args = IntercomFragment.createArguments();

            } else if (screenID.equals("MENU_CAMERAS")) {
                fragment = CameraFragment.newInstance();
                args = CameraFragment.screenArguments();

            } else if (screenID.equals("MENU_ENERGY_MONITOR")) {
                fragment = DeviceFragment.newInstance();
                args = DeviceFragment.createArguments(screenID, 0, new String[]
                        {"MULTIMETER"});

                args.putString("screen_id", "MENU_ENERGY_MONITOR");

            } else if (screenID.equals("SCREEN_DEVICES")) {

                fragment = DeviceFragment.newInstance();
                // The general device screen passes a null type list.
                args = DeviceFragment.createArguments(screenID, 0, null);

            } else if (screenID.equals("SCREEN_SCENARIO_DEVICES")) {

                fragment = ScenarioDevicesFragment.newInstance();
                args = ScenarioDevicesFragment.newArguments(0);

            } else if (screenID.equals("SCREEN_INTERCOM_VIDEO_CALL")) {
                fragment = IntercomVideoFragment.newInstance();
                args = IntercomVideoFragment.createArguments("-1");

            } else if (screenID.equals("MENU_SCHEDULED_TASKS")) {
                fragment = ScheduledTaskFragment.newInstance();
                args = ScheduledTaskFragment.createScreenArguments();

            } else if (screenID.equals("MENU_ALARMS")) {
                fragment = AlarmFragment.newInstance();
                args = AlarmFragment.screenArguments();

            } else if (screenID.equals("MENU_MESSAGES")) {
                fragment = MessagingFragment.newInstance();
                args = MessagingFragment.newArguments();

            } else if (screenID.equals("MENU_MULTIMEDIA")) {
                fragment = MultimediaFragment.newInstance();
                args = MultimediaFragment.newArguments();

            } else if (screenID.equals("MENU_OTHERS")) {
                fragment = DeviceFragment.newInstance();
                args = DeviceFragment.createArguments(screenID, 0, new String[]
                        {"GENERAL", "PRESENCE"});

                args.putString("screen_id", "MENU_OTHERS");
            }

            // Arguments are attached only when a fragment was created.
            if (fragment != null)
                fragment.setArguments(args);
        }

        return fragment;
    }

    public static void closeScreen(Fragment fragment) {
        try {
            // Must match how showFragmentOrActivity opened the screen: landscape screens were
            // added to the back stack, portrait ones run in their own activity.
            if (getInstance().isLandscape()) {
                logger.debug("popBackStack called");
                fragment.getFragmentManager().popBackStack();
            } else {
                logger.debug("activity finish called");
                fragment.getActivity().finish();
            }
        } catch (Exception ex) {
            logger.error("e in closeScreen function. " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * activity'nin intent'indeki screen_id ile fragment'ı yaratıp yerleştirir
     */
    public Fragment loadMenuContentActivity(Activity activity) {
        Intent intent = activity.getIntent();
        String screenID = intent.getStringExtra("screen_id");
        // The fragment built here starts with its default arguments.
        Fragment fragment = createFragment(screenID);

        if (intent.getExtras() != null && fragment != null)
            fragment.getArguments().putAll(intent.getExtras());

        if (fragment == null) {
            logger.error("fragment is null in loadMenuContentActivity");
        } else {
            FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Replaces layContent, tagged with the screen id, without a back stack entry, since
            // closing this screen finishes the activity.
            ft.replace(R.id.layContent, fragment, screenID);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // commitAllowingStateLoss commits even after the activity state was saved, at the cost
            // of the change being lost if that state is restored.
            ft.commitAllowingStateLoss();
        }

        // Returns null when the id was unknown.
        return fragment;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        logger.debug("orientation is set to " + orientation);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * screenID null ise ve arguments null değilse screen_id arguments içinden alınır
     *
     * @param context
     * @param screenID (optional)
     * @param arguments (optional)
     */
    public void showFragmentOrActivity(Context context, String screenID, Bundle arguments) {
        boolean bringAppToFront = false;

        // Two ids skip the fragment logic, and both ignore the arguments. The intercom menu opens
        // another installed app by package name when the AppSettings check is true, and
        // MENU_SKETCH starts LocationWithImageActivity.
        if (screenID != null && screenID.equals("MENU_INTERCOM") && AppSettings.isUseMultitek(context)) {
            SmartHomeUtils.openOtherApp(context, "com.wits.intercom70");
        } else if (screenID != null && screenID.equals("MENU_SKETCH")) {
            Intent intent = new Intent();
            intent.setClass(context, LocationWithImageActivity.class);
            context.startActivity(intent);
        } else {
            // arguments icindeyse app_to_front bakalım açılacak ekran icin
            if (arguments != null)
                bringAppToFront = arguments.getBoolean("app_to_front", false);

            if (isLandscape()) {
                // Without an attached host there is no fragment manager to use, so MenuActivity is
                // started as a new launcher-style task carrying the screen id, the arguments and a
                // NOTIFICATION extra.
                if (fragment == null || fragment.getActivity() == null) {
                    logger.warn("activity tekrar yaratiliyor...");
                    Intent intent = new Intent(context, MenuActivity.class);

                    if (screenID != null)
                        intent.putExtra("screen_id", screenID);

                    if (arguments != null)
                        intent.putExtras(arguments);

                    intent.putExtra("NOTIFICATION", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    context.startActivity(intent);
                } else {
                    // Only this path falls back to the screen_id inside the arguments.
                    if (screenID == null && arguments != null)
                        screenID = arguments.getString("screen_id");

                    Fragment fragment = createFragment(screenID);

                    if (arguments != null && fragment != null)
                        fragment.setArguments(arguments);

                    if (fragment == null) {
                        logger.error("fragment is null in showFragmentOrActivity");
                    } else {
                        FragmentManager fm = this.fragment.getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Goes into menuContentLayout through the host's fragment manager and is
                        // added to the back stack, which closeScreen pops in landscape.
                        ft.replace(R.id.menuContentLayout, fragment, screenID);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();

                        // app_to_front varsa uygulamayı öne getiriyoruz
                        if (bringAppToFront) {
                            Intent appIntent = new Intent(context, MenuContentActivity.class);
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            appIntent.setAction(Intent.ACTION_MAIN);
                            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            context.startActivity(appIntent);
                        }
                    }
                }
            } else {
                // Portrait always opens MenuContentActivity, which builds the screen from
                // screen_id through loadMenuContentActivity.
                Intent intent = new Intent();
                intent.setClass(context, MenuContentActivity.class);

                if (screenID != null)
                    intent.putExtra("screen_id", screenID);

                if (arguments != null)
                    intent.putExtras(arguments);

                // The new-task flag and launcher action are added only when app_to_front is set.
                if (bringAppToFront) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                }

                context.startActivity(intent);
            }
        }
    }

    public void showScreen(final String screenID, Bundle arguments) {
        // Context is the host fragment's activity, or the application when there is no attached host.
        Context context = fragment != null && fragment.getActivity() != null ? fragment.getActivity() : NgnApplication.getContext();
        showFragmentOrActivity(context, screenID, arguments);
    }

    public int getOrientation() {
        // Each read is logged.
        logger.debug("orientation = " + orientation);
        return orientation;
    }

    public boolean isLandscape() {
        // Only an exact ORIENTATION_LANDSCAPE counts; any other value, including the initial 0,
        // takes the activity path.
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
