/*
 * Shows one scenario's name and its devices, read from the database by the scenario id in the
 * fragment arguments. The scenario is loaded once and kept in a field.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import knx.model.DeviceSlot;
import knx.model.SceneItem;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.adapter.ScenarioDeviceAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;

public class ScenarioDevicesFragment extends Fragment {
    SceneItem scenario;

    public static Bundle newArguments(int scenarioID) {
        Bundle theArgs = new Bundle();
        theArgs.putString("screen_id", "SCREEN_SCENARIO_DEVICES");
        theArgs.putInt("scenarioID", scenarioID);
        return theArgs;
    }

    /**
     * No arguments are set here. The caller must supply newArguments(id) before onCreateView,
     * which reads getArguments().
     */
    public static ScenarioDevicesFragment newInstance() {
        ScenarioDevicesFragment theFragment = new ScenarioDevicesFragment();
        return theFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (scenario == null) {
            DatabaseManager dm = new DatabaseManager(getActivity());
            // A missing id reads as 0. If no scenario is found, no view is returned.
            scenario = dm.getScenario(getArguments().getInt("scenarioID", 0));
            if (scenario == null) {
                return null;
            }
        }

        View v = inflater.inflate(R.layout.scenario_devices, container, false);
        TextView tvScenarioName = (TextView) v.findViewById(R.id.tvScenarioName);
        ListView deviceList = (ListView) v.findViewById(R.id.lvSceDevices);

        tvScenarioName.setText(scenario.getName());
        DatabaseManager dbm = new DatabaseManager(getActivity());
        // Devices are fetched by the loaded scenario's own id and handed to ScenarioDeviceAdapter.
        List<DeviceSlot> items = dbm.getScenarioDevicesByScenario(scenario.getId());
        ScenarioDeviceAdapter adapter = new ScenarioDeviceAdapter(items, getActivity());
        deviceList.setAdapter(adapter);

        return v;
    }
}
