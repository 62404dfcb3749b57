/*
 * Shows one light either as on/off lamp buttons or as a dimmer with a seek bar, chosen by whether
 * the config name is "ON_OFF". In live use, clicks and drags write ONOFF or DIM values through
 * WriteKnxTask, and updateValue turns bus replies back into button visibility or slider position.
 * In preset mode the view only edits presetValue from 0 to 100 locally, shows it in the name text,
 * and returns it from getValueForScenario without writing anything. The loading indicator fades
 * out instead of hiding, so loadingShown tracks its state for onTimerTick, which raises a warning
 * after 10 s without a value.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import knx.model.ComponentConfig;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.WriteKnxTask;

public class LightingDeviceView extends DeviceView {
	
	private static PrefixedLogger log = new PrefixedLogger("ViewLighting");
	private Context context;
	
	private TextView nameView;
	private ImageButton lampOnButton;
	private ImageButton lampOffButton;
	private SeekBar dimmerBar;
	
	private boolean twoButtonMode = false;
	private boolean presetMode = false;
	private int presetValue = 0;
	/**
	 * Holds the command the next single-button click sends: true sends "on". updateValue sets it
	 * to the opposite of the reported state.
	 */
	private boolean lampOn = true;
	private boolean useThumb = false;
	/**
	 * setLoading(false) only fades the spinner's alpha and leaves it VISIBLE, so this flag, set on
	 * the handler thread, is the real loading state.
	 */
	private boolean loadingShown = true;
	
 	private int timeoutTicks = 0;
	
	public LightingDeviceView(Context context, ComponentConfig config, boolean useThumb){
		super(context);
		this.context = context;
		this.deviceInfo = config;
		this.useThumb = useThumb;
		init();
 	}
 	
 	public LightingDeviceView(Context context, ComponentConfig config, boolean isPresetMode, int presetValue){
		super(context);
		this.context = context;
		this.deviceInfo = config;
		this.presetMode = isPresetMode;
		this.presetValue = presetValue;
		init();
 	}
	
	private void setLoading(final boolean isLoading) {
		if (isLoading) setWarning(false);
		final View v = findViewById(R.id.pbLoading);
		if (v != null) {
			handler.post(new Runnable() {
				public void run() {
					loadingShown = isLoading;
					if (isLoading) v.setAlpha(1.0f);
					else v.animate().alpha(0.0f).setDuration(1000);		
 				}
			});
		}
	}
	
	private void setWarning(final boolean showWarning) {
		if (showWarning) setLoading(false);
		final View v = findViewById(R.id.imgWarning);
		if (v != null) {
			handler.post(new Runnable() {
				public void run() {
					if (showWarning) {
						v.setAlpha(0.0f);
						v.setVisibility(View.VISIBLE);
						v.animate().alpha(1.0f).setDuration(1500);
					}
					else v.setVisibility(View.GONE);
				}
			});
		}
	}
	
	private void init() {
		
		if (this.deviceInfo.getName().equals("ON_OFF")) {
			
			String onOffAddress = deviceInfo.getDefaultValue("ONOFF");
			// With no ONOFF address there is nothing to read the state from, so separate on and
			// off buttons are shown instead of one state-showing lamp. Preset mode always uses the
			// single-lamp layout.
			if ((onOffAddress == null || onOffAddress.isEmpty()) && !presetMode) {
				twoButtonMode = true;
				View.inflate(context, R.layout.device_light_on_off_two_buttons, this);
			}
			else {
				twoButtonMode = false;
				if (useThumb) View.inflate(context, R.layout.thumb_light_on_off, this);
				else View.inflate(context, R.layout.device_light_on_off, this);
			}
			
			nameView = (TextView) findViewById(R.id.tvDeviceName);
			lampOffButton = (ImageButton) findViewById(R.id.btnLampOff);
			lampOnButton = (ImageButton) findViewById(R.id.btnLampOn);

			if (presetMode) {
				setLoading(false);
				setOnOffValue(presetValue > 0);
				updateLevelText();
			}
			else nameView.setText(deviceInfo.getDataPoint());
 			
			
	 		OnClickListener clicked = new View.OnClickListener() {
				public void onClick(View v) {
					
					if (presetMode) {
						// The off lamp being visible means the preset currently shows off, so a
						// click switches it to 100. Otherwise it switches to 0.
						presetValue = lampOffButton.getVisibility() == View.VISIBLE ? 100 : 0;
						setOnOffValue(presetValue > 0);
						updateLevelText();
					}
					else {
						String onVal;
						if (twoButtonMode) onVal = v.getId() == R.id.btnLampOn ? "on" : "off";
						else {
							// The value is chosen from lampOn before the flip. Starting from true,
							// the first click sends "on" and the next sends "off".
							onVal = !lampOn ? "off" : "on";
							lampOn = !lampOn;
						}
	 					ObjectBinding b = new ObjectBinding(deviceInfo, false, "ONOFF", onVal);
						b.setOwner(LightingDeviceView.this.knxLinkInfo);
		 				new WriteKnxTask(b).execute();
					}
 				}
			};
				
			lampOnButton.setOnClickListener(clicked);
			lampOffButton.setOnClickListener(clicked);
		}
		else {
			View.inflate(context, R.layout._device_light_dimmer, this);
			nameView = (TextView) findViewById(R.id.tvDeviceName);
			lampOffButton = (ImageButton) findViewById(R.id.btnLampOff);
			lampOnButton = (ImageButton) findViewById(R.id.btnLampOn);
			dimmerBar = (SeekBar) findViewById(R.id.seekDimmer);
			final TextView percentView = (TextView) findViewById(R.id.txtPercent);
 			
			if (presetMode) {
				percentView.setVisibility(View.GONE);
				setLoading(false);
				setDimmerValue(presetValue);
				updateLevelText();
			}
			else nameView.setText(deviceInfo.getDataPoint());
 			
 			SeekBar.OnSeekBarChangeListener onChanged = new SeekBar.OnSeekBarChangeListener() {
 				
 				// These two fields throttle sending during a drag. last holds the value most
 				// recently sent, so the same level is never sent twice in a row. Both are reset
 				// when a new touch starts.
 				int tickCount = 0;
 				int last = -1;
 				
				public void onStopTrackingTouch(SeekBar seekBar) {
 					// On release the final position is sent unless the throttled sending already
 					// sent it.
 					if (!presetMode && last != seekBar.getProgress()) {
 						last = seekBar.getProgress();
 						
 						String onVal = "" + seekBar.getProgress();
	 					ObjectBinding b = new ObjectBinding(deviceInfo, false, "DIM", onVal);
						b.setOwner(LightingDeviceView.this.knxLinkInfo);
		 				new WriteKnxTask(b).execute();
						
 					}
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
 					tickCount = 0;
 					last = -1;
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (presetMode) {
						presetValue = seekBar.getProgress();
						updateLevelText();
					}
					else if (fromUser) {
						// send only every n-th change while dragging
						int updateDelay = SmartHomeUtils.isOnHomeNetwork() ? 5 : 10;
						
						percentView.setText(Integer.toString(progress));
						tickCount++;
 						if (tickCount % updateDelay == 0) {
 							tickCount = 0;
 							
 							if (last != progress) {
 								last = progress;
 								
 		 						String onVal = "" + progress;
 			 					ObjectBinding b = new ObjectBinding(deviceInfo, false, "DIM", onVal);
 								b.setOwner(LightingDeviceView.this.knxLinkInfo);
 				 				new WriteKnxTask(b).execute();
 								
 		 					}
  						}
 					}
				}
			};
			
			dimmerBar.setOnSeekBarChangeListener(onChanged);
			
			OnClickListener clicked = new View.OnClickListener() {
				public void onClick(View v) {
					if (presetMode) {
						presetValue = v.getId() ==  R.id.btnLampOff ? 0 : 100;
						setDimmerValue(presetValue);
						updateLevelText();					
						return;
					}
					
					String onOffFallback = deviceInfo.getFallbackValue("ONOFF");
					
					String onVal;
					String binding;
					
					// If an ONOFF fallback is configured, the dimmer's buttons switch through the
					// ONOFF object. Otherwise they set the level to 0 or 100 on DIM.
					if (onOffFallback != null && !onOffFallback.isEmpty()) {
						binding = "ONOFF";
						onVal =v.getId() == R.id.btnLampOff ? "off" : "on";
					}
						
					else {
						binding = "DIM";
						onVal = v.getId() == R.id.btnLampOff ? "0" : "100";
					}
 
					ObjectBinding b = new ObjectBinding(deviceInfo, false, binding, onVal);
					b.setOwner(LightingDeviceView.this.knxLinkInfo);
	 				new WriteKnxTask(b).execute();
					
				}
			};
			
			lampOffButton.setOnClickListener(clicked);
			lampOnButton.setOnClickListener(clicked);
		}
 		
		SmartHomeUtils.refreshStatusView(context, nameView);
				
 	}	
	
	private void updateLevelText() {
		
		// Example: 100 gives the fully-opened text, 0 gives the fully-closed text, and 40 gives
		// the percentage text filled with 40.
		String name = presetValue == 100 ? context.getString(R.string.lightsTotallyOpened) :
			(presetValue == 0 ? context.getString(R.string.lightsTotallyClosed) : context.getString(R.string.lightsOpenedWithPercent, presetValue));
		
		nameView.setText(name);
		
	}
 	
	private void setDimmerValue(final int value) {	
		final SeekBar sbar = ((SeekBar) findViewById(R.id.seekDimmer));
		final TextView tview = (TextView) findViewById(R.id.txtPercent);
		
		setProgressAsync(sbar, value);
		// The label written here reads "% 40" for 40, while a drag writes only the bare number.
		setTextAsync(tview, "% " + Integer.toString(value));
		
		setLoading(false);
		setWarning(false);
	}
	
	private void setOnOffValue(final boolean value) {
		final ImageButton offButton = (ImageButton) findViewById(R.id.btnLampOff);
		final ImageButton onButton = (ImageButton) findViewById(R.id.btnLampOn);
		
		// Only one lamp image is visible at a time, and other methods read that visibility as the
		// on/off state.
		if (!value) {
			setViewVisibility(onButton, View.INVISIBLE);
			setViewVisibility(offButton, View.VISIBLE);
		}
		else {
			setViewVisibility(onButton, View.VISIBLE);
			setViewVisibility(offButton, View.INVISIBLE);
		}	
		
		setLoading(false);
		setWarning(false);
	} 

	@Override
	public void onTimerTick(int elapsedMs) {
		if (timeoutTicks != -1) {
			timeoutTicks += elapsedMs;
			if (timeoutTicks > 10000) {
				timeoutTicks = -1;
				View v = findViewById(R.id.pbLoading);
				// Unlike GeneralDeviceView, this checks loadingShown instead of visibility,
				// because the faded spinner stays VISIBLE.
				if (v != null && loadingShown) setWarning(true);
			}
		}
	}

	@Override
	public void updateValue(String result, String groupAddress, boolean hex) {
		try {
 			boolean isOnOff = deviceInfo.getName().equals("ON_OFF");
			boolean isDim = deviceInfo.getName().equals("DIMMER");
			
			String onOffAddress = deviceInfo.getDefaultValue("ONOFF");
 			// DIM is checked only when the address does not match ONOFF, so a config whose DIM and
 			// ONOFF addresses are the same is treated as ONOFF.
 			if (onOffAddress != null && onOffAddress.equals(groupAddress)) {
				if (result == null) {
					// A null reply warns only when this object drives the view's own layout. A
					// dimmer ignores a missing ONOFF reply.
					if (isOnOff) setWarning(true);
				}
				else {
					boolean on = result.equalsIgnoreCase("on") || result.equals("01");
					
					if (isOnOff) {
						lampOn = !on;
						setOnOffValue(on);
					}
					else if (isDim) {
						// A dimmer takes "on" from the ONOFF object as no level at all, because
						// its level comes from DIM. Only "off" moves the slider, to 0.
						if (!on) setDimmerValue(0); 
					}
				}
			}
 			else {
 				String dimAddress = deviceInfo.getDefaultValue("DIM");
 				if (dimAddress != null && dimAddress.equals(groupAddress)) {
 					if (result == null) {
 						if (isDim) setWarning(true);
 					}
  					else {
  						int dimValue;
 						if (hex) {
 							// raw 0..255 value scaled to percent
 							dimValue = Integer.parseInt(result, 16);
 							dimValue = (int) (dimValue / 2.55);
  						}
 						else dimValue = Integer.parseInt(result.replace(" %", ""));
 						
 						if (isDim) setDimmerValue(dimValue);
 						else if (isOnOff) {
 							if (dimValue == 0) setOnOffValue(false);
 							else setOnOffValue(true);
 						}
 					}
 				}
 			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public List<ReadItem> getKnxReadItems() {
		
		// Only one object is read: ONOFF for on/off lights and DIM for all others. A missing
		// address hides the spinner and returns null.
		String objectName = "DIM";
		if (deviceInfo.getName().equals("ON_OFF")) objectName = "ONOFF";
		
		String address = deviceInfo.getDefaultValue(objectName);
		if (address == null || address.isEmpty() ) {
			setLoading(false);
 			return null;
		}
		
		List<ReadItem> items = new ArrayList<ReadItem>();
		items.add(new ReadItem(this, objectName));
		 
		return items;
	}

	@Override
	public String getValueForAlarm() {
		if (deviceInfo.getName().equals("ON_OFF")) {
			// The state comes from which lamp image is visible, not from lampOn. For a dimmer the
			// value is ">" plus the level, for example ">40".
			return lampOnButton.getVisibility() == View.VISIBLE ? "01" : "00";
		}
		else return ">" + dimmerBar.getProgress();
	}

	@Override
	public String getValueForScenario() {
		
		if (presetMode) return "" + presetValue;
		else {
			if (deviceInfo.getName().equals("ON_OFF")) 
				return lampOnButton.getVisibility() == View.VISIBLE ? "100" : "0";
			
			
			else return "" + dimmerBar.getProgress();
		}
	}
}
