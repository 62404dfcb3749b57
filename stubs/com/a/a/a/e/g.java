// Stand-in for the obfuscated chart library's DataSet base (com.a.a.a.e.g).
package com.a.a.a.e;

public class g {
	boolean visible = true;
	boolean drawValues = true;

	/** setDrawValues */
	public void b(boolean drawValues) {
		this.drawValues = drawValues;
	}

	/** isVisible */
	public boolean q() {
		return visible;
	}
}
