/*
 * Contract every gateway connection meets so the manager can key, connect, check state, add
 * listeners and send bindings singly or in batches.
 */
package tr.bradetec.smarthome.knx;

import knx.model.ObjectBinding;
import knx.model.StatusFlags;

import java.util.List;

public interface KnxLink
{
	StatusFlags sendCommand(ObjectBinding send);
	List<StatusFlags> sendCommands(List<ObjectBinding> send);
	void addListener(KnxCommListener commListener);
	boolean isAlive();
	boolean isConnecting();
	boolean connect();
	void disconnect();
	String getKey();
}
