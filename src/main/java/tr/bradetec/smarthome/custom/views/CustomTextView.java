/*
 * Applies the agora_medium.ttf font from the app assets to the text, whichever of the three
 * standard view constructors builds it. In the layout editor's edit mode the asset is not loaded,
 * and the default typeface stays.
 */
package tr.bradetec.smarthome.custom.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		initFont();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFont();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFont();
	}
	
	private void initFont() {
		if (!isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "agora_medium.ttf"));
		}
	}

}
