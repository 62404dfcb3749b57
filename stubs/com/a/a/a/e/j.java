// Stand-in for the obfuscated chart library's LineDataSet (com.a.a.a.e.j).
package com.a.a.a.e;

import java.util.List;

public class j extends g {
	private final List<h> entries;

	public j(List<h> entries, String label) {
		this.entries = entries;
	}

	/** setColor; colours are not drawn */
	public void c(int color) {
	}

	/** addEntry */
	public void a(h entry) {
		entries.add(entry);
	}

	/** setVisible */
	public void a(boolean visible) {
		this.visible = visible;
	}
}
