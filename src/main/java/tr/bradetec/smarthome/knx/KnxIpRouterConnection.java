/*
 * Connects to a KNX gateway over IP through Calimero and passes bus values to the registered
 * KnxCommListener. The constructor stores host, port, local address and key from the GatewayInfo.
 * connect builds the network link and a ProcessCommunicator on it, and sendCommand and
 * sendCommands read and write group addresses through that communicator, so connect must succeed
 * first. Group writes seen on the bus reach the listener through KnxProcessListener with false as
 * the last argument, while successful reads made by sendCommands reach it with true.
 * KnxLinkListener tries to reconnect when the link closes without a user request.
 */
package tr.bradetec.smarthome.knx;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import knx.model.DatapointType;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import knx.model.StatusFlags;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.SmartHomeUtils;

import tuwien.auto.calimero.CloseEvent;
import tuwien.auto.calimero.DataUnitBuilder;
import tuwien.auto.calimero.DetachEvent;
import tuwien.auto.calimero.FrameEvent;
import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.datapoint.StateDP;
import tuwien.auto.calimero.link.KNXNetworkLink;
import tuwien.auto.calimero.link.KNXNetworkLinkIP;
import tuwien.auto.calimero.link.NetworkLinkListener;
import tuwien.auto.calimero.link.medium.TPSettings;
import tuwien.auto.calimero.process.ProcessCommunicator;
import tuwien.auto.calimero.process.ProcessCommunicatorImpl;
import tuwien.auto.calimero.process.ProcessEvent;
import tuwien.auto.calimero.process.ProcessListenerEx;

public class KnxIpRouterConnection implements KnxLink {
    private static final PrefixedLogger LOG = new PrefixedLogger("KnxIpRouterComm");

    /**
     * Null until connect runs; each connect builds a new one, and disconnect detaches it but keeps
     * the reference.
     */
    private ProcessCommunicator communicator;
    /**
     * Holds at most one entry once addListener has been called, because addListener clears it
     * first; both inner listeners and sendCommands iterate it.
     */
    private List<KnxCommListener> listeners = new ArrayList<>();
    /**
     * Set only after connect finishes without an exception; cleared by disconnect and by a failed
     * connect.
     */
    private boolean connected = false;
    private boolean connecting = false;
    private String host = null;
    private int port = 0;
    private String localAddress = null;
    /**
     * Key from KnxCommManager.buildKey, returned by getKey and appended to log lines to tell
     * connections apart.
     */
    private String commId = null;

    /**
     * Only stores addresses; nothing touches the network until connect is called.
     */
    public KnxIpRouterConnection(GatewayInfo gw) {
        this.host = SmartHomeUtils.getLocalOrExternalValue(gw);
        this.port = SmartHomeUtils.getPort(gw);
        this.localAddress = SmartHomeUtils.getLocalIp();
        this.commId = KnxCommManager.buildKey(gw);
    }

    class KnxProcessListener extends ProcessListenerEx {

        @Override
        public void groupReadRequest(ProcessEvent e) {

        }

        @Override
        public void groupReadResponse(ProcessEvent e) {

        }

        @Override
        public void groupWrite(ProcessEvent e) {
            // Payload bytes become space-separated hex pairs, for example bytes 0x07 and 0xd0 give
            // "07 d0", and the destination group address in string form tells the listener which
            // object changed.
            String dataHex = DataUnitBuilder.toHex(e.getASDU(), " ");
            LOG.info("Listener - Feedback " + e.getDestination() + " " + dataHex + " commID=" + commId);
            Iterator<KnxCommListener> it = listeners.iterator();
            while (it.hasNext()) {
                KnxCommListener l = it.next();
                l.onValue(e.getDestination().toString(), dataHex, false);
            }
        }

        @Override
        public void detached(DetachEvent e) {
            LOG.info("Listener - detached. commID=" + commId);
        }
    }

    class KnxLinkListener implements NetworkLinkListener {

        @Override
        public void confirmation(FrameEvent e) {
            // Confirmation frames with message code 0x2e are not logged; any other code is.
            int mc = e.getFrame().getMessageCode();
            if (mc != 0x2e) {
                LOG.info("confirmation " + mc);
            }
        }

        @Override
        public void indication(FrameEvent e) {
            // Indication frames with message code 0x29 are not logged; any other code is.
            int mc = e.getFrame().getMessageCode();
            if (mc != 0x29) {
                LOG.info("indication " + mc);
            }
        }

