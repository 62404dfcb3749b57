package tr.bradetec.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.SmartHomeUtils;

/**
 * Registered by BradetecNativeService for CONNECTIVITY_ACTION. Refreshes the network state that
 * SmartHomeUtils keeps (home Wi-Fi, local IP).
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private static final PrefixedLogger log = new PrefixedLogger(NetworkStateReceiver.class.getSimpleName());

	@Override
	public void onReceive(Context context, Intent intent) {
		log.debug("onReceive " + intent.getAction());
		SmartHomeUtils.onNetworkChanged(context);
	}
}
