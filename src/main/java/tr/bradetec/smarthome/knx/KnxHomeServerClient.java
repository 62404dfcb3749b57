/*
 * Keeps one TCP connection, optionally wrapped in TLS, to a KNX gateway service and exchanges text
 * frames delimited by <knx> and </knx>. connect opens the socket, logs in and starts a background
 * thread running waitForData. That thread appends incoming bytes to receiveBuffer and, unless a
 * synchronous read is in progress, hands complete frames to processIncomingData, which dispatches
 * them to listeners, the alarm check and the clock sync. sendCommand sends a single read or write;
 * for a read it sets readWriteActive and polls the shared buffer itself for about five seconds, so
 * the reader thread only buffers meanwhile. sendCommands batches group-address reads into
 * multi-read requests, and listeners receive connection state as codes 1 connected, 2 connecting
 * and 3 disconnected.
 */
package tr.bradetec.smarthome.knx;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import knx.model.DatapointType;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import knx.model.StatusFlags;
import tr.bradetec.smarthome.ActivationCodes;
import tr.bradetec.smarthome.AlarmController;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.database.DatabaseManager;

/**
 * Class that handles network communication with the KNXer service.
 */
public class KnxHomeServerClient implements KnxLink {
   private static final PrefixedLogger logger= new PrefixedLogger("KnxHomeServerComm");
   
   /**
    * Static, so every client instance shares the same cache; sendLogin adds an entry the first
    * time a link id logs in and reuses it on every later connect of that id.
    */
   public static List<KeyedItem> sessions = new ArrayList<>();
   private Socket socket = null;
   private boolean running = false;
   /**
    * Received text not yet cut into frames. The reader thread appends to it under the instance
    * lock, and both processIncomingData and the polling loop in sendCommand remove complete frames
    * from its front, leaving any partial frame for a later read.
    */
   private String receiveBuffer = "";
   private List<KnxCommListener> listeners = new ArrayList<>();
   private boolean connected = false;
   private boolean connecting = false;
   private GatewayInfo config = null;
   private String host = null;
   private int port = 0;
   @SuppressWarnings("unused")
   private String appId = null;
   private String commId = null;
   @SuppressWarnings("unused")
   private boolean stopped = false;
   /**
    * True while sendCommand waits for a reply. It is volatile so the reader thread sees the change
    * at once and only buffers frames instead of dispatching them.
    */
   private volatile boolean readWriteActive = false;
   private boolean useTls = true;
   private Context context = null;
   private int connectAttempts = 0;
   private int connectCount = 0;
   private Calendar lastConnectTime = null;
   private Calendar lastDisconnectTime = null;
   private int bytesSent = 0;
   private int bytesReceived = 0;
   private Calendar lastDataTime = null;
   /**
    * Set by requestStatus and cleared by any incoming data or by disconnect, so a caller can tell
    * that a status request went unanswered.
    */
   private boolean awaitingReply = false;
   /**
    * Stays empty until a frame carries a version; from then on requestStatus sends a keep-alive
    * instead of a state request.
    */
   private String knxVersion=""; 
   /**
    * Gateway clock from the last dated frame; serverTime below holds the local clock at the moment
    * it was parsed, and syncDateTime compares the two.
    */
   private Calendar knxTime = null;
   private Calendar serverTime = null;
   private String username;
   private String password;

   /**
    * Only copies connection settings from the gateway record; no network I/O happens until connect
    * is called.
    */
   public KnxHomeServerClient(Context context, GatewayInfo gatewayInfo) {
      this.context = context;
      this.appId = SmartHomeUtils.getLocalIp(); 
      this.host = SmartHomeUtils.getLocalOrExternalValue(gatewayInfo);
      this.port = SmartHomeUtils.getPort(gatewayInfo);
      this.username = gatewayInfo.getUser();
      this.password = gatewayInfo.getPassword();
      // The key built here is what getKey returns and what every listener callback receives to
      // identify this link.
      this.commId = KnxCommManager.buildKey(gatewayInfo);
      this.config = gatewayInfo;
   }
 
