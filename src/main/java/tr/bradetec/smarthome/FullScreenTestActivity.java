/*
 * Shows a translucent 1024 by 1024 pixel system-alert overlay inflated from
 * activity_full_screen_test and added through the application WindowManager instead of as the
 * activity's content view. Its close button removes the overlay and then finishes the activity.
 * The options-menu hooks return true without inflating any items.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

public class FullScreenTestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				1024, 1024,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		
		WindowManager manager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = getLayoutInflater(); 
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.activity_full_screen_test, null);
		// The same params are also applied to the activity's own window.
		getWindow().setAttributes(params);
		manager.addView(layout, params);
		Button closeButton = (Button) layout.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay belongs to the application's window manager, so finishing alone would leave it on screen.
				manager.removeView(layout);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items inflated leaves the menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// The settings item is reported as handled without any further action.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
