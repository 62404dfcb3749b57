/*
 * Shows a list of device configurations as plain one-line text rows. Each row is labelled with the
 * device's data point and identified by the device id.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.ComponentConfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

	private Context context = null;
	private List<ComponentConfig> items;

	public DeviceAdapter(Context context, List<ComponentConfig> items) {
		this.context = context;
		this.items = items;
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
		ComponentConfig device = items.get(position);
		// The device's id becomes the row id, which AdapterView passes to item-click callbacks.
		return device.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ComponentConfig device = items.get(position);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(android.R.layout.simple_list_item_1,
				null);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(device.getDataPoint());

		// The root of the platform's simple_list_item_1 layout is the text1 TextView itself, so
		// returning tv returns the whole inflated row.
		return tv;
	}
}
