// Stand-in for MPAndroidChart's XAxis; settings are not drawn.
package com.github.mikephil.charting.components;

public class XAxis {
	public enum XAxisPosition {
		BOTTOM
	}

	public void setPosition(XAxisPosition position) {
	}

	public void setAvoidFirstLastClipping(boolean enabled) {
	}

	public void setSpaceBetweenLabels(int characters) {
	}
}
