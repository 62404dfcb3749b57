// Stand-in for MPAndroidChart's LineData: x labels and data sets.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
	private final List<String> xVals;
	private final List<LineDataSet> sets;

	public LineData(List<String> xVals, List<LineDataSet> sets) {
		this.xVals = xVals;
		this.sets = sets;
	}

	/**
	 * An index out of range throws here, unlike MPAndroidChart, which returns null.
	 */
	public LineDataSet getDataSetByIndex(int index) {
		return sets.get(index);
	}

	public List<String> getXVals() {
		return xVals;
	}

	public void addXValue(String xVal) {
		xVals.add(xVal);
	}

	public List<LineDataSet> getDataSets() {
		return sets;
	}
}
