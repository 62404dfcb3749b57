/*
 * Shows channel entries as plain one-line text rows, each labelled with the channel's label and
 * identified by the channel number.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.ChannelInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NamedItemAdapter extends BaseAdapter {

	private Context context;
	private List<ChannelInfo> items;

	public NamedItemAdapter(Context context, List<ChannelInfo> items) {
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
		ChannelInfo item = items.get(position);
		// The channel number becomes the row id, which AdapterView passes to item-click callbacks.
		return item.getNumber();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelInfo item = items.get(position);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(android.R.layout.simple_list_item_1,
				null);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(item.getLabel());

		// The root of simple_list_item_1 is the text1 TextView, so tv is the whole inflated row.
		return tv;
	}
}
