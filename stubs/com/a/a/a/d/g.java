// Stand-in for the obfuscated chart library's YAxis (com.a.a.a.d.g); settings are not drawn.
package com.a.a.a.d;

public class g {
	/** setEnabled */
	public void a(boolean enabled) {
	}

	/** setAxisMaxValue */
	public void a(float max) {
	}

	public void b(boolean value) {
	}

	public void b(float value) {
	}

	public void c(float value) {
	}
}
