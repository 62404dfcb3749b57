/*
 * Lists scenario devices from the list the caller passes in, showing each as its data point with
 * the label in brackets and a delete button. Deleting removes the device's database row by its row
 * number, then removes it from that same list object and refreshes the view.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.DeviceSlot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.database.DatabaseManager;

public class ScenarioDeviceAdapter extends BaseAdapter implements ListAdapter {

	private List<DeviceSlot> items;
	private Context context;

	public ScenarioDeviceAdapter(List<DeviceSlot> items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the device's database row number, the same value the delete button uses.
		return items.get(position).getRow();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated only when none is given, and the text and click
		// listener are set again on every bind.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.scenario_devices_list_item, null);
		}

		final DeviceSlot item = items.get(position);

		TextView tvDeviceName = (TextView) convertView.findViewById(R.id.tvDeviceName);
		tvDeviceName.setText(item.getConfig().getDataPoint() + " (" + item.getLabel() + ")");

		ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DeviceSlot item = items.get(position);

				new DatabaseManager(context).deleteScenarioDevice(item.getRow());
				// Removing shifts later items down by one; notifyDataSetChanged makes the list
				// rebind, so each row's listener captures its new position.
				items.remove(position);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

}
