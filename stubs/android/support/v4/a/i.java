// Stand-in for the support library FragmentManager (obfuscated android.support.v4.a.i): wraps the framework one.
package android.support.v4.a;

import android.app.FragmentManager;

public class i {
	public final FragmentManager fm;

	public i(FragmentManager fm) {
		this.fm = fm;
	}
}
