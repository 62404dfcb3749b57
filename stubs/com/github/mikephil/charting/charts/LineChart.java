// Stand-in for MPAndroidChart's LineChart (the line-chart library, not served by Maven Central): holds the data and
// axes, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {
	private LineData data;
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();

	public LineChart(Context context) {
		super(context);
	}

	/**
	 * The description is dropped in this stub, whereas MPAndroidChart keeps it and draws it on the
	 * chart.
	 */
	public void setDescription(String description) {
	}

	public void setData(LineData data) {
		this.data = data;
	}

	public LineData getData() {
		return data;
	}

	public LineData getLineData() {
		return data;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void notifyDataSetChanged() {
	}
}
