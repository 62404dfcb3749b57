/*
 * Lets the user store one device's current setting into one or more scenarios. The dialog shows
 * the device through DeviceItemFactory, a multiple-choice list of every scenario from
 * DatabaseManager, and a text field for creating a new scenario on the spot. On save, each checked
 * scenario is checked for existing records of this device: with none a new record is written, with
 * one the user is asked before its value is overwritten, and with more than one a warning is shown
 * and nothing is written. onCreateDialog reads the arguments that newInstance stores, so the
 * dialog should be created through newInstance.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import knx.model.ComponentConfig;
import knx.model.DeviceSlot;
import knx.model.SceneItem;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.database.DatabaseManager;

/**
 * Senaryo altında yer alacak cihazların task detay ekranı.
 */
public class ScenarioDeviceDialog extends DialogFragment {

	/**
	 * Stores the device id and the starting value in the arguments bundle so they survive fragment
	 * recreation; onCreateDialog reads them back under the same keys.
	 */
	public static ScenarioDeviceDialog newInstance(int deviceID, String val) {
		ScenarioDeviceDialog f = new ScenarioDeviceDialog();
        Bundle args = new Bundle();
		args.putInt("deviceID", deviceID);
		args.putString("valueParam", val);

        f.setArguments(args);
		return f;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment, so arguments
	 * go through newInstance instead.
	 */
	public ScenarioDeviceDialog() {}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout._dialog_scenario, null);
		builder.setView(dialogView);

		ListView listView = (ListView)dialogView.findViewById(R.id.lvScenarios);
		final EditText edtText = (EditText) dialogView.findViewById(R.id.edtTxtScenario);
		Button btnAdd = (Button) dialogView.findViewById(R.id.btnAddScenario);
		Button btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);
		final Button btnSave = (Button)dialogView.findViewById(R.id.btnSave);
		LinearLayout llDevice = (LinearLayout) dialogView.findViewById(R.id.llDeviceView);

		final DatabaseManager dbManager = new DatabaseManager(getActivity());

		int deviceID = getArguments().getInt("deviceID");
		ComponentConfig deviceItem = dbManager.getDevice(deviceID);
		String valueParam = getArguments().getString("valueParam");

		final List<SceneItem> scenarioList = dbManager.getAllScenarios();
		// The adapter wraps scenarioList itself, so the add handler refreshes the rows by clearing
		// and refilling this same list instance and then notifying the adapter.
		final ArrayAdapter<SceneItem> adapter = new ArrayAdapter<SceneItem>(getActivity(), android.R.layout.simple_list_item_multiple_choice, scenarioList);

		listView.setAdapter(adapter);

		// The value that gets saved comes from this view's getValueForScenario when Save is
		// pressed.
		final DeviceView deviceView = DeviceItemFactory.createItem(getActivity(), deviceItem, true, valueParam);
		llDevice.addView(deviceView);

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String scenarioName = edtText.getText().toString();
				if (scenarioName == null || scenarioName.isEmpty()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.hintEnterScenarioName), Toast.LENGTH_SHORT).show();
				}
				else {
					SceneItem sceneObj = new SceneItem();
					sceneObj.setOrder(0);
					sceneObj.setName(edtText.getText().toString());
					// New scenarios are always saved with order 0.
					dbManager.saveScenario(sceneObj);
					// The list is reloaded from the database rather than appending sceneObj, so
					// the new row carries whatever id the database assigned.
					scenarioList.clear();
					scenarioList.addAll(dbManager.getAllScenarios());
					adapter.notifyDataSetChanged();
					edtText.setText("");
				}
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is read once, before the loop, so every checked scenario receives the
				// same value.
				final String valueStr = deviceView.getValueForScenario();
				// The array maps list positions to checked states and can hold false entries,
				// which is why each entry's value is tested before its key is used.
				SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
				for (int i = 0; i < sparseBooleanArray.size(); i++) {
					// i senaryoId degil seçilen inedx demek!
					if (sparseBooleanArray.valueAt(i)) {
						int arrIndex = sparseBooleanArray.keyAt(i);
						final SceneItem currentScene = (SceneItem) listView.getItemAtPosition(arrIndex);
						final List<DeviceSlot> scenarioDeviceList = dbManager.getScenarioDevices(deviceItem.getId(), currentScene.getId());
						// More than one record for the same device and scenario is treated as
						// ambiguous, so nothing is written for that scenario.
						if (scenarioDeviceList.size() > 1) {
							Toast.makeText(getActivity(), getResources().getString(R.string.msgScenarioDeviceMultipleRecord), Toast.LENGTH_LONG).show();
						}
						else if (scenarioDeviceList.size() == 1) {
							// The overwrite happens only on a positive answer. The loop and
							// dismiss() do not wait for that answer; the listener keeps its own
							// references to the record and to valueStr.
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
										case DialogInterface.BUTTON_POSITIVE:
											DeviceSlot scenarioDevice = scenarioDeviceList.get(0);
											scenarioDevice.setLabel(valueStr);
											dbManager.saveScenarioDevice(scenarioDevice);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											break;
									}
								}
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.editScenario);
							builder.setMessage(currentScene.getName() + " " + getResources().getString(R.string.msgScenarioDeviceOverrideRecord)).setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener)
									.setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener).show();
						}
						else {
							// no record yet for this device in the scenario, create one
							DeviceSlot scenarioDevice = new DeviceSlot();
							// Count carries deviceItem.getId(), which buildActions later passes
							// to getDevice. Column carries the scenario id.
							scenarioDevice.setCount(deviceItem.getId());
							scenarioDevice.setColumn(currentScene.getId());
							scenarioDevice.setLabel(valueStr);
							scenarioDevice.setKind(1);
							dbManager.saveScenarioDevice(scenarioDevice);
						}
					}
				}

				// Runs after every checked scenario has been handled, and also when none were
				// checked.
				dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final AlertDialog dialog = builder.create();
		// Removes the title area; the feature must be requested on the window before the dialog
		// content is shown.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
}
