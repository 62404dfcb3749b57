/*
 * Lets the user pick a remote-control device from the database and shows a TV remote layout for
 * it. Volume, channel and number-row controls are hidden when the device has no values for them.
 * Every button in the shown layout sends its tag as a command through InitReadWriteKnxTask to the
 * gateway linked to the selected device. If that gateway's settings contain "DEMO=1", nothing is
 * sent. Choosing a device in the spinner sets selectedDevice and miniserver, which the shared
 * click listener reads.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import knx.model.ComponentConfig;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.adapter.DeviceAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;

public class MultimediaFragment extends BaseFragment {
    private static final PrefixedLogger log = new PrefixedLogger("MultimediaFragment");
    private Context context;
    private List<ComponentConfig> devices = new ArrayList<>();
    private LinearLayout containerLayout;
    private ComponentConfig selectedDevice = null;
    private GatewayInfo miniserver = null;
    /**
     * Shared by every button in the remote. A button without a tag sends an empty command.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // miniserver is set by showView, so until a device is shown, clicks only log an error.
            if (miniserver == null) {
                log.error("no miniserver for multimedia control");
            } else {
                if (miniserver.getSettings() != null && miniserver.getSettings().contains("DEMO=1")) {
                    // demo mode: no command is sent
                } else {
                    String command = v.getTag() != null ? v.getTag().toString() : "";
                    ObjectBinding writeObject = new ObjectBinding(selectedDevice, false, command, "00");
                    writeObject.setOwner(miniserver);
                    InitReadWriteKnxTask task = new InitReadWriteKnxTask(context, null);
                    task.setWriteItems(Arrays.asList(writeObject));
                    task.execute();
                }
            }
        }
    };

    public static MultimediaFragment newInstance() {
        MultimediaFragment theFragment = new MultimediaFragment();
        Bundle theArgs = new Bundle();
        theFragment.setArguments(theArgs);
        return theFragment;
    }

    /**
     * Walks nested layouts at any depth, so buttons inside table rows are reached too.
     */
    private void bindButtons(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof Button || child instanceof ImageButton) {
                child.setOnClickListener(buttonListener);
            } else if (child instanceof ViewGroup) {
                bindButtons((ViewGroup) child);
            }
        }
    }

    public static Bundle newArguments() {
        // Pass the data to the argument bundle
        Bundle theArgs = new Bundle();
        theArgs.putString("screen_id", "MENU_MULTIMEDIA");
        return theArgs;

    }

    private void showView() {
        log.debug("showView");
        // The gateway is looked up again from the device's link id each time a device is chosen.
        miniserver = (new DatabaseManager(context)).getKnxLink(selectedDevice.getKnxLinkId());

        View view = LayoutInflater.from(context).inflate(R.layout.multimedia_tv, null);
        String value = selectedDevice.getFallbackValue("VUP");
        // The volume block is hidden only when both VUP and VDW are empty; with VUP empty and VDW
        // set, it stays. INVISIBLE keeps its space in the layout.
        if ((value == null || value.isEmpty())) {
            value = selectedDevice.getFallbackValue("VDW");
            if ((value == null || value.isEmpty())) {
                view.findViewById(R.id.rlVolume).setVisibility(View.INVISIBLE);
            }
        }
        value = selectedDevice.getFallbackValue("CUP");
        if ((value == null || value.isEmpty())) {
            value = selectedDevice.getFallbackValue("CDW");
            if ((value == null || value.isEmpty())) {
                view.findViewById(R.id.rlChannel).setVisibility(View.INVISIBLE);
            }
        }
        value = selectedDevice.getFallbackValue("NB0");
        // Number rows use GONE, so a hidden row takes no space.
        if ((value == null || value.isEmpty())) {
            view.findViewById(R.id.tblRowZero).setVisibility(View.GONE);
        }

        boolean hasRow123 = false;
        // The row is kept if any one of NB1 to NB3 has a value; the same rule holds for 4 to 6 and
        // 7 to 9.
        for (int i = 1; i <= 3; i++) {
            value = selectedDevice.getFallbackValue("NB" + i);
            if ((value != null && !value.isEmpty())) {
                hasRow123 = true;
                break;
            }
        }
        if (!hasRow123) {
            view.findViewById(R.id.tblRow123).setVisibility(View.GONE);
        }

        boolean hasRow456 = false;
        for (int i = 4; i <= 6; i++) {
            value = selectedDevice.getFallbackValue("NB" + i);
            if ((value != null && !value.isEmpty())) {
                hasRow456 = true;
                break;
            }
        }
        if (!hasRow456) {
            view.findViewById(R.id.tblRow456).setVisibility(View.GONE);
        }

        boolean hasRow789 = false;
        for (int i = 7; i <= 9; i++) {
            value = selectedDevice.getFallbackValue("NB" + i);
            if ((value != null && !value.isEmpty())) {
                hasRow789 = true;
                break;
            }
        }
        if (!hasRow789) {
            view.findViewById(R.id.tblRow789).setVisibility(View.GONE);
        }

        // The new view replaces the earlier remote in the container. bindButtons then walks the
        // whole container.
        containerLayout.removeAllViews();
        containerLayout.addView(view);

        bindButtons(containerLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is returned.
        if (container == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.fragment_multimedia, container, false);
        context = getActivity();
        containerLayout = (LinearLayout) v.findViewById(R.id.llContainer);
        setPageTitle(v);

        // Only devices of type "REMOTE_CONTROL" are listed.
        devices = (new DatabaseManager(context)).getDevicesByTypes(new String[]{"REMOTE_CONTROL"});
        if (devices != null && devices.size() > 0) {
            Spinner spinner = (Spinner) v.findViewById(R.id.cmbDevices);

            spinner.setAdapter(new DeviceAdapter(context, devices));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    selectedDevice = devices.get(pos);
                    showView();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Selecting the first device makes the spinner report it through onItemSelected, which
            // shows its remote.
            spinner.setSelection(0);
        } else {
            // no devices
            v = new TextView(getActivity());
            ((TextView) v).setText(R.string.msgNoDeviceOnThisCategory);
            v.setPadding(5, 15, 5, 5);
            ((TextView) v).setTextColor(getResources().getColor(R.color.warning));
        }
        return v;
    }
}
