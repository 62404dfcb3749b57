/*
 * Lists image entries by name and gives the row at selectedIndex the menuPressed background
 * colour. A null list is treated as empty.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.ImageEntry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tr.bradetec.smarthome.R;

public class SketchAdapter extends BaseAdapter {
	private Context context;
	private List<ImageEntry> sketches;
	/**
	 * The default of -1 matches no position, so no row is highlighted.
	 */
	private int selectedIndex = -1;

	public SketchAdapter(Context context, List<ImageEntry> sketches, int selectedIndex) {
		this.context = context;
		this.sketches = sketches;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so a list view does not ask for items or views from it.
		return sketches == null ? 0 : sketches.size();
	}

	@Override
	public Object getItem(int position) {
		return sketches == null ? null : sketches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return sketches == null ? 0l : sketches.get(position).id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (sketches == null)
			return null;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so the highlight background set for the selected
		// row never shows up on a reused row.
		convertView = inflater.inflate(R.layout.sketch_list_item, null);

		ImageEntry item = sketches.get(position);
		
		TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
		tvDescription.setText(item.name);
		
		if (position == selectedIndex) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.menuPressed));
		}

		return convertView;
	}

}
