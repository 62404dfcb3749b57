/*
 * Keeps a single process-wide registry of gateway links, each found by the key that buildKey
 * derives from a GatewayInfo. connect either creates the link for a gateway, choosing its class
 * from the link type, or revives and probes an existing one. The send methods look the link up
 * again by the owner's key and hand the bindings over. A gateway must therefore be connected
 * before commands for it can be sent; until then sendCommand returns null and sendCommands returns
 * failed flags.
 */
package tr.bradetec.smarthome.knx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import knx.model.StatusFlags;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.SmartHomeUtils;

public class KnxCommManager
{
	private static final PrefixedLogger LOG = new PrefixedLogger("KnxCommManager");

	/**
	 * Created when the class loads; every caller shares this instance and its links list.
	 */
	private static KnxCommManager INSTANCE = new KnxCommManager();
	private List<KnxLink> links = new ArrayList<KnxLink>();
	
	private KnxCommManager(){}

	/**
	 * The key begins with HOME-ID or EXT-ID depending on the network at the moment of the call,
	 * then adds id, host value and port, e.g. id 7, value h and port 1000 on the home network give
	 * "HOME-ID7-h:1000". A link made on one network is therefore not found by lookups made on the
	 * other.
	 */
	public static String buildKey(GatewayInfo device){
		String key;
		key = SmartHomeUtils.isOnHomeNetwork() ? "HOME-ID" : "EXT-ID";
		key += "" + device.getId() + "-";
		key += "" + SmartHomeUtils.getLocalOrExternalValue(device);
		key += ":" + SmartHomeUtils.getPort(device);
		return key;
	}

	public static KnxCommManager getInstance()
	{
		return INSTANCE;
	}
	
	public StatusFlags sendCommand(ObjectBinding send)
	{
		// Returns null when there is no binding, no owner, or no link for the owner's key; an
		// exception while building the key is logged and treated as no link.
		if(send==null || send.getOwner()==null)
			return null;
		
		KnxLink knxLink;
		try
		{
			knxLink = findLink( buildKey(send.getOwner()));
		}
		catch (Exception err)
		{
			LOG.error("Error occured while finding knxComm " + err.getMessage());
			knxLink = null;
		}
		
		StatusFlags status = null;
		if(knxLink != null)
			status = knxLink.sendCommand(send);
		else
			LOG.error("there is no knxlink for that device!");
		
		//when no comObj then nothing to send
		return status;
	}

	/**
	 * Bindings are grouped so that each link gets a single sendCommands call. The result is not in
	 * input order: failed flags for bindings without an owner or link come first, then each
	 * link's results in the order its links were first seen.
	 */
	public List<StatusFlags> sendCommands(List<ObjectBinding> objectBindings)
	{
		List<StatusFlags> statusFlags = new ArrayList<StatusFlags>();
		KnxLink knxLink;
		List<KnxLink> links = new ArrayList<KnxLink>();
		List<List<ObjectBinding>> bindingList = new ArrayList<List<ObjectBinding>>();
		
		for (ObjectBinding binding : objectBindings)
		{
			StatusFlags status = new StatusFlags(); status.setSuccess(false);
			
			if(binding != null && binding.getOwner() != null)
			{
				try
				{
					knxLink = findLink( buildKey(binding.getOwner()));
				}catch(Exception err)
				{
					knxLink = null;
					LOG.error("Error occurd while finding knxComm " + err.getMessage());
				}
				
				if (knxLink != null)
				{
					// links and bindingList are parallel, so bindingList.get(i) holds the bindings
					// for links.get(i), and indexOf compares with equals. For example, A on link
					// L1, B with no owner, C on L2 and D on L1 give [failed flag for B, L1 results
					// for A and D, L2 results for C].
					int idx = links.indexOf(knxLink);
					if (idx == -1) // yeni bir tane
					{
						links.add(knxLink);
						bindingList.add(new ArrayList<ObjectBinding>());
						bindingList.get(links.size()-1).add(binding);
					}
					else // daha oncekilerin listesine ekle
					{
						bindingList.get(idx).add(binding);
					}
				}
				else
				{
					LOG.error("there is no knxlnk for that device!");
					statusFlags.add(status);
				}
			}
			//when no comObj then nothing to send
			else
				statusFlags.add(status);
		}
		
		for (int i=0; i<links.size(); i++)
			statusFlags.addAll(links.get(i).sendCommands(bindingList.get(i)));
		
		return statusFlags;
	}
	
