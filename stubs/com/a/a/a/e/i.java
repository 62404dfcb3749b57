// Stand-in for the obfuscated chart library's LineData (com.a.a.a.e.i): x labels and data sets.
package com.a.a.a.e;

import java.util.List;

public class i {
	private final List<String> xVals;
	private final List<j> sets;

	public i(List<String> xVals, List<j> sets) {
		this.xVals = xVals;
		this.sets = sets;
	}

	/** getDataSetByIndex */
	public j a(int index) {
		return sets.get(index);
	}

	/** getXVals */
	public List<String> i() {
		return xVals;
	}

	/** addXValue */
	public void a(String xVal) {
		xVals.add(xVal);
	}

	/** getDataSets */
	public List<j> j() {
		return sets;
	}
}
