/*
 * Base callback for link events. Connection status and errors are only logged, with errType
 * choosing the wording and any unlisted type logged as unknown. onValue and onMessage have empty
 * bodies, so a subclass has to override them to act on values and gateway messages.
 */
package tr.bradetec.smarthome.knx;

import knx.model.GatewayInfo;
import tr.bradetec.smarthome.PrefixedLogger;

public class KnxCommListener
{
	private static final PrefixedLogger LOG = new PrefixedLogger("KnxCommListener");
	
	private boolean verbose = false;
	
	public KnxCommListener()
	{}
	public KnxCommListener(boolean verbose)
	{
		this.verbose = verbose;
	}
	
	public void onConnectionStatus(String key, int status)
	{
		LOG.info("KnxCommListener - " + key + " connection status:" + status);
	}
	/** errType: 1=login, 2=connection, 3=database hash mismatch; */
	public void onError(String key, int errType, String message)
	{
		if(errType==1)
			LOG.info("KnxCommListener - " + key + " login error. " + message);
		else if(errType==2)
			LOG.info("KnxCommListener - " + key + " connection error. " + message);
		else if(errType==3)
			LOG.info("KnxCommListener - " + key + " database hash does not match. " + message);
		else
			LOG.info("KnxCommListener - " + key + " unkonwn error. " + message);
	}
	public void onValue(String socAddr, String value, boolean isHex)
	{
		
	}
	public void onMessage(String key, GatewayInfo gatewayInfo, KnxMessage knxMessage)
	{
		
	}
}
