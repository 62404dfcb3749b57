/*
 * Holds a gateway, a label built from it by KnxCommManager.buildKey, and finished and succeeded
 * flags that start false.
 */
package tr.bradetec.smarthome.fragments;

import knx.model.GatewayInfo;
import tr.bradetec.smarthome.knx.KnxCommManager;

class CallItemHolder {

	public String label = "";
	public boolean finished = false;
	public boolean succeeded = false;
	private GatewayInfo source; 

	public CallItemHolder(GatewayInfo aSource) {
		source = aSource;
		label = KnxCommManager.buildKey(aSource);
	}
}
