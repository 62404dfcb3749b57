/*
 * Lists alarm settings as rows, each showing the group address, its name and value, an on/off
 * switch, and either door-bell details or the vibration, notification, continuous-alarm and
 * scenario labels. getView builds a fresh row on each call and does its own database reads for the
 * linked device's data point and the scenario to trigger. Toggling a row's switch writes priority
 * 1 or 0 into that row's DeviceSettings and saves it at once, so the adapter changes the caller's
 * objects in place.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.ComponentConfig;
import knx.model.DeviceSettings;
import knx.model.SceneItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.AlarmSaveDialog;

public class AlarmAdapter extends BaseAdapter {
	private static String tag = "AlarmAdapter";
	private static final PrefixedLogger logger = new PrefixedLogger(tag);

	private Context context;
	/**
	 * The caller's list, held by reference. getCount, getItem and getView all index into it, and
	 * the switch listener changes its elements in place.
	 */
	private List<DeviceSettings> alarms;

	public AlarmAdapter(Context context, List<DeviceSettings> alarms) {
		this.context = context;
		this.alarms = alarms;
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	@Override
	public Object getItem(int position) {
		return alarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The alarm's channel serves as the row id, and the same value is put on the description
		// area's tag further down.
		return alarms.get(position).getChannel();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call rather than reusing convertView, so each row starts
		// from the layout's defaults.
		View rowView = inflater.inflate(R.layout.alarm_list_item, null);

		TextView tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
		TextView tvDeviceName = (TextView) rowView.findViewById(R.id.tvDeviceName);
		TextView tvGroupAddAndVal = (TextView) rowView.findViewById(R.id.tvGroupAddAndVal);
		TextView tvVibrate = (TextView) rowView.findViewById(R.id.tvVibrate);
		TextView tvNotify = (TextView) rowView.findViewById(R.id.tvNotify);
		TextView tvContinuousAlarm = (TextView) rowView.findViewById(R.id.tvContinuousAlarm);
		TextView tvScenarioName = (TextView) rowView.findViewById(R.id.tvScenarioName);
		TextView tvDoorBell = (TextView) rowView.findViewById(R.id.tvDoorBell);

		Switch swtEnabled = (Switch) rowView.findViewById(R.id.swtEnabled);

		final DeviceSettings settings = alarms.get(position);

		// Only a positive parsed id leads to a database lookup. Zero or a negative result leaves
		// device null, which hides the device name.
		int device_id = AlarmSaveDialog.parseDeviceId(settings);

		ComponentConfig device = null;

		if (device_id > 0) {
			DatabaseManager dbManager = new DatabaseManager(context);
			device = dbManager.getDevice(device_id);
		}

		if (device != null) {
			tvDeviceName.setText(device.getDataPoint());
		} else {
			tvDeviceName.setVisibility(View.GONE);
		}

		// Priority 1 means enabled. Any other value, such as the 0 the switch writes, shows the
		// switch off.
		boolean isActive = settings.getPriority() == 1;

		swtEnabled.setChecked(isActive);

		tvDescription.setText(settings.getGroupAddress());
		tvGroupAddAndVal.setText(settings.getGaName() + " - " + settings.getGaValue());

		if (settings.isVibration()) {
			tvVibrate.setText(R.string.vibrationOn);
		} else {
			tvVibrate.setText(R.string.vibrationOff);
		}

		if (settings.isNotification()) {
			tvNotify.setText(R.string.notificationOn);
		} else {
			tvNotify.setText(R.string.notificationOff);
		}

		if (settings.isCancelAlarm()) {
			tvContinuousAlarm.setText(R.string.continuousAlarmOn);
		} else {
			tvContinuousAlarm.setText(R.string.continuousAlarmOff);
		}

		// A scene id of zero or below means no scenario is linked. When an id is set but no
		// scenario is found, the label keeps the layout's own text.
		if (settings.getSceneId() <= 0) {
			tvScenarioName.setText(R.string.triggeringScenarioOff);
		} else {
			SceneItem scenario;
			// Each lookup and the save in the listener open their own DatabaseManager on the
			// adapter's context.
			DatabaseManager dbManager = new DatabaseManager(context);
			scenario = dbManager.getScenario(settings.getSceneId());
			if (scenario != null) {
				String scenarioToTrigger = context.getString(R.string.scenarioToTrigger);
				scenarioToTrigger = scenarioToTrigger + ":";
				// Example: a localized prefix "Scenario" and a scene named Night give
				// "Scenario:Night", with no space after the colon.
				tvScenarioName.setText(scenarioToTrigger + scenario.getName());
			}
		}

		// Door alarms show only the door-bell label. All four option labels are hidden for door
		// alarms and shown for every other alarm.
		boolean isDoor = settings.isDoor();

		tvDoorBell.setVisibility(isDoor ? View.VISIBLE : View.GONE);

		tvVibrate.setVisibility((isDoor) ? View.GONE : View.VISIBLE);
		tvNotify.setVisibility((isDoor) ? View.GONE : View.VISIBLE);
		tvContinuousAlarm.setVisibility((isDoor) ? View.GONE : View.VISIBLE);
		tvScenarioName.setVisibility((isDoor) ? View.GONE : View.VISIBLE);

		// The listener is attached after setChecked, so setting the initial state above does not
		// trigger a save.
		swtEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int priority = (isChecked) ? 1 : 0;
				settings.setPriority(priority);

				// Every toggle saves the whole settings object, not only the changed priority.
				DatabaseManager dbManager = new DatabaseManager(context);
				dbManager.saveAlarm(settings);
			}
		});

		LinearLayout llDesc = (LinearLayout) rowView.findViewById(R.id.llDesc);
		// Stores the alarm's channel on the long-clickable description area, matching what
		// getItemId returns for this row.
		llDesc.setTag(settings.getChannel());
		llDesc.setLongClickable(true);

		return rowView;
	}
}