	public KnxLink findLink(String key)
	{
		// Linear search by exact key that returns the first match or null.
		for (KnxLink link : links){
			if (link.getKey().equals(key))
				return link;
		}
		return null;
	}
	
	public void connect(GatewayInfo device, KnxCommListener commListener, Context context)
	{
		KnxLink knxlink;
		boolean found= false;
		String key = KnxCommManager.buildKey(device);
		
		// An existing link is connected again only if it is neither connecting nor alive. An alive
		// home server client that has timed out is disconnected when a reply is still awaited, and
		// otherwise probed with requestStatus.
		for (KnxLink link : links)
		{
			if (link.getKey().equals(key)){
				if(link.isConnecting())
					LOG.warn("Knx link " + key + " is already trying to connect");
				else
				{
					if(!link.isAlive())
					{
						LOG.info("Knx link " + key + " added but not connected. connecting...");
						link.connect();
					}
					else
					{
						if(link instanceof KnxHomeServerClient)
						{
							KnxHomeServerClient client = (KnxHomeServerClient)link;
							if(client.isTimedOut())
							{
								if(client.isAwaitingReply())
								{
									LOG.info("Knx link " + key + " may not be alive. disconnecting.");
									client.disconnect();
								}
								else
								{
									LOG.info("Knx link " + key + " may not be alive. sending keepalive.");
									client.requestStatus();
								}
							}
							else
								LOG.info("Knx link " + key + " already added. NO timeout.");
						}
						else
							LOG.info("Knx link " + key + " already added");
					}
					// The listener is added only when the link is not already connecting, so a
					// listener passed during a connection attempt is not registered.
					if(commListener!=null)
						link.addListener(commListener);
				}
				found = true;
				break;
			}
		}
		if(!found)
		{
			knxlink = null;
			// Only the "ROUTER" and "MINI_SERVER" link types build a link. "DEMO=1;" in the
			// settings selects ClimateDevice instead of a home server client.
			if(device.getLinkType().equals("ROUTER"))
				knxlink = new KnxIpRouterConnection(device);
			else if(device.getLinkType().equals("MINI_SERVER"))
			{
				if (device.getSettings() != null && device.getSettings().contains("DEMO=1;"))
					knxlink = new  ClimateDevice(device);  
				else
					knxlink = new KnxHomeServerClient(context, device);
			}
			if(knxlink == null)
			{
				LOG.error("Unsupported knx link device " + device.getLinkType() + " for " + key);
				return;
			}
			
			try
			{
				// The link is added before connect, so if connect throws it stays in the list, and
				// a later connect call for the same key goes through the existing-link branch.
				if(knxlink != null)
					links.add(knxlink);
				if(commListener!=null)
					knxlink.addListener(commListener);
				knxlink.connect();
				LOG.info("knx link added("+key+").");
			}
			catch (Exception err)
			{
				LOG.error("Cannot establish knx link for " + key + ", ex:" + err.getMessage());
			}
		}
	}

	public void sendMessage(GatewayInfo info, KnxMessage knxMessage)
	{
		if (knxMessage == null || info == null){
			return;
		}
		
		KnxLink knxlink;
		try{
			knxlink = findLink(buildKey(info));
		}
		catch (Exception err){
			LOG.error("Error occured when finding knxComm " + err.getMessage());
			knxlink = null;
		}
		
		// Only home server client links accept raw messages, which are sent as the message's
		// toString text.
		if (knxlink != null && knxlink instanceof KnxHomeServerClient){
			((KnxHomeServerClient)knxlink).sendMessage(knxMessage.toString());
		} 
		else{
			LOG.error("there is no knxlink for that knxcommobj!");
		}
	}
	
	public List<KnxLink> getLinks(){
		// Returns the manager's own list, so changes made by callers change the managed links.
		return links;
	}
	
	public KnxLink getLink(GatewayInfo gatewayInfo){
		return findLink(buildKey(gatewayInfo));
	}

	public void disconnectAll()
	{
		for(KnxLink link : links)
		{
			link.disconnect();
		}
		// Clearing after the disconnects means the next connect builds new link objects.
		links.clear();
	}
}