   /**
    * Turns a UI value into the even-length hex string the gateway expects. A SCALE percentage
    * becomes 0 to 255 by multiplying by 2.55 and truncating, e.g. 50 gives 127, hex 7f; TEMP and
    * LUX go through the float codec. Word values map to 01 or 00. Null or empty input is returned
    * unchanged, and a non-numeric SCALE value throws NumberFormatException.
    */
   public static String toKnxValue(DatapointType dpt, String value) {
      if (value != null && ! value.isEmpty()) {
         if(dpt==DatapointType.SCALE)
            value= Integer.toHexString((int) (Integer.parseInt(value) * 2.55));
         if(dpt==DatapointType.TEMP || dpt==DatapointType.LUX)
            value= KnxFloatCodec.encodeFloat(Double.parseDouble(value));
         if(value.equals("on"))
            value="01";
         if(value.equals("off"))
            value="00";
         if(value.equals("start"))
            value="01";
         if(value.equals("stop"))
            value="00";
         if(value.equals("up"))
            value="00";
         if(value.equals("down"))
            value="01";
         if(value.equals("decrease"))
            value="00";
         if(value.equals("increase"))
            value="01";
         // Padding keeps whole hex bytes: SCALE 4 gives 10.2, truncated to 10, hex a, sent as 0a.
         if(value.length() % 2 != 0)
            value= "0"+value;
      }

      return value;
   }
   
   /**
    * Stores the version and the gateway and local clock readings from a STTIND or KEEPALIVE frame
    * into the gateway record, then saves the record. When the clocks differ by ten minutes (600000
    * ms) or more, the record is marked synchronized and the frame was a status indication, it also
    * sends a router-flagged KEEPALIVE carrying the local time as yyyy-MM-dd HH:mm.
    */
   private void syncDateTime(KnxMessage msg,boolean isStatusIndResponse) { 
      boolean configModified=false;
      
      if(msg.version!=null && !msg.version.isEmpty())
      {
         knxVersion = msg.version;
         config.setVersion(knxVersion);
         configModified=true;
      }
       
      if(msg.date!=null && !msg.date.isEmpty())
      {
         try{
            knxTime = Calendar.getInstance();
            knxTime.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(msg.date));
            serverTime = Calendar.getInstance();
            // Both clocks are written back in the same yyyyMMddHHmmss pattern the gateway used, so
            // the record compares like with like.
            config.setKnxerDate(new SimpleDateFormat("yyyyMMddHHmmss").format(knxTime.getTime()));
            config.setMobilDate(new SimpleDateFormat("yyyyMMddHHmmss").format(serverTime.getTime()));
            configModified=true;
         }catch (Exception ex) {
            logger.logExceptionDetails("KNXer tarih cevirirken hata olustu.", ex, true);
         } 
      } 
      
