// Stand-in for MPAndroidChart's DataSet base.
package com.github.mikephil.charting.data;

/**
 * Only two flags are kept; with no setVisible, unlike MPAndroidChart, isVisible always returns
 * true.
 */
public class DataSet {
	boolean visible = true;
	boolean drawValues = true;

	public void setDrawValues(boolean drawValues) {
		this.drawValues = drawValues;
	}

	public boolean isVisible() {
		return visible;
	}
}
