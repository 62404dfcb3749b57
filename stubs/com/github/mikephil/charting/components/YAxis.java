// Stand-in for MPAndroidChart's YAxis; settings are not drawn.
package com.github.mikephil.charting.components;

public class YAxis {
	public void setEnabled(boolean enabled) {
	}

	public void setAxisMaxValue(float max) {
	}

	public void setStartAtZero(boolean startAtZero) {
	}

	public void setSpaceTop(float percent) {
	}

	public void setSpaceBottom(float percent) {
	}
}
