/*
 * Lets the user pick which ON_OFF or DIMMER device an app widget controls. The current device is
 * preselected in the list when one is saved. A RESULT_CANCELED result carrying the widget id is
 * set first, so leaving without pressing OK cancels. OK requires a tapped device. It then saves
 * the device id under the widget id through WidgetProviderOnOff, redraws the widget and finishes
 * with RESULT_OK.
 */
package tr.bradetec.smarthome;

import knx.model.ComponentConfig;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tr.bradetec.smarthome.database.DatabaseManager;

public class WidgetOnOffConfigActivity extends Activity {

	private Context context;
	private List<ComponentConfig> devices;
	private PrefixedLogger log = new PrefixedLogger("WidgetOnOffConfigActivity");

	/**
	 * Stays 0 when the intent has no extras. It becomes INVALID_APPWIDGET_ID when the extras lack
	 * the id.
	 */
	private int appWidgetId = 0;
	Button okButton;
	ListView deviceListView;
	/**
	 * Stays null until a list item is tapped. The OK handler checks it before saveAndFinish uses
	 * it.
	 */
	private ComponentConfig selectedDevice = null;

	/**
	 * gets device list and fills the listview. highlights existing device, if
	 * set
	 */
	private void populateDeviceList() {
		// Devices are matched by getId(); the same value is saved as the widget's device id.
		int deviceID = WidgetProviderOnOff.getDeviceId(context, appWidgetId);

		DatabaseManager dm = new DatabaseManager(this);
		// The query's result order fixes list positions, which the click listener uses to index
		// back into devices.
		devices = dm.getDevicesByTypes(new String[] { "ON_OFF", "DIMMER" });

		List<String> deviceNames = new ArrayList<String>();
		int selection = -1;
		for (int i = 0; i < devices.size(); i++) {
			ComponentConfig device = devices.get(i);
			deviceNames.add(device.getDataPoint());
			if (device.getId() == deviceID)
				selection = i;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_single_choice, deviceNames);

		deviceListView.setAdapter(adapter);
		// setSelection only positions the list. It does not set selectedDevice, so OK still needs
		// a tap even when a device is already saved.
		if (selection != -1)
			deviceListView.setSelection(selection);

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes devices directly because deviceNames was filled in the same
				// order.
				WidgetOnOffConfigActivity.this.selectedDevice = devices.get(position);
			}
		});
	}

	/**
	 * saves the selected device for the widget and finishes activity
	 * 
	 * @param context
	 */
	private void saveAndFinish(Context context) {
		// The id is stored before the widget is redrawn with the device object.
		WidgetProviderOnOff.saveDeviceId(context, appWidgetId, selectedDevice.getId());
		WidgetProviderOnOff.updateWidget(context, selectedDevice, null, appWidgetId, null);

		// finish
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.putExtra("deviceID", selectedDevice.getId());
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_on_off_config);

		context = this;

		// Find the widget id from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

		}

		// The cancel result is set before any UI work, so backing out at any point reports
		// cancellation for this widget id.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_CANCELED, resultValue);

		deviceListView = (ListView) findViewById(R.id.lvDevices);

		okButton = (Button) findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedDevice == null) {
					Toast.makeText(context, R.string.chooseDevice,
							Toast.LENGTH_SHORT).show();
				} else {
					log.debug("deviceID is " + selectedDevice.getId());
					saveAndFinish(WidgetOnOffConfigActivity.this);
				}

			}
		});

		// This runs after deviceListView is found and appWidgetId is read, because it uses both.
		populateDeviceList();

	}
}
