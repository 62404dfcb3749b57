// Stand-in for the Vitamio library entry point (io.vov.vitamio.Vitamio); nothing native to load.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	public static boolean isInitialized(Context context) {
		return true;
	}
}