      if(configModified)
      {
         try{
            long date1InMillis =knxTime.getTimeInMillis();
            long date2InMillis =serverTime.getTimeInMillis();
            long differenceInMillis = date2InMillis - date1InMillis; 
            // The absolute difference lets a gateway clock that is ahead or behind both count;
            // gateway 12:00:00 against phone 12:11:00 gives 660000 ms, which is over the limit.
            differenceInMillis = differenceInMillis < 0 ? differenceInMillis * -1 : differenceInMillis; 
            if (differenceInMillis >= 600000 && config.isSynchronized() && isStatusIndResponse)
            {
               KnxMessage res = new KnxMessage();
               res.command="KEEPALIVE";
               res.routerFlag=true;
               res.date= new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime());
               logger.debug("sending date sync to KNXer...");
               sendMessage(res.toString());
            }
            
            // The record is saved whenever the version or date changed, whether or not a sync
            // message was sent.
            DatabaseManager databaseManager = new DatabaseManager(context);
            databaseManager.saveKnxLink(config);
         }catch (Exception ex) {
            logger.logExceptionDetails("Knxlink versiyon ve tarih bilgisi kaydedilemedi!", ex, true);
         }
      } 
   }
   
   /**
    * Writes the whole message through a fresh writer over the socket stream and flushes. The
    * wrappers are not closed, since closing them would close the socket's stream. Any exception,
    * including a null socket before connect, is printed and reported as false. bytesSent counts
    * characters, which equals bytes for the single-byte ISO-8859-9 charset that sendMessage
    * passes.
    */
   private boolean sendData(String message, Charset charset) {
      // keep the password out of the log
      String loggedMessage = message;
      if (message != null && password != null && !password.isEmpty())
         loggedMessage = message.replace(password, "***");
      logger.debug("sendData " + loggedMessage);
      boolean success = false;
      try {
         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
         OutputStreamWriter  outputStreamWriter = new OutputStreamWriter(bufferedOutputStream, charset);
         outputStreamWriter.write(message);
         outputStreamWriter.flush();
         success = true;
         this.bytesSent += message.length(); 
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return success;
   }
 
   /**
    * Reverses toKnxValue for display. SWITCH 01 and 00 become on and off. SCALE hex is divided by
    * 2.55 and truncated, so 7f, which is 127, shows as 49. TEMP and LUX decode to one decimal
    * place, formatted in the default locale.
    */
   private String fromKnxValue(DatapointType dpt, String value) {
      if (value == null || value.isEmpty()) {
         return value;
      } 
      
      if(dpt==DatapointType.SWITCH){
         if(value.equals("01"))
            value="on";
         if(value.equals("00"))
            value="off";
      }
      
      if(dpt==DatapointType.SCALE)
         value =""+(int)(Integer.parseInt(value,16) / 2.55);
      if(dpt==DatapointType.TEMP || dpt==DatapointType.LUX)
         value =String.format("%.1f", KnxFloatCodec.decodeFloat(value));
      
      return value;
   }
    
   /**
    * Records the disconnect time and reports status 3 to each listener. It runs once the reader
    * loop has ended, whether that came from disconnect or from a socket error.
    */
   private void notifyDisconnected() {
      stopped = ! running;
      lastDisconnectTime = Calendar.getInstance();
      for (KnxCommListener listener: listeners) {
         listener.onConnectionStatus(getKey(), 3); // disconnected
      }
   }

   private void sendLogin() {
      // Session ids are cached per link id in a static list shared by all clients. The first
      // login for an id uses the device hash.
      String session = KeyedItem.findTextById(sessions, config.getId());
      if (session == null) {
         session = ActivationCodes.getDeviceHash(context);
         sessions.add(new KeyedItem(session, config.getId()));
      }
      // The login frame goes out before connect starts the reader thread, so the reply waits in
      // the socket until waitForData reads it.
      String ls = KnxMessage.loginRequest(session, username, password).toString();
      sendMessage(ls);
   }
   
   /**
    * Reader loop, run on its own thread started by connect. The bytes of each read are decoded as
    * ISO-8859-9, appended to receiveBuffer and then parsed unless sendCommand is polling. The loop
    * ends when read returns zero or less, when running is cleared, or when read throws, as it does
    * after disconnect closes the socket. The finally block then marks the link down, drops the
    * buffered text and closes the stream and socket before listeners hear of the disconnect.
    */
   private void waitForData() {
      InputStream in = null;
      FileOutputStream fos = null;
      try {
         in = socket.getInputStream();
         byte[] buffer = new byte[socket.getReceiveBufferSize()];

         int read;
        
         // running is checked again after read returns, so data that arrives after disconnect is
         // discarded rather than parsed.
         while(running && (read = in.read(buffer)) > 0 && running) {
            this.bytesReceived += read;
            
            // Locked because sendCommand removes frames from this same buffer on the caller's
            // thread.
            synchronized (this) {
               receiveBuffer += new String(buffer, 0, read,"ISO-8859-9");
            }
            this.lastDataTime = Calendar.getInstance();
            // Any incoming data, not only a status frame, counts as the reply to requestStatus.
            awaitingReply = false; 

             //do not process buffer if there is an active read/write in progress
             if(!readWriteActive)
                processIncomingData();
         }
      } catch(Exception e) {
         logger.error("exception on waitForData commID=" + commId + ", exception message:" + e.getMessage());
      } finally {
         connected = false;
         connecting = false;
         receiveBuffer = "";
         if (fos != null)
            try { fos.close(); } catch(Exception e) { }
         if (in != null)
            try { in.close(); } catch(Exception e) { }
         try { if (socket != null) socket.close(); } catch(Exception e) { }
      }
      logger.debug("socket ended. commID=" + commId);
      notifyDisconnected();
   }
       
   /**
    * Removes every complete <knx>...</knx> frame from the front of receiveBuffer and dispatches
    * it, leaving a trailing partial frame for the next call. Each extracted substring keeps the
    * opening tag but not the closing one, and any text before the opening tag is discarded along
    * with the frame. The method holds the same lock as the buffer append, so a frame is never
    * split between threads.
    */
   private synchronized void processIncomingData() {
      try {
         String completeMessage = null;
         
         while(true) {

            int createDlmtrPos = receiveBuffer.indexOf("<knx>");
            
            if(createDlmtrPos == -1)  // block hasn't arrived.
               break;
            
            int completeDlmtrPos = receiveBuffer.indexOf("</knx>", createDlmtrPos);
            
            if(completeDlmtrPos == -1)  // block hasn't arrived.
               break;
             
            completeMessage = receiveBuffer.substring(createDlmtrPos, completeDlmtrPos);            
            logger.debug("received knx: " + completeMessage + " commID=" + commId);
            
            // The frame is removed before it is parsed, so a frame that fails to parse is not seen
            // again.
            receiveBuffer = receiveBuffer.substring(completeDlmtrPos + "</knx>".length());
         
            KnxMessage msg = new KnxMessage(completeMessage);
            
            // Error codes are checked first, and an error frame is handled no further: LGNF
            // reaches listeners as error 1, EHSH as error 3, and IAF is only logged.
            if (msg.error.equals("LGNF")) {
               logger.error("knx login error received!");
               for (KnxCommListener listener: listeners) {
                  listener.onError(getKey(), 1, "");
               }
               continue;
            }
            

            if (msg.error.equals("EHSH")) {
               logger.error("db hash mismatch!");
               for (KnxCommListener listener: listeners) {
                  listener.onError(getKey(), 3, "");
               } 
               continue;
            }
            
            if (msg.error.equals("IAF")) {
               logger.error("knx ind address error received!");
               continue;
            } 
            
            // FB and WR frames report a group value to every listener and then to the alarm check.
            // An alarm failure is caught here so the remaining frames in the buffer still get
            // processed.
            if (msg.command.equals("FB") || msg.command.equals("WR")) {
                  for (KnxCommListener listener: listeners) {
                     listener.onValue(msg.groupAddress, msg.value, false);
                  } 
                  
                  try {
                     AlarmController.checkAlarms(msg.groupAddress, msg.value);
                  } catch (Exception e) {
                     logger.logException("error while checking alarm: " + e.getMessage(), e);
                  }
            } 
            else if (msg.command.equals("STTIND")) {
                  syncDateTime(msg,true);
            } 
            else if (msg.command.equals("KEEPALIVE")) { 
               syncDateTime(msg,false);
            } 
            else if (msg.command.equals("TSKSAVE") || msg.command.equals("TSKGET")) {
               for (KnxCommListener listener: listeners) {
                  listener.onMessage(commId, config, msg);
               } 
            }
            else logger.warn("unknown knx command is received -> " + completeMessage);
         }
      } catch(Exception e) { 
         // Any failure drops the whole buffer, so frames and partial text after the failing point
         // are lost.
         receiveBuffer = "";
         logger.error("error on processIncomingData " + e.getMessage()); 
         e.printStackTrace();
      } 
   }

   @Override
   public StatusFlags sendCommand(ObjectBinding requestInfo) {
      
      StatusFlags status = null;
      if (requestInfo == null)
         logger.error("requestInfo is null in readWrite");
      else { 
         String group = requestInfo.getGroupAddress();
         DatapointType datapointType = requestInfo.getDatapointType();
         if (group == null || group.isEmpty())
            logger.error("group address in readWrite func is null or empty");
         else if (datapointType == null || datapointType.getCode() == null || datapointType.getCode().isEmpty()) {
            logger.error("datapointtype in readWrite func is null or empty");
         } else {
            status = new StatusFlags();
            try {
               String ls=null;

               if(requestInfo.isRead()) {
                  ls=KnxMessage.readRequest(requestInfo.getGroupAddress()).toString();
               } else { 
                  DatapointType dpt= requestInfo.getDatapointType(); 
                  String knxValue= toKnxValue(dpt,requestInfo.getWriteValue());
                  ls=KnxMessage.writeRequest(requestInfo.getGroupAddress(),knxValue,dpt.getCode()).toString();
               } 

               // Set before sending so the reply is only buffered by the reader thread and found
               // here. The finally block clears it on every path.
               readWriteActive = true;


               boolean suc = this.sendMessage(ls);
               status.setSuccess(suc);
               if(suc && requestInfo.isRead()) {
                  int i;
                  // Each pass takes at most one frame, so a burst of other frames delays the match
                  // by 5 ms per frame. Frames for other addresses are passed to listeners. Error
                  // frames are reported and then still go through the value check, unlike in
                  // processIncomingData.
                  for(i = 0; i < 1000; i++) {
                     Thread.sleep(5);

                     // the reader thread appends to the same buffer, so a frame is taken out under its lock
                     synchronized (this) {
                        try {
                           int createDlmtrPos = receiveBuffer.indexOf("<knx>");
              
                           if(createDlmtrPos != -1) {  // block hasn't arrived.      
                              int completeDlmtrPos = receiveBuffer.indexOf("</knx>", createDlmtrPos);
            
                              if(completeDlmtrPos != -1){  // block hasn't arrived.
                                 String completeMessage = receiveBuffer.substring(createDlmtrPos, completeDlmtrPos);            
            
                                 receiveBuffer = receiveBuffer.substring(completeDlmtrPos + "</knx>".length());

                                 KnxMessage msg = new KnxMessage(completeMessage);

                                 if (msg.error.equals("LGNF")) {
                                    logger.error("knx login error received!");

                                    for (KnxCommListener listener: listeners) {
                                       listener.onError(getKey(), 1, "");
                                    }
                                 } 

                                 if (msg.error.equals("EHSH")) {
                                    logger.error("db hash mismatch!");

                                    for (KnxCommListener listener: listeners) {
                                       listener.onError(getKey(), 3, "");
                                    } 
                                 }

                                 if (msg.error.equals("IAF")) {
                                    logger.error("knx ind address error received!");
                                 } 

                                 if (msg.command != null && (msg.command.equals("FB") || msg.command.equals("WR"))) {
                                    try {
                                       AlarmController.checkAlarms(msg.groupAddress, msg.value);
                                    } catch (Exception e) {
                                       logger.logException("e while triggering alarm in read: " + e.getMessage(), e);
                                    }

                                    // Only a value for the requested group address ends the wait;
                                    // an FB or WR for another address keeps polling.
                                    if(msg.groupAddress != null && msg.groupAddress.equals(requestInfo.getGroupAddress())) {
                                       status.setValue(fromKnxValue(requestInfo.getDatapointType(), msg.value));
                                       break;
                                    } else { 
                                       for (KnxCommListener listener: listeners) {
                                          listener.onValue(msg.groupAddress, msg.value, false);
                                       }
                                    } 
                                 }
                              }
                           }
                        } catch (Exception e) {
                           // On a parse failure the whole buffer is dropped and polling goes on,
                           // so the reply may then never be found.
                           receiveBuffer = "";
                           logger.error("error processing readwrite " + e.getMessage());
                           e.printStackTrace();
                        }
                     }
                  }

                  // i reaches 1000 only when no matching frame arrived, so the value is cleared.
                  // After a match, the rest of the buffer is parsed right away.
                  if (i == 1000)
                     status.setValue(null);
                  else if(receiveBuffer.length()>1)
                     processIncomingData();
               }

            } catch (Exception ex) {
               // A send or interruption failure reports false with the exception message and no
               // value.
               status.setSuccess(false);
               status.setError(ex.getMessage());
               status.setValue(null);
            } finally {
               readWriteActive = false;
               // Frames the reader thread only buffered meanwhile (a write's echo among them) are
               // handled now, not when the next data happens to come in.
               if (receiveBuffer.length() > 1)
                  processIncomingData();
            }

         }
      }

      return status;
   }
   
   @Override
   public List<StatusFlags> sendCommands(List<ObjectBinding> requests) {
      List<StatusFlags> statuses = new ArrayList<StatusFlags>();
      List<String> messages = new ArrayList<String>();
      for (ObjectBinding requestInfo: requests) {
         StatusFlags status = new StatusFlags();
         String group = requestInfo.getGroupAddress();
         DatapointType datapointType = requestInfo.getDatapointType();
         
         if (! isAlive()) {
            logger.error("knxhomeserver is not connected!");
            status.setSuccess(false);
         }
         else if (group == null || group.isEmpty()) {
            logger.error("ga in readAsync func is null or empty");
            status.setSuccess(false);
         }
         else if (datapointType == null || datapointType.getCode() == null || datapointType.getCode().isEmpty()) {
            logger.error("dpt in readAsync func is null or empty");
            status.setSuccess(false);
         } 
         else {
            messages.add(requestInfo.getGroupAddress());
            if(messages.size() > 100){
                  sendMessage(KnxMessage.readMultipleRequest(messages).toString()); 
                  messages.clear();
            }
            status.setSuccess(true); 
         } 
         statuses.add(status);
      }
      
      if(messages.size()>0) 
         sendMessage(KnxMessage.readMultipleRequest(messages).toString());
       
      return statuses;
   }

   @Override
   public void addListener(KnxCommListener listener) {
      listeners.clear();
      listeners.add(listener);
      if (connecting)
         listener.onConnectionStatus(getKey(), 2); // connecting
      else if (connected)
         listener.onConnectionStatus(getKey(), 1); // connected
      else
         listener.onConnectionStatus(getKey(), 3); // disconnected
   }

   @Override
   public boolean isAlive() {
      return connected;
   }

   /**
    * Sends message given through parameter to destination.
    * 
    * @param message The message to send.
    * @return True on success, false otherwise.
    */
   public boolean sendMessage(String message) {
      // Every frame is encoded in ISO-8859-9, the same charset the reader uses to decode.
      Charset charset=Charset.forName("ISO-8859-9");
      return sendData(message,charset);
   }

   @Override
   public boolean isConnecting() {
      return connecting;
   }

   @Override
   public boolean connect() {
      
      try {
         connecting = true;
         for (KnxCommListener listener: listeners)
            listener.onConnectionStatus(getKey(), 2); // connecting
         
         connectAttempts++;
         socket = new Socket();
         socket.connect(new java.net.InetSocketAddress(host, port), 20000);
   
         if (useTls) {
            InputStream certInput = context.getResources().openRawResource(R.raw.makelknxpkcs12);
            String alg = TrustManagerFactory.getDefaultAlgorithm();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(certInput, "KEYSTORE_PASSWORD".toCharArray());
            certInput.close();
   
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg);
            tmf.init(keyStore);
   
            //Creating SSLContext object
            SSLContext sslCtx = SSLContext.getInstance("SSL");
           
            //Initializing the SSLContext object
            sslCtx.init(null, tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory sf = sslCtx.getSocketFactory();
            // The final true makes closing the TLS socket also close the plain socket beneath it.
            socket = sf.createSocket(socket, host, port,true);
         }

         connectCount++;
         lastConnectTime = Calendar.getInstance();
         lastDataTime = Calendar.getInstance();
         lastDisconnectTime = null;

         for (KnxCommListener listener: listeners)
            listener.onConnectionStatus(getKey(), 1); // connected

         // running has to be true before the reader thread starts; otherwise its loop would exit
         // at once.
         running = true;
         connecting = false;
         connected = true;
         logger.debug("connected commID=" + commId);
         
         try{
            // The login is sent after a 100 ms pause, and only then does the reader thread start.
            Thread.sleep(100);
         }catch (Exception e) {
            
         }
         sendLogin();
         new Thread(new Runnable() { @Override public void run() { waitForData(); } }).start();
      } catch (Exception ex) {
         connected = false;
         connecting = false;
         logger.error("connect error:" + ex.getMessage() + " commID=" + commId);
         ex.printStackTrace();
         for (KnxCommListener listener: listeners) { 
            listener.onError(getKey(), 2, ex.getMessage());
            listener.onConnectionStatus(getKey(), 3); // disconnected
         }
      }
      
      return connected;
   }

   @Override
   public void disconnect() {
      try {
         running = false;
         if (socket != null)
            socket.close();
      } catch (Exception ex) {
         logger.error("disconnect exception " + ex.getMessage());
      }
      awaitingReply = false;
      connected = false;
      connecting = false;
      logger.debug("disconnected commID=" + commId);
   }

   @Override
   public String getKey() {
      return commId;
   }

   public boolean isTimedOut() {
      // True once 60 seconds pass with no incoming data. lastDataTime is first set by a successful
      // connect, so the check must not be made before one.
      return (Calendar.getInstance().getTimeInMillis() - lastDataTime.getTimeInMillis()) >= 60000; 
   }

   public boolean isAwaitingReply() {
      return awaitingReply;
   }

   /**
    * Sends a keep-alive once a version is known, otherwise a state request. It marks a reply as
    * awaited until data arrives and returns the send result.
    */
   public boolean requestStatus() {
      String message = null;
      awaitingReply = true;
      
      if(knxVersion!=null && !knxVersion.isEmpty())
         message = KnxMessage.keepAliveRequest();
      else
         message = KnxMessage.stateRequest();
      
      return sendMessage(message);
   }
   
   /**
    * Builds a multi-line summary with the link key cut to 25 characters plus an ellipsis, the
    * uptime, the connect and disconnect times, and the counters. Uptime runs to now while
    * connected, or to the last disconnect. Hours wrap at 24, so 90061 seconds show as 1sa 1dk 1sn.
    */
   public String getStatusText(){
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM HH:mm:ss");
      String connectDuration;
      if (lastConnectTime == null)
         connectDuration = "not connected.";
      else {
         long durationSec;
         if (lastDisconnectTime == null)
            durationSec = (Calendar.getInstance().getTimeInMillis() - lastConnectTime.getTimeInMillis()) / 1000;
         else
            durationSec = (lastDisconnectTime.getTimeInMillis() - lastConnectTime.getTimeInMillis()) / 1000;
         long sec = durationSec % 60;
         long min = (durationSec / 60) % 60;
         long hour = (durationSec / 3600) % 24;
         connectDuration = String.format("%dsa %ddk %dsn", hour, min, sec);
      }
      
      String commId = this.commId;
      if (commId.length() > 25)
         commId = commId.substring(0, 25) + "...";
      
      StringBuilder sb = new StringBuilder()
      .append(commId).append("\n")
      .append("uptime: ").append(connectDuration).append("\n")
      .append("last connect: ");

      if (lastConnectTime == null)
         sb.append("not connected.");
      else 
         sb.append(dateFormat.format(lastConnectTime.getTime()));

      sb.append("\n").append("last disconnect: ");

      // With no disconnect recorded, the connect time decides between never connected and still
      // connected.
      if (lastDisconnectTime == null)
         if (lastConnectTime == null)
            sb.append("not connected.");
         else
            sb.append("still connected.");
      else
         sb.append(dateFormat.format(lastDisconnectTime.getTime()));

      // Traffic below 1024 is shown in bytes, otherwise in truncated kilobytes, so 2600 bytes sent
      // shows as 2KB.
      sb.append("\n").append("num. of connect: ").append(connectCount)
         .append("\n").append("num. of connect attemp: ").append(connectAttempts)
         .append("\n").append("sent: ").append(bytesSent < 1024 ? bytesSent + "bytes" : (bytesSent / 1024) + "KB")
         .append("\n").append("received: ").append(bytesReceived < 1024 ? bytesReceived + "bytes" : ( bytesReceived / 1024) + "KB")
         .append("\n");
      
      return sb.toString();
   }
    
}
