/*
 * Maps a ComponentConfig's name to the matching device view and turns the optional string value
 * into an int where that view takes one. An unknown name yields null. The shorter overloads
 * forward with requestValue false, value null and isFragmentRelatedScenario false.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;

import knx.model.ComponentConfig;

public class DeviceItemFactory {
	
	public static DeviceView createItem(Context context, ComponentConfig config) {
		return DeviceItemFactory.createItem(context, config, false, null, false);
	}
	
	public static DeviceView createItem(Context context, ComponentConfig config,
			boolean requestValue, String value) {
		return createItem(context, config, requestValue, value, false);
	}
	
	public static DeviceView createItem(Context context, ComponentConfig config,
			boolean requestValue, String value, boolean isFragmentRelatedScenario) {
		DeviceView item = null;
		
		// For lighting, "00" maps to 0 and "01" maps to 100, and any other string is parsed, so
		// "45" gives 45. A null or unparsable value leaves 0 because the catch swallows the
		// exception.
		if (config.getName().equals("DIMMER") || config.getName().equals("ON_OFF")) {
			int val = 0;
			if (requestValue) {
				
				try {
					if (value.equals("00")) {
						val = 0;
					} else if (value.equals("01")) {
						val = 100;
					} else {
						val = Integer.parseInt(value);
					}
				} catch (Exception e) {
				}
				
				item = new LightingDeviceView(context, config, requestValue, val);
			} else {
				// isFragmentRelatedScenario reaches only this constructor; every other branch
				// ignores it.
				item = new LightingDeviceView(context, config, isFragmentRelatedScenario);
			}
		} else if (config.getName().equals("BLIND")) {
			int val = 0;
			
			if (requestValue) {
				try {
					val = Integer.parseInt(value);
				} catch (Exception e) {
				}
			}
			
			// Blind and thermostat use one constructor with or without a value and pass 0 when no
			// value was requested, unlike lighting and general.
			item = new BlindControlView(context, config, requestValue, val);
		} else if (config.getName().equals("MULTIMETER")) {
			// Multimeter and presence views take no value, even when requestValue is true.
			item = new MultimeterView(context, config);
		} else if (config.getName().equals("THERMOSTAT")) {
			int value_integer = 0;
			
			if (requestValue) {
				try {
					value_integer = Integer.parseInt(value);
				} catch (Exception e) {
				}
			}
			
			item = new ThermostatView(context, config, requestValue, value_integer);
		} else if (config.getName().equals("GENERAL")) {
			if (requestValue) {
				int value_integer = 0;
				try {
					value_integer = Integer.parseInt(value);
				} catch (Exception e) {
				}
				
				item = new GeneralDeviceView(context, config, requestValue, value_integer);
			} else {
				item = new GeneralDeviceView(context, config);
			}
		} else if (config.getName().equals("PRESENCE")) {
			item = new PresenceDetectorView(context, config);
		}
		return item;
	}
}
