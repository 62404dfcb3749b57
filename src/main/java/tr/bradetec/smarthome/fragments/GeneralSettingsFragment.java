/*
 * Shows the device's local IP, the saved home Wi-Fi SSIDs and the start-on-boot checkbox, and lets
 * the user change the last two. onCreateView reads the current values from SmartHomeUtils and
 * AppSettings, fills the views and wires the listeners. Tapping the IP opens a network status
 * dialog, and toggling the checkbox saves at once. Tapping the Wi-Fi text opens a multi-choice
 * list; saving it writes a semicolon-separated list back and calls onNetworkChanged. selectedSsids
 * carries the parsed SSIDs between openings of that list, so it reopens with the current picks
 * checked.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;

/**
 * Genel uygulama ayarları.
 */
public class GeneralSettingsFragment extends Fragment {
    private static final PrefixedLogger LOG = new PrefixedLogger("SettingGeneralFragment");

    private Context context;
    /**
     * Current home SSIDs split from the stored semicolon list, or null when nothing is stored; it
     * is replaced after each save so the next picker opens with those entries checked.
     */
    private String[] selectedSsids;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_general, container, false);
        // The activity is kept as the context for the settings reads and writes here and for the
        // dialogs built later inside the listeners.
        context = getActivity();

        TextView localIP = (TextView) rootView.findViewById(R.id.tvLocalIP);
        TextView homeWifi = (TextView) rootView.findViewById(R.id.tvHomeWifi);
        CheckBox autoStartup = (CheckBox) rootView.findViewById(R.id.cbAutoStartup);

        // A null or empty address shows dashes instead of blank text.
        if (SmartHomeUtils.getLocalIp() == null || SmartHomeUtils.getLocalIp().isEmpty())
            localIP.setText("------");
        else
            localIP.setText(SmartHomeUtils.getLocalIp());

        if(AppSettings.getHomeWifiSsid(context) == null || AppSettings.getHomeWifiSsid(context).isEmpty()) {
            homeWifi.setText("------");
            selectedSsids = null;
        } else {
            String ssids = AppSettings.getHomeWifiSsid(context);
            // The stored form separates SSIDs with ';', so "Home;Office" is shown as "Home
            // Office" and split into two entries.
            String display = ssids.replace(";", "  ");
            homeWifi.setText(display);
            selectedSsids = ssids.split(";");
        }

        autoStartup.setChecked(AppSettings.isStartAppOnBoot(context));
        // The checkbox is hidden unless isStartAppOnBootFull is true, but its checked state is
        // still taken from isStartAppOnBoot.
        autoStartup.setVisibility(AppSettings.isStartAppOnBootFull(context) ? View.VISIBLE : View.GONE);

        localIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String infoText = SmartHomeUtils.getStatusText();
                LOG.debug("net info:" + infoText);
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle("Network info");
                dialog.setMessage(infoText);
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
                dialog.show();
            }
        });
        autoStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written immediately; there is no separate save step for this
                // option.
                AppSettings.setStartAppOnBoot(context, isChecked, true);
            }
        });
        homeWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts empty so the contains checks below work when nothing is stored; otherwise
                // it becomes a fixed-size list view over selectedSsids.
                List<String> selectedSsidArr = new ArrayList<>();
                if(selectedSsids != null)
                    selectedSsidArr = Arrays.asList(selectedSsids);

                // The current selection is passed in for sorting; an entry is pre-checked only
                // when it exactly equals a stored SSID.
                final String[] items = SmartHomeUtils.getSortedWifiSsids(context, selectedSsidArr);
                final boolean[] checkedItems = new boolean[items.length];
                for(int i=0; i < items.length; i++) {
                    if(selectedSsidArr.contains(items[i]))
                        checkedItems[i] = true;
                    else
                        checkedItems[i] = false;
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // checkedItems holds the dialog's live check state, and the positive
                        // button reads it when building the new list.
                        checkedItems[which] = isChecked;
                    }
                });
                // Cancel writes nothing: checkedItems is local to this click, so the stored list
                // and selectedSsids stay as they were.
                builder.setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setPositiveButton(R.string.actSave, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Builds the stored form with a ';' after each checked SSID; for example,
                        // checking "A" and "C" gives "A;C;", and checking nothing gives an empty
                        // string.
                        String newSelected = "";
                        for(int i=0; i < checkedItems.length; i++) {
                            if(checkedItems[i]) newSelected += items[i] + ";";
                        }

                        LOG.debug("selectedSSIDs: " + newSelected);
                        AppSettings.setHomeWifiSsid(context, newSelected);

                        String display = newSelected.replace(";", "  ");
                        homeWifi.setText(display);

                        // String.split drops trailing empty strings, so "A;C;" yields {"A", "C"}
                        // for the next time the picker opens.
                        selectedSsids = newSelected.split(";");

                        // Called only after the new list has been stored and shown.
                        SmartHomeUtils.onNetworkChanged(context);
                    }
                });
                builder.show();
            }
        });

        return rootView;
    }
}
