/*
 * Shared base for the app's screen fragments. setPageTitle reads the screen_id and locationID
 * arguments to pick a title for the page header, and hooks the menu button to the drawer when the
 * host is a MenuContentActivity. Subclasses call it on the root view they inflate.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import knx.model.LocationNode;
import tr.bradetec.smarthome.MenuContentActivity;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.adapter.MenuAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;

public class BaseFragment extends Fragment {

    private static final PrefixedLogger logger = new PrefixedLogger("BaseFragment");

    /**
     * Without arguments this does nothing. The drawer setup runs whenever arguments exist, even
     * when there is no screen_id.
     */
    protected void setPageTitle(View rootView) {
        //set page title
        Bundle bundle = getArguments();
        if (bundle != null) {
            String screen_id = bundle.getString("screen_id", null);
            if (screen_id != null) {
                logger.debug("setpagetitle screen id = "+screen_id);

                // For example, "MENU_LOCATIONS" becomes "LOCATIONS", which is both a menu-title
                // key and one of the two location-based screens.
                String name = screen_id.replace("MENU_", "");
                String title = null;
                if (name.equals("LOCATIONS") || name.equals("SCREEN_DEVICES"))
                {
                    int locID = bundle.getInt("locationID", 0);
                    // A positive location id takes the location's name as the title; a missing id,
                    // 0, or an unknown location falls back to the menu title.
                    if (locID > 0) {
                        LocationNode node = new DatabaseManager(getActivity()).getLocation(locID);
                        if (node != null)
                            title = node.getName();
                    }
                }
                if (title == null)
                    title = MenuAdapter.getMenuTitle(getActivity(), name);

                TextView txtTitle = (TextView) rootView.findViewById(R.id.tvPageTitle);
                if (txtTitle != null) {
                    txtTitle.setText(title.toUpperCase());
                    SmartHomeUtils.refreshStatusView(getActivity(), txtTitle);
                }
            }
            if (getActivity() instanceof MenuContentActivity) {
                MenuContentActivity mc = (MenuContentActivity) getActivity();
                ImageButton btnMenu = (ImageButton) rootView.findViewById(R.id.btnMenu);
                mc.setupDrawer(btnMenu);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView "+this.toString());

        // Fragment's default onCreateView returns null, so this base only logs; subclasses inflate
        // their own layouts.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }
}
