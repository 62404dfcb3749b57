// Stand-in for the obfuscated chart library's XAxis (com.a.a.a.d.f); settings are not drawn.
package com.a.a.a.d;

public class f {
	/** XAxisPosition */
	public enum a_2 {
		BOTTOM
	}

	public void a(a_2 position) {
	}

	public void b(boolean value) {
	}

	public void a(int value) {
	}
}
