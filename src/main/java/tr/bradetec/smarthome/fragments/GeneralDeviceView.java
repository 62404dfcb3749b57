/*
 * Shows one switchable device as on/off buttons, or as a single toggle button, with an optional
 * priority toggle, and writes its state to the bus as KNX values. init reads the config once to
 * choose the mode, icons, labels and priority support, then wires the click listeners. Those
 * listeners send values through WriteKnxTask. Bus reads come back through updateValue, which
 * redraws the buttons through posted runnables. In read-only mode nothing is written: the view
 * starts from a scenario mode code and getValueForScenario encodes the current state back into the
 * same 00..05 codes. setLoading and setWarning exclude each other, and onTimerTick turns a loading
 * indicator that has lasted too long into a warning.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import knx.model.ComponentConfig;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.WriteKnxTask;

public class GeneralDeviceView extends DeviceView {
	
	private static final PrefixedLogger log = new PrefixedLogger("ViewGeneralDevice");
	private Context context;
	
	/**
	 * A value of 0 means no icon. Both fields are kept so that setOnOffValue can redraw the icon
	 * together with its underline.
	 */
	private int onIconRes = 0;
	private int offIconRes = 0;
	
	private TextView nameView;
	private Button onButton;
	private Button offButton;
 
	private ToggleButton priorityToggle;
	private CheckBox priorityCheckBox;
	
	/**
	 * When true, the ON button alone flips isOn on each click and the OFF button is hidden.
	 */
	private boolean toggleMode = false;
	private boolean isOn = true;
	
	private boolean hasPriority = false;
	private boolean priorityOn = false;
	private boolean readOnly = false;
	/**
	 * Scenario code from 0 to 5, decoded only in read-only mode, and in the same form
	 * getValueForScenario produces.
	 */
	private int initialMode = 0;
 
	/**
	 * Milliseconds of loading time added up by onTimerTick. It is set to -1 once the 10 s limit
	 * has been handled, so the check runs only once.
	 */
	private int loadingTicks = 0;
	
	public GeneralDeviceView(Context context, ComponentConfig config){
		super(context);
		this.context = context;
		this.deviceInfo = config;
		init();
 	}
	
	public GeneralDeviceView(Context context, ComponentConfig config, boolean isReadOnly, int scenarioActionMode){
		super(context);
		this.context = context;
		this.deviceInfo = config;
		this.readOnly = isReadOnly;
		this.initialMode = scenarioActionMode;
		init();
 	}
 	
	private void setLoading(final boolean isLoading) {
		if (isLoading) setWarning(false);
		final View v = findViewById(R.id.pbLoading);
		if (v != null) {
			handler.post(new Runnable() {
				public void run() {
					v.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}
	}
	
	/**
	 * priorityOn changes at once so a click sees it, while the widget update is posted; a post that a
	 * newer state has overtaken is dropped, else it and the checked-change listener flip the toggle
	 * for ever. The lock icon is only drawn when enableLock is set, and read-only views get no underline.
	 */
	private void setPriorityState (final boolean enabled, final boolean enableLock) {
		priorityOn = enabled;
		priorityToggle.post(new Runnable() {
			public void run() {
				if (priorityOn != enabled) return;
				priorityToggle.setChecked(enabled);
				
				priorityToggle.setAlpha( enabled ? 1f : 0.5f);
				if (enableLock) {
					priorityToggle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lock_idle_lock, 0, 
							readOnly ? 0 : (enabled ? R.drawable.line_active_small : R.drawable.line_passive_small));
					
				}
			}
		});
		
	}
	
	private void setWarning(final boolean showWarning) {
		if (showWarning) setLoading(false);
		final View v = findViewById(R.id.imgWarning);
		if (v != null) {
			handler.post(new Runnable() {
				public void run() {
					v.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}
	}

	private void init() {
		
		View.inflate(context, R.layout.device_general, this);
		
		nameView= (TextView) findViewById(R.id.tvDeviceName);
		onButton = (Button) findViewById(R.id.btnOn);
		offButton = (Button) findViewById(R.id.btnOff);
		priorityToggle = (ToggleButton) findViewById(R.id.btnPriority);
		priorityCheckBox = (CheckBox) findViewById(R.id.cbPriority);
		
		String prior = deviceInfo.getFallbackValue("PRIORITY");
		// Priority support depends only on whether a PRIORITY fallback value is configured, not on
		// a PRIORITY address.
		hasPriority = prior != null && !prior.isEmpty();
		
		priorityToggle.setVisibility(hasPriority ? View.VISIBLE : View.GONE);
		// The checkbox appears only when scenarios are being edited. It decides whether the
		// priority part is saved with the scenario.
		priorityCheckBox.setVisibility( (hasPriority && readOnly) ? View.VISIBLE : View.GONE);

		
		String type = deviceInfo.getParameter("TOGGLE");
		String onLabel = deviceInfo.getParameter("ON_TEXT");
		String offLabel = deviceInfo.getParameter("OFF_TEXT");
		String iconType = deviceInfo.getParameter("ICON");
		
		if (type != null && type.equals("1")) toggleMode = true;
		
		// Icon choice: "none" gives no icons, "plug" gives plug icons, and "onoff" or any other
		// non-empty value gives switch icons. A missing or empty value also gives no icons.
		if (iconType != null && !iconType.isEmpty() ) {
			if (iconType.equals("none"))  {
				onIconRes = 0;
				offIconRes = 0;
			}
			else if (iconType.equals("onoff"))  {
				onIconRes = R.drawable.switch_on;
				offIconRes = R.drawable.switch_off;
			}
			else if (iconType.equals("plug"))  {
				onIconRes = R.drawable.plug_on;
				offIconRes = R.drawable.plug_off;
			}
			
			else {
				onIconRes = R.drawable.switch_on;
				offIconRes = R.drawable.switch_off;
			}
			
		}
		else {
			onIconRes = 0;
			offIconRes = 0;
		}
		
		nameView.setText(deviceInfo.getDataPoint());
		onButton.setText(onLabel == null || onLabel.equals("none") ? "" : onLabel);
		offButton.setText(offLabel == null || offLabel.equals("none") ? "" : offLabel);
		onButton.setCompoundDrawablesWithIntrinsicBounds(0, onIconRes, 0, 0);
		offButton.setCompoundDrawablesWithIntrinsicBounds(0, offIconRes, 0, 0);
		
		SmartHomeUtils.addPressEffect(onButton);
		SmartHomeUtils.addPressEffect(offButton);
		
		// A button with neither a label nor an icon would be blank, so it gets default text.
		if (onButton.getText().toString().isEmpty() && onIconRes == 0) onButton.setText("ON");
		if (offButton.getText().toString().isEmpty() && offIconRes == 0) offButton.setText("OFF");
		
 		OnClickListener clicked = new Button.OnClickListener() {
			public void onClick(View v) {
				String onVal = null;
 				if (v.getId() == R.id.btnOn) {
					// In toggle mode isOn flips before sending. Starting from true, the first
					// click sends "00" and dims the button to 0.5.
					if (toggleMode) {
						isOn = !isOn;
						onVal = isOn ? "01" : "00";
						onButton.setAlpha(isOn ? 1f : 0.5f);
					}
 					else {
						onVal = "01";
						onButton.setAlpha(1f);
						offButton.setAlpha(0.5f);
						
					}
 				}
 				else if (v.getId() == R.id.btnOff) {
 					onVal = "00";
					onButton.setAlpha(0.5f);
					offButton.setAlpha(1f);
 				}
 				
 				String binding;
 				// The value goes to the PRIORITY object instead of ONOFF, so the device receives
 				// both the switch state and the forced priority in one write.
 				if (hasPriority && priorityOn) {
 					binding = "PRIORITY";
 					
 					// with priority active, off/on are sent as 02/03
 					if (onVal.equals("00")) onVal = "02";
 					else if (onVal.equals("01")) onVal = "03";
 					
 				}
 				else binding = "ONOFF";
  				
 				// Read-only views still update their button alpha and isOn on click, but they
 				// never write to the bus.
 				if (!readOnly) {
 					ObjectBinding b = new ObjectBinding(deviceInfo, false, binding, onVal);
 					b.setOwner(GeneralDeviceView.this.knxLinkInfo);
 					new WriteKnxTask(b).execute();
 				}
 				
 			}
		};
		
		onButton.setOnClickListener(clicked);
		offButton.setOnClickListener(clicked);
		
		if (toggleMode) offButton.setVisibility(View.GONE);
		
		if (hasPriority) {
			priorityToggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton v, boolean checked) {
					priorityOn = checked;
					
					// Unchecking writes "00" to PRIORITY right away. Checking writes nothing, and
					// priority reaches the device only with the next on/off click as 02/03.
					if (!checked)  {
 						if (!readOnly) {
							ObjectBinding b = new ObjectBinding(deviceInfo, false, "PRIORITY", "00");
							b.setOwner(GeneralDeviceView.this.knxLinkInfo);
							new WriteKnxTask(b).execute();
 						}
					}
					
					// enableLock is false here, so a user toggle does not redraw the lock icon or
					// its underline.
					setPriorityState(checked, false);
				}
			});
			
			if (readOnly) {
				priorityCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						// INVISIBLE rather than GONE keeps the toggle's space in the layout, so
						// the row does not shift.
						priorityToggle.setVisibility(checked ? View.VISIBLE :View.INVISIBLE);
					}
				});
			}
		}
		
		if (readOnly) {
			setLoading(false);
			priorityToggle.setTextOn("PRI Aktif");
			priorityToggle.setTextOff("PRI Pasif");
			
			// Modes 0 and 1 are plain off/on. Any higher mode with priority configured starts with
			// its checkbox checked, as getValueForScenario codes it: 2/3 priority active, 4/5
			// priority inactive, and modes 3 and 5 give on. Without priority, any mode other than
			// 1 counts as off.
			if (initialMode == 0 || initialMode == 1 || !hasPriority) {
				isOn = initialMode == 1;
				setOnOffValue(isOn);
				setPriorityState(false, true);
			}
			else {
				// Example: mode 4 gives isOn false with priority inactive, and mode 3 gives isOn
				// true with priority active.
				isOn = initialMode == 3 || initialMode == 5;
				setOnOffValue(isOn);
				setPriorityState(initialMode < 4, true);
				priorityCheckBox.setChecked(true);
			}	
			
			// The checkbox listener fires only on a change, so this line also hides the toggle
			// when the checkbox stays unchecked.
			priorityToggle.setVisibility(priorityCheckBox.isChecked() ? View.VISIBLE :View.INVISIBLE);
		}
		
 	}	
	

	private void setOnOffValue(final boolean value) {
		onButton.post(new Runnable() {
			public void run() {
				
				// The ON button is underlined as active when on. Only in toggle mode does it get a
				// passive underline when off, because there the OFF button is hidden.
				int underlineRes = 0;
				if (value) {
					underlineRes = R.drawable.line_active;
				}
				
				if (underlineRes == 0 && toggleMode) {
					underlineRes = R.drawable.line_passive;
				}
				
				onButton.setCompoundDrawablesWithIntrinsicBounds(0, onIconRes, 0, readOnly ? 0 : underlineRes);
				onButton.setAlpha(value ? 1f : 0.5f);
				onButton.invalidate();
			}
		});
		offButton.post(new Runnable() {
			public void run() {
				int underlineRes = value ? 0 : R.drawable.line_active;
				offButton.setCompoundDrawablesWithIntrinsicBounds(0, offIconRes, 0, readOnly ? 0 : underlineRes);
				offButton.setAlpha(value ? 0.5f : 1f);
				offButton.invalidate();	
			}
		});
		
		// A value arriving ends any pending load, so both indicators are cleared.
		setLoading(false);
		setWarning(false);
		
	}
 	
	@Override
	public void refresh() {
		// Called again after init, so that the OFF button stays hidden in toggle mode.
		if (toggleMode) offButton.setVisibility(View.GONE);
	}

	@Override
	public void onTimerTick(int elapsedMs) {
		if (loadingTicks != -1) {
			
			// Example: with 500 ms ticks, the limit is passed on the 21st tick (10500 ms). The
			// warning then appears only if the spinner is still visible.
			loadingTicks += elapsedMs;
			if (loadingTicks > 10000) {
				loadingTicks = -1;
				View v = findViewById(R.id.pbLoading);
				if (v != null && v.getVisibility() == View.VISIBLE) setWarning(true);
			}
		}
	}

	@Override
	public void updateValue(String result, String groupAddress, boolean hex) {
		// A null result is ignored here. The hex flag is not used, because values are compared as
		// text.
		if (result != null) {
			String onOffAddress = deviceInfo.getDefaultValue("ONOFF");
			// groupAddress is compared with the configured ONOFF default value to tell which object
			// this result belongs to.
			if (onOffAddress != null && onOffAddress.equals(groupAddress)) {
				// Any result other than "on" (in any case) or "01" counts as off.
				boolean on = result.equalsIgnoreCase("on") || result.equals("01");
				isOn = on;
				setOnOffValue(isOn);
			}
			
			if (hasPriority) {
				String priorityAddress = deviceInfo.getDefaultValue("PRIORITY");
				if (priorityAddress != null && priorityAddress.equals(groupAddress)) {
					// any value other than 00/01 means priority is active
					boolean enabled =  !(result.equals("00") || result.equals("01"));
					setPriorityState(enabled, true);
				}
			}
		}
	}

	@Override
	public List<ReadItem> getKnxReadItems() {
		String onOffAddress = deviceInfo.getDefaultValue("ONOFF");
		// With no ONOFF address nothing will be read, so the spinner is hidden at once and null is
		// returned instead of a list.
		if (onOffAddress == null || onOffAddress.isEmpty() ) {
			setLoading(false);
 			return null;
		}
		
		List<ReadItem> items = new ArrayList<ReadItem>();
		items.add(new ReadItem(this, "ONOFF"));
		
		if (hasPriority) items.add(new ReadItem(this, "PRIORITY"));
		
		return items;
	}

	@Override
	public String getValueForAlarm() {
		return "";
	}

	@Override
	public String getValueForScenario() {
		// Example: checkbox checked, priorityOn true and isOn false gives "02". With the checkbox
		// unchecked, the same state gives "00".
		if (!hasPriority || !priorityCheckBox.isChecked())  
			return isOn ? "01" : "00";
		
		else 
			return priorityOn ? (isOn ? "03" : "02") : (isOn ? "05" : "04");
		
	}


}