        @Override
        public void linkClosed(CloseEvent e) {
            LOG.info("knxnetwork link " + commId + " is closed. isUserRequest: " + String.valueOf(e.getInitiator() == CloseEvent.USER_REQUEST));
            Iterator<KnxCommListener> it = listeners.iterator();
            while (it.hasNext()) {
                KnxCommListener l = it.next();
            }
            // disconnect resets connected and connecting before any reconnect attempt, so isAlive
            // reports false until connect succeeds again.
            disconnect();

            // connect catches its own exceptions and signals failure through its return value and
            // its own error log.
            if (e.getInitiator() != CloseEvent.USER_REQUEST) {
                try {
                    connect();
                    LOG.info("knxnetwork link " + commId + " is restarted.");
                } catch (Exception ex) {
                    LOG.info("knx network link " + commId + " cannot be restarted. "
                            + ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns null when requestInfo, its group address or its datapoint type code is missing;
     * otherwise returns non-null flags. isRead() selects a read; otherwise getWriteValue() is the
     * value written.
     */
    @Override
    public StatusFlags sendCommand(ObjectBinding requestInfo) {
        String msg;
        // Stays null when the request is rejected by one of the checks below, matching the
        // contract above.
        StatusFlags sf = null;
        if (requestInfo == null) {
            msg = "requestInfo is null in readWrite";
            LOG.error(msg);
        } else {
            String groupAddress = requestInfo.getGroupAddress();
            DatapointType dptype = requestInfo.getDatapointType();
            if (groupAddress == null || groupAddress.isEmpty()) {
                msg = "group address in readWrite func is null or empty";
                LOG.error(msg);
            } else if (dptype == null || dptype.getCode() == null || dptype.getCode().isEmpty()) {
                msg = "datapointtype in readWrite func is null or empty";
                LOG.error(msg);
            } else {
                sf = new StatusFlags();
                if (requestInfo.isRead()) {
                    try {
                        // An unparsable address string throws here and is reported as a failed
                        // read instead of propagating.
                        GroupAddress gad = new GroupAddress(groupAddress);
                        String type = dptype.getCode();
                        // The datapoint type code is what lets the communicator return the read
                        // value, and accept the write value, as text in that type's format.
                        StateDP dp = new StateDP(gad, "", 0, type);
                        // Waits for the group response; a timeout, or a null communicator when
                        // connect has not succeeded, ends in the catch below.
                        String result = communicator.read(dp);
                        msg = "Groupaddress " + groupAddress + " read result: " + result;
                        LOG.info(msg);
                        sf.setSuccess(true);
                        sf.setValue(result);
                    } catch (Exception ex) {
                        msg = "Groupaddress " + groupAddress + " read failed: " + ex.getMessage();
                        sf.setSuccess(false);
                        sf.setError(ex.getMessage());
                        // A null value keeps sendCommands from forwarding a failed read to
                        // listeners.
                        sf.setValue(null);
                        LOG.logExceptionDetails(msg, ex, true);
                    }

                    try {
                        // Pauses 200 ms after every read, failed or not, so sendCommands with
                        // three reads takes at least 600 ms.
                        Thread.sleep(200);
                    } catch (Exception ex) {

                    }
                } else {
                    try {
                        GroupAddress gad = new GroupAddress(groupAddress);
                        StateDP dp = new StateDP(gad, "", 0, dptype.getCode());
                        // No value is set on a write, so sendCommands never forwards a write
                        // result to listeners.
                        communicator.write(dp, requestInfo.getWriteValue());
                        msg = "Groupaddress " + groupAddress + " value " + requestInfo.getWriteValue() + " write successfull";
                        LOG.info(msg);
                        sf.setSuccess(true);
                    } catch (Exception ex) {
                        msg = "Groupaddress " + groupAddress + " value " + requestInfo.getWriteValue() + " write failed: "
                                + ex.getMessage();
                        sf.setSuccess(false);
                        sf.setError(ex.getMessage());
                        LOG.error(msg);
                    }
                }
            }
        }
        return sf;
    }

    @Override
    public List<StatusFlags> sendCommands(List<ObjectBinding> infos) {
        // One entry per input in the same order, including null for each rejected request.
        List<StatusFlags> flags = new ArrayList<>();
        for (ObjectBinding info : infos) {
            StatusFlags sf = sendCommand(info);
            flags.add(sf);
            // Only reads set a value, so only successful reads reach listeners here.
            if (sf != null && sf.isSuccess() && sf.getValue() != null) {
                LOG.info("Listener(asenkron) - Feedback " + info.getGroupAddress() + " " + sf.getValue() + " commID="
                        + commId);
                for (KnxCommListener l : listeners) {
                    l.onValue(info.getGroupAddress(), sf.getValue(), true);
                }
            }
        }
        return flags;
    }

    @Override
    public void addListener(KnxCommListener listener) {
        // Replaces rather than adds: after two calls only the second listener receives values.
        listeners.clear();
        listeners.add(listener);
    }

    @Override
    public boolean isAlive() {
        // Reports the stored flag only; the link itself is not queried.
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean connect() {
        try {
            // Stays true only while the link is being built; both flags end false if any step
            // throws.
            connecting = true;
            TPSettings tpSettings = TPSettings.TP1;
            // Port 0 lets the operating system choose the local port.
            InetSocketAddress localEp = new InetSocketAddress(localAddress, 0);
            // The host is resolved to a numeric address first; an unknown host throws and connect
            // returns false.
            String hostname = InetAddress.getByName(host).getHostAddress();
            InetSocketAddress destEp = new InetSocketAddress(hostname, port);
            KNXNetworkLink link = new KNXNetworkLinkIP(1, localEp, destEp, true, tpSettings);
            communicator = new ProcessCommunicatorImpl(link);
            // New listener objects are attached to the new communicator and link on every connect.
            communicator.addProcessListener(new KnxProcessListener());
            link.addLinkListener(new KnxLinkListener());
            connecting = false;
            connected = true;
        } catch (Exception ex) {
            connecting = false;
            connected = false;
            LOG.error("connect e commID=" + commId + ", ex:" + ex.getMessage());
            ex.printStackTrace();
        }

        return connected;
    }

    @Override
    public void disconnect() {
        if (communicator != null) {
            // detach hands back the link the communicator was attached to, which is then closed;
            // calling disconnect when never connected only resets the flags.
            KNXNetworkLink link = communicator.detach();
            if (link != null) {
                link.close();
            }
        }
        connected = false;
        connecting = false;
    }

    @Override
    public String getKey() {
        return commId;
    }
}
