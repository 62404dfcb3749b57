// Stand-in for the obfuscated chart library's Entry (com.a.a.a.e.h): a value at an x index.
package com.a.a.a.e;

public class h {
	public final float value;
	public final int xIndex;

	public h(float value, int xIndex) {
		this.value = value;
		this.xIndex = xIndex;
	}
}
