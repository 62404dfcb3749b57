package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import knx.model.ComponentConfig;
import knx.model.GatewayInfo;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.ReadItem;

/**
 * Base view for a device tile. The async setters post to a main-looper handler, so subclasses may
 * call them from any thread.
 */
public abstract class DeviceView extends LinearLayout {
	private static final PrefixedLogger LOG = new PrefixedLogger("ViewBaseDevices");
	protected ComponentConfig deviceInfo;
	protected GatewayInfo knxLinkInfo;
	protected Handler handler;

	public DeviceView(final Context context) {
		super(context);
		// Bound to the main looper whatever thread builds the view, so posted UI changes always
		// run on the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Empty default; subclasses override it when they have something to redraw.
	 */
	public void refresh() {

	}

	public abstract void updateValue(String value, String groupAddress, boolean isHex);

	public abstract String getValueForScenario();

	/**
	 * THERMOSTAT, MULTIMETER and PRESENCE always get WRAP_CONTENT. Others get half the width unless
	 * that is under 150: a width of 720 gives 360, while 280 gives 140, which becomes WRAP_CONTENT.
	 */
	public int getHeightForWidth(int width) {
		int height = LayoutParams.WRAP_CONTENT;
		if (deviceInfo != null) {
			String deviceType = deviceInfo.getName();
			if (deviceType != null) {
				if (deviceType.equals("THERMOSTAT") || deviceType.equals("MULTIMETER") || deviceType.equals("PRESENCE")) {
					return height;
				}
			}
		}
		height = (width / 2);
		height = height < 150 ? LayoutParams.WRAP_CONTENT : height;
		return height;
	}

	public boolean hasScenarioValue() {
		// getValueForScenario is called twice here, so it must return the same result on both
		// calls.
		return getValueForScenario() != null && !getValueForScenario().isEmpty();
	}

	public boolean hasValidControl() {
		if (deviceInfo != null) {
			String deviceType = deviceInfo.getName();
			if (deviceType != null) {
				// Only ON_OFF, DIMMER and BLIND can pass; any other type, a null name or null
				// deviceInfo gives false. A control counts only when its group address is
				// non-empty.
				if ((deviceType.equals("ON_OFF"))) {
					String onOffGa = deviceInfo.getDefaultValue("ONOFF");
					return !(onOffGa == null || onOffGa.isEmpty());
				} else if ((deviceType.equals("DIMMER"))) {
					String dimGa = deviceInfo.getDefaultValue("DIM");
					return !(dimGa == null || dimGa.isEmpty());
				} else if ((deviceType.equals("BLIND"))) {
					// BLIND is checked against the DIM address, the same key used for DIMMER.
					String blindGa = deviceInfo.getDefaultValue("DIM");
					return !(blindGa == null || blindGa.isEmpty());
				}
			}
		}
		return false;
	}

	public boolean isDimmable() {
		if (deviceInfo != null) {
			String deviceType = deviceInfo.getName();
			if (deviceType != null) {
				// These four types are always dimmable; BLIND only when it has a non-empty DIM
				// address.
				if ((deviceType.equals("DIMMER")) || (deviceType.equals("THERMOSTAT")) || (deviceType.equals("MULTIMETER")) || (deviceType.equals("PRESENCE"))) {
					return true;
				}
				else if ((deviceType.equals("BLIND"))) {
					String blindGa = deviceInfo.getDefaultValue("DIM");
					return !(blindGa == null || blindGa.isEmpty());
				}
			}
		}
		return false;
	}

	public void setSingleLineName() {
		// Relies on the subclass layout holding a view with this id; otherwise name is null and
		// the next call throws.
		TextView name = (TextView) findViewById(R.id.tvDeviceName);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////// GETTERS & SETTERS /////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	public ComponentConfig getDeviceInfo() {
		return deviceInfo;
	}

	public TextView getDeviceNameTextView() {
		return (TextView) findViewById(R.id.tvDeviceName);
	}

	public GatewayInfo getKnxLinkInfo() {
		return knxLinkInfo;
	}

	public abstract List<ReadItem> getKnxReadItems();

	/**
	 * Called on each refresh tick with the milliseconds it stands for. Empty default; subclasses that
	 * time something override it.
	 */
	public void onTimerTick(int elapsedMs) {

	}

	public String getValueForAlarm() {
		// By default the alarm value is the same as the scenario value.
		return getValueForScenario();
	}

	// //////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////// SETTERS /////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	public void setKnxLinkInfo(GatewayInfo p_KnxLinkInfo) {
		knxLinkInfo = p_KnxLinkInfo;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////// ASYNC SETTERS ///////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * Change visibility of component.
	 * 
	 * @param component
	 *            Component which visibility changed
	 * @param visibility
	 *            Visibility value such as {@link View#VISIBLE} or {@link View#GONE}
	 */
	protected void setViewVisibility(final View component, final int visibility) {
		// The change is applied later on the main thread, not at return. Posts run in the order
		// they were made.
		handler.post(new Runnable() {
			@Override
			public void run() {
				component.setVisibility(visibility);
			}
		});
	}

	/**
	 * Change enabled state of component.
	 * 
	 * @param component
	 *            Component which enable/disable
	 * @param enabled
	 *            true if view is enabled, false otherwise
	 */
	protected void setViewEnabled(final View component, final boolean enabled) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				component.setEnabled(enabled);
			}
		});
	}

	/**
	 * Change image of image view object.
	 * 
	 * @param imageView
	 *            Image object
	 * @param resId
	 *            Resource id for image
	 */
	protected void setImageResourceAsync(final ImageView imageView, final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageResource(resId);
				imageView.invalidate();
			}
		});
	}

	/**
	 * Change progress of target progress bar.
	 * 
	 * @param progressBar
	 *            Progress bar object
	 * @param progress
	 *            New progress
	 */
	protected void setProgressAsync(final ProgressBar progressBar, final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});
	}

	/**
	 * Change text of target text view.
	 * 
	 * @param textView
	 *            Text view object
	 * @param textValue
	 *            New text
	 */
	protected void setTextAsync(final TextView textView, final String textValue) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				textView.setText(textValue);
			}
		});
	}
	
	/**
	 * Change text and color of target text view.
	 * 
	 * @param textView
	 *            Text view object
	 * @param textValue
	 *            New text
	 * @param color
	 *            Color
	 */
	protected void setTextAndColorAsync(final TextView textView, final String textValue, final int color) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				textView.setText(textValue);
				textView.setTextColor(color);
			}
		});
	}

	/**
	 * Change checked state of button type.
	 * 
	 * @param toggleButton
	 *            Button object
	 * @param checked
	 *            true for checked, false for not.
	 */
	protected void setToggleCheckedAsync(final ToggleButton toggleButton, final boolean checked) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				toggleButton.setChecked(checked);
			}
		});
	}

	/**
	 * Change background resource of target view.
	 * 
	 * @param view
	 *            View object for target
	 * @param resId
	 *            Background image resource id
	 */
	protected void setBackgroundResourceAsync(final View view, final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.setBackgroundResource(resId);
			}
		});
	}

	/**
	 * Change selected state of target view.
	 * 
	 * @param component
	 *            Target view
	 * @param selected
	 *            Checked state
	 */
	protected void setViewSelectedAsync(final View component, final boolean selected) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				component.setSelected(selected);
			}
		});
	}
}
