/*
 * Acts as a climate device behind the KnxLink interface without opening any connection.
 * sendCommand splits the binding's group address into three slash-separated parts. Read bindings
 * get fixed preset answers. Write bindings compute a value and a target address and push them to
 * the registered listener. Mode, power, fan mode and fan speed are static, so every instance
 * shares them. A mode or power write rebuilds the whole state through createState, and
 * sendCommands runs sendCommand once per binding.
 */
package tr.bradetec.smarthome.knx;

import java.util.ArrayList;
import java.util.List;

import knx.model.DatapointType;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import knx.model.StatusFlags;
import tr.bradetec.smarthome.PrefixedLogger;

public class ClimateDevice implements KnxLink {
	private final static PrefixedLogger logger=new PrefixedLogger("");
	
	/**
	 * Built once from the gateway info and only returned by getKey.
	 */
	private String key;
	/**
	 * Holds at most one listener, because addListener clears the list before adding.
	 */
	private List<KnxCommListener> listeners = new ArrayList<>();
	private boolean running = false;
	private boolean ready = false;

	public ClimateDevice(GatewayInfo gatewayInfo) {
		this.key = KnxCommManager.buildKey(gatewayInfo);
	}

	public static class ClimateState {
		public int type;
		public String power;
		public double temperature;
		public String fanMode;
		public int fanSpeed;
		public String ecoMode;
	}

	/**
	 * These are static, so writes through one instance change what every other instance publishes.
	 * Mode and power change only through the 23/3 and 23/4 writes.
	 */
	private static int mode = 1;
	private static boolean power=false;
	private static String fanMode="on";
	private static int fanSpeed = 0;

	// Fixed preset values for each mode and power state
	public static ClimateState createState(int type, boolean power) {
		ClimateState state = new ClimateState();
		state.type = type;
		state.power = power ? "on" : "off";
		state.fanMode = fanMode;
		// A type outside 1 to 4 leaves temperature and fanSpeed at 0.
		if (type == 1) {
			if (power) {
				state.temperature = 29.5;
				state.fanSpeed=65;
			} else {
				state.temperature = 24;
				state.fanSpeed=59;
			}
		} else if (type == 2) {
			if (power) {
				state.temperature = 22;
				state.fanSpeed = 0;
			} else {
				state.temperature = 29;
				state.fanSpeed = 0;
			}
		} else if (type == 3) {
			if (power) {
				state.temperature = 27.5;
				state.fanSpeed = 20;
			} else {
				state.temperature = 27;
				state.fanSpeed = 18;
			}
		} else if (type == 4) {
			if (power) {
				state.temperature = 10;
				state.fanSpeed = 0;
			} else {
				state.temperature = 40;
				state.fanSpeed = 0;
			}	
		}
		// Eco mode flips its meaning with power. For example, type 1 with power on gives 29.5 ≥
		// 26.1, so "on". With power off it gives 24 < 26.1, which is also "on".
		if (power) {
			state.ecoMode = (state.temperature >= 26.1) ? "on" : "off";
		} else {
			state.ecoMode = (state.temperature >= 26.1) ? "off" : "on";
		}
		return state;
	}

