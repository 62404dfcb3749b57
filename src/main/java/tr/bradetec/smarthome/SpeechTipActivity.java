/*
 * Shows a dimmed tip screen for speech input with a finger image that slides down and back. It
 * offers a help dialog and a checkbox whose state is saved to shared preferences. The animation
 * starts from onWindowFocusChanged rather than onCreate because it needs the image's measured
 * height.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

public class SpeechTipActivity extends Activity {

	/**
	 * Moves the image down by half its height, so an 80px image travels 40px. Each pass lasts 1500
	 * ms, and a repeat count of 3 gives four passes. Before layout the height is 0 and the image
	 * would not move.
	 */
	private void animateFingerHint() {
		ImageView img = (ImageView) findViewById(R.id.imgFingerDown);
		Animation animation = new TranslateAnimation(0, 0, 0, img.getHeight()
				/ 2);
		animation.setDuration(1500);
		animation.setRepeatCount(3);
		img.startAnimation(animation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech_tip);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnInfo = (Button) findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(SpeechTipActivity.this);
				dialog.setContentView(R.layout.speech_help);
				dialog.setTitle(R.string.helpSpeechOrder);

				dialog.setCancelable(true);

				Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});
		CheckBox checkDontShowAgain = (CheckBox) findViewById(R.id.cbDontShowAgain);
		checkDontShowAgain
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Saves to the "tr.bradetec.smarthome.general" file under
						// "speech_tip_dont_show". Code that decides whether to show this tip must
						// read that same file and key. commit writes synchronously.
						SharedPreferences settings = getSharedPreferences(
								"tr.bradetec.smarthome.general",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("speech_tip_dont_show", isChecked);
						editor.commit();
					}
				});

		// Dims whatever is behind this window to half brightness.
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus also returns after the help dialog closes, which replays the animation.
		if (hasFocus) {
			animateFingerHint();
		}
	}

}
