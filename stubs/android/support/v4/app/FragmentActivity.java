// Stand-in for the support library FragmentActivity: a framework Activity whose support manager wraps getFragmentManager().
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.a.i;

public class FragmentActivity extends Activity {
	public i getSupportFragmentManager() {
		return new i(getFragmentManager());
	}
}