	@Override
	public StatusFlags sendCommand(ObjectBinding binding) {
		// Success is set on every path. Only read bindings put a value into the result.
		StatusFlags result = new StatusFlags();
		result.setSuccess(true);
		String source = binding.getGroupAddress();
		// The group address must have at least three parts, such as "23/4/1", or indexing the
		// tokens throws ArrayIndexOutOfBoundsException.
		String[] tokens = source.split("/");
		String value = "";
		String address = "";
		String dimensionCodeRaw = tokens[0];
		String dimensionCodeSub = tokens[1];
		String address2 = tokens[2];
		ClimateState state = null;
		// Read bindings only report preset text in the result and notify no listener.
		if (binding.isRead()) {
			if (dimensionCodeRaw.equals("20")) {
				result.setValue("off");
			} else if (dimensionCodeRaw.equals("21")) {
				if (dimensionCodeSub.equals("0")) {
					result.setValue("40");
				} else if (dimensionCodeSub.equals("1")) {
					result.setValue("on");
				}
			} else if (dimensionCodeRaw.equals("22")) {
				if (dimensionCodeSub.equals("2")) {
					result.setValue("60");
				}
			} else if (dimensionCodeRaw.equals("23")) {
				state = createState(1, false);
				if (dimensionCodeSub.equals("0")) {
					result.setValue("26.1");
				} else if (dimensionCodeSub.equals("1")) {
					result.setValue("25");
				} else if (dimensionCodeSub.equals("2")) {
					result.setValue(""+state.temperature);
				} else if (dimensionCodeSub.equals("3")) {
					result.setValue(""+state.type);
				} else if (dimensionCodeSub.equals("4")) {
					result.setValue(""+state.power);
				} else if (dimensionCodeSub.equals("7")) {
					result.setValue(state.fanMode);
				} else if (dimensionCodeSub.equals("9")) {
					result.setValue(""+state.fanSpeed);
					// Reading 23/9 also resets the shared fan speed to the mode 1, power off
					// preset of 59. Later increase and decrease steps start from there.
					fanSpeed=state.fanSpeed;
				} else if (dimensionCodeSub.equals("10")) {
					result.setValue(state.ecoMode);
				}
			}
		} else {
			address = binding.getGroupAddress();
			logger.debug("request value:"+binding.getWriteValue());
			if (dimensionCodeRaw.equals("20")) {
				value = "on";
				// Any write value other than "off" or "00" is published as "on".
				if(binding.getWriteValue().equals("off") || binding.getWriteValue().equals("00")) {
					value="off";
				}
			} else if (dimensionCodeRaw.equals("21")) {
				if (dimensionCodeSub.equals("0")) {
					value = "";
				} else if (dimensionCodeSub.equals("1")) {
					value = "100";
					// A write to sub-address 1 is published under sub-address 0 of the same group.
					// The value is "100", or "0" when the write value is "off".
					address=dimensionCodeRaw+"/0/"+address2;
					if(binding.getWriteValue().equals("off")) {
						value = "0";
					}
				}
			} else if (dimensionCodeRaw.equals("22")) {
				if (dimensionCodeSub.equals("2")) {
					value=KnxHomeServerClient.toKnxValue(binding.getDatapointType(),binding.getWriteValue());
					try {Thread.sleep(1000);} catch (Exception exc) {}
				}
			} else if (dimensionCodeRaw.equals("23")) {
				if (dimensionCodeSub.equals("2")) {
					value=KnxFloatCodec.encodeFloat(Double.parseDouble(binding.getWriteValue()));
				} else if (dimensionCodeSub.equals("3")) {
					// A non-numeric write value throws NumberFormatException out of sendCommand.
					mode=Integer.parseInt(binding.getWriteValue());
					state = createState(mode,power);
				} else if (dimensionCodeSub.equals("4")) {
					// Any value other than "on" turns power off.
					power=binding.getWriteValue().equals("on");
					state = createState(mode,power);
				} else if (dimensionCodeSub.equals("7")) {
					fanMode = binding.getWriteValue();
					value = fanMode;
				} else if (dimensionCodeSub.equals("8")) {
					if (binding.getWriteValue().equals("increase")) {
						// Steps are 10 and clamped to 0 to 100. For example, 95 increased gives
						// 105, which is clamped to 100. Any value other than "increase" decreases.
						fanSpeed += 10;
						if (fanSpeed > 100) {
							fanSpeed = 100;
						}
					} else {
						fanSpeed -= 10;
						if (fanSpeed < 0) {
							fanSpeed = 0;
						}
					}
					value=KnxHomeServerClient.toKnxValue(DatapointType.SCALE, ""+fanSpeed);
					// The new speed is published under the 23/9 fan speed address instead of the
					// 23/8 address that was written.
					address="23/9/"+address2;
				}
			}
			// Writes that leave value empty, such as 21/0 and mode or power changes, send no
			// single notification.
			if (value != null && !value.isEmpty()) {
				for (KnxCommListener listener : listeners) {
					listener.onValue(address, value, false);
				}
			}
			// A mode or power change republishes the whole climate state
			if (state != null) {
				// Resets the shared fan speed to the preset, so later steps start from the new
				// mode's value.
				fanSpeed = state.fanSpeed;
				for (KnxCommListener listener : listeners) {
					listener.onValue("23/2/"+address2, KnxFloatCodec.encodeFloat(state.temperature), false);
					listener.onValue("23/3/"+address2, ""+state.type, false);
					listener.onValue("23/4/"+address2, state.power, false);
					listener.onValue("23/7/"+address2, state.fanMode, false);
					listener.onValue("23/9/"+address2, KnxHomeServerClient.toKnxValue(DatapointType.SCALE, ""+state.fanSpeed), false);
					listener.onValue("23/10/"+address2, state.ecoMode, false);
				}
			}
		}
		// Every call waits 100 ms, so sendCommands takes at least that long per binding.
		try {Thread.sleep(100);} catch (Exception exc) {}
		return result;
	}

	@Override
	public List<StatusFlags> sendCommands(List<ObjectBinding> bindings) {
		List<StatusFlags> results = new ArrayList<>();
		for (ObjectBinding binding : bindings) {
			StatusFlags result = sendCommand(binding);
			results.add(result);
			for (KnxCommListener listener : listeners) {
				// Listeners get each result's value with the flag set. For write
				// bindings no value is set here.
				listener.onValue(binding.getGroupAddress(), result.getValue(), true);
			}
		}
		return results;
	}

	@Override
	public void addListener(KnxCommListener listener) {
		// Replaces any earlier listener instead of adding another one.
		listeners.clear();
		listeners.add(listener);
	}

	@Override
	public boolean isAlive() {
		return this.running;
	}

	@Override
	public boolean isConnecting() {
		return this.ready;
	}

	@Override
	public boolean connect() {
		// Only sets the flag read by isAlive and always reports success.
		this.running = true;
		return true;
	}

	@Override
	public void disconnect() {
		this.running = false;
	}

	@Override
	public String getKey() {
		return key;
	}

}
