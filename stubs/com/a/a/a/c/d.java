// Stand-in for the obfuscated chart library's LineChart (com.a.a.a.c.d): holds the data and axes, draws nothing.
package com.a.a.a.c;

import android.content.Context;
import android.view.View;

import com.a.a.a.d.f;
import com.a.a.a.d.g;
import com.a.a.a.e.i;

public class d extends View {
	private i data;
	private final f xAxis = new f();
	private final g axisLeft = new g();
	private final g axisRight = new g();

	public d(Context context) {
		super(context);
	}

	public void setDescription(String description) {
	}

	public void setData(i data) {
		this.data = data;
	}

	public i getData() {
		return data;
	}

	public i getLineData() {
		return data;
	}

	public f getXAxis() {
		return xAxis;
	}

	public g getAxisLeft() {
		return axisLeft;
	}

	public g getAxisRight() {
		return axisRight;
	}

	/** notifyDataSetChanged */
	public void i() {
	}
}
