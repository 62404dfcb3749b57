// Stand-in for MPAndroidChart's LineDataSet.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet {
	private final List<Entry> entries;

	/**
	 * The label is dropped here, whereas MPAndroidChart keeps it.
	 */
	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
	}

	/** Colours are not drawn. */
	public void setColor(int color) {
	}

	public void addEntry(Entry entry) {
		entries.add(entry);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
