/*
 * Logs each lifecycle step of an Activity and gives subclasses one hook, fullScreenMode, which
 * runs after creation, after every resume and whenever the window gains focus. A subclass can use
 * it to reapply its display mode each time the system may have reset it.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";
	private static final PrefixedLogger MYLOG = new PrefixedLogger(TAG);

	// Hook for subclasses; does nothing by default
	protected void fullScreenMode(){
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MYLOG.debug("onCreate() " + this.toString());
		super.onCreate(savedInstanceState);
		fullScreenMode();
	}

	@Override
	protected void onDestroy() {
		MYLOG.debug("onDestroy() " + this.toString());
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MYLOG.debug("onPause() " + this.toString());
		super.onPause();
	}

	@Override
	protected void onResume() {
		MYLOG.debug("onResume() " + this.toString());
		super.onResume();
		fullScreenMode();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MYLOG.debug("onWindowFocusChanged() " + this.toString());
		super.onWindowFocusChanged(hasFocus);
		// Runs only on gaining focus; losing focus leaves the display mode as it is.
		if (hasFocus) {
			fullScreenMode();
		}
	}

}
