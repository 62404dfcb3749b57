/*
 * Runs a singleton instant-messaging client over a plain TCP socket. connect validates settings,
 * opens the socket, starts a reader thread and sends a login request. The reader decodes incoming
 * bytes as ISO-8859-9 into a shared buffer, cut into frames between "<tcp>" and "</tcp>" and
 * parsed as TcpMessage. Message, login and user-status frames update the static users list, saved
 * chats, stored credentials and notifications, and are reported to listeners. When the stream ends
 * or fails, the socket is closed and listeners hear that the connection is gone.
 */
package tr.bradetec.smarthome;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImSocketClient {
	private static final PrefixedLogger logger = new PrefixedLogger("IMClient");
	private Socket socket = null;
	private boolean running = false;
	private static ImSocketClient instance = null;
	/**
	 * Received text not yet consumed as a complete frame; written by the reader thread and emptied
	 * when the socket ends.
	 */
	private String buffer = "";
	private boolean connected = false;
	private boolean manualDisconnect = false;

	private String host = null;
	private int port = 0;
	private String deviceId = null;
	private String commId = null;

	public static class UserStatus {
		public String name = "";
		public int unreadCount = 0;
		public boolean online = false;

		@Override
		public String toString() {
			return name;
		}
	}

	private volatile boolean processing = false;

	public interface ImListener {
		void onConnectionChanged(boolean connected);

		void onUserStatusChanged(String user, boolean online);

		void onLoginChanged(boolean loggedIn);

		/** nullable */
		String getOpenChatId(TcpMessage msg);
	}

	/**
	 * Iteration uses a snapshot, so adding or removing listeners during a callback does not throw.
	 */
	private List<ImListener> listeners = new CopyOnWriteArrayList<ImListener>();
	private boolean loggedIn = false;

	private ImSocketClient() {

	}

	public static ImSocketClient getInstance() {
		if (instance == null) {
			instance = new ImSocketClient();
		}

		return instance;
	}

	/**
	 * Static and shared; entries are appended for unknown names by status and message handling,
	 * and no method here removes them.
	 */
	public static List<UserStatus> users = new ArrayList<UserStatus>();
	private Context context = null;
	private String username = "";
	private String password = "";
	

	public static void onUserStatusChanged(String user, boolean online) {
		for (UserStatus userStatus : ImSocketClient.users) {
			if (userStatus.name.equals(user)) {
				userStatus.online = online;
				return;
			}
		}
		// unknown user. add to list
		UserStatus userStatus = new UserStatus();
		userStatus.name = user;
		userStatus.online = online;
		ImSocketClient.users.add(userStatus);
	}

	public static int getUnreadCount(String user) {
		for (UserStatus userStatus : users) {
			if (userStatus.name.equals(user)) {
				return userStatus.unreadCount;
			}
		}

		// didnt found return 0
		return 0;
	}

	/**
	 * Unlike the other lookups it keeps scanning, so every entry with that name is reset.
	 */
	public static void clearUnreadCount(String user) {
		for (UserStatus userStatus : users) {
			if (userStatus.name.equals(user)) {
				userStatus.unreadCount = 0;
			}
		}
	}

	/**
	 * A sender not yet listed is added as online with one unread message.
	 */
	public static void incrementUnreadCount(String user) {
		for (UserStatus userStatus : users) {
			if (userStatus.name.equals(user)) {
				userStatus.unreadCount++;
				return;
			}
		}
		// unknown user. add to list
		UserStatus userStatus = new UserStatus();
		userStatus.name = user;
		userStatus.online = true;
		userStatus.unreadCount = 1;
		ImSocketClient.users.add(userStatus);
	}

	public static boolean isUserOnline(String user) {
		for (UserStatus userStatus : users) {
			if (userStatus.name.equals(user)) {
				return userStatus.online;
			}
		}
		return false;
	}

	/**
	 * Blocks in read on the thread started by connect; disconnect closes the socket, ending the
	 * read with an exception, and end of stream ends it too. Afterwards everything is closed, the
	 * buffer emptied, and resetLoginState reports the drop.
	 */
	private void receiveData() {
		InputStream is = null;
		try {
			is = socket.getInputStream();

			byte[] buf = new byte[socket.getReceiveBufferSize()];
			while (running) {
				int len = is.read(buf);
				if (len <= 0) {
					break;
				}
				if (!running) {
					break;
				}

				String msgStr = new String(buf, 0, len, "ISO-8859-9");
				logger.debug(len + " bytes received. received string: " + msgStr + " commID=" + commId);
				buffer += msgStr;
				if (!processing) {
					processIncomingData();
				}
			}
		} catch (Exception e) {
			logger.error("e on waitfordata commID=" + commId);
			e.printStackTrace();
		} finally {
			connected = false;
			try {
				if (is != null) {
					is.close();
				}
				if (socket != null) {
					socket.close();
				}
				buffer = "";
			} catch (Exception ex) {
			}
		}
		logger.debug("socket ended. commID=" + commId);
		resetLoginState();

	}

	private void resetLoginState() {
		loggedIn = false;

		for (ImListener listener : listeners) {
			listener.onConnectionChanged(false);
		}
	}

	/**
	 * Extracts every complete frame and keeps an incomplete one for the next read. For example
	 * "x<tcp>A</tcp><tcp>B" passes "<tcp>A" to TcpMessage (start tag kept, end tag cut), drops the
	 * leading "x" and leaves "<tcp>B" waiting. Any exception empties the whole buffer, discarding
	 * pending frames.
	 */
	private void processIncomingData() {
	
		try {
			while (true) {
				int startIndex = buffer.indexOf("<tcp>");
				if (startIndex != -1) {

					int endIndex = buffer.indexOf("</tcp>", startIndex);
					if (endIndex == -1) {
						break;
					}
					String text = buffer.substring(startIndex, endIndex);
					buffer = buffer.substring(endIndex + "</tcp>".length());

					TcpMessage tcp = new TcpMessage(text);

					if (tcp.type != null) {
						if (tcp.type.equals("MSG")) {
							logger.debug("mesaj geldi:" + tcp.message);
							tcp.to = AppSettings.getImLoginName(context);
							tcp.stampNow();
							ChatActivity.saveMessage(context, "IM_" + tcp.from, tcp);
							incrementUnreadCount(tcp.from);
							boolean showNotification = true;
							for (ImListener listener : listeners) {
								String openId = listener.getOpenChatId(tcp);
								// A listener showing the message list or the sender's own chat
								// suppresses the notification.
								if (openId != null && (openId.equals("MessagingFragment") || openId.equals(tcp.from))) {
									showNotification = false;
								}
							}
							if (showNotification) {
								String notificationText = "";

								// One user with unread messages gets a text naming that user; more
								// than one switches to the generic new-messages text.
								int unreadMsgCount = 0;
								for (UserStatus userStatus : users) {
									if (userStatus.unreadCount > 0) {
										unreadMsgCount++;
										notificationText = context.getString(R.string.msgReceivedMessageFromUser, userStatus.name);
									}
								}
								if (unreadMsgCount > 1) {
									notificationText = context.getString(R.string.msgReceivedNewMessages);
								}
								NotificationHelper.getInstance().showMessageNotification(context, context.getString(R.string.msgReceivedNewMessages),
										notificationText);
							}

						} else if (tcp.type.equals("INF")) {
							logger.debug("i geldi:" + tcp.code);
							if (tcp.code != null) {
								if (tcp.code.equals("LGN")) {
									// basarili login degistir.
									loggedIn = true;
									// The credentials sent by sendLogin are saved only once the
									// server confirms with code "LGN".
									AppSettings.setImLoginName(context, username);
									AppSettings.setImLoginPassword(context, password);

									for (ImListener listener : listeners) {
										listener.onLoginChanged(true);
									}
								}

							}
						} else if (tcp.type.equals("ERR")) {
							logger.debug("e geldi:" + tcp.code + " desc:" + tcp.description);
						} else if (tcp.type.equals("UST")) { // user status
							logger.debug("user status geldi:" + tcp.user + "-" + tcp.value);
							// user status
							boolean online = tcp.value.equals("1");
							onUserStatusChanged(tcp.user, online);

							for (ImListener listener : listeners) {
								listener.onUserStatusChanged(tcp.user, online);
							}
						} else {
							logger.debug("unknwon type:" + tcp.code);
						}
					}

				} else {
					break;
				}
			}
		} catch (Exception ex) {
			buffer = "";
			logger.error("e on processIncomingData " + ex.getMessage());
			ex.printStackTrace();

		}
	}

	public void addListener(ImListener listener) {
		listeners.add(listener);
	}

	/**
	 * Clearing running before closing lets the reader loop stop; manual is kept for
	 * isManualDisconnect.
	 */
	public void disconnect(boolean manual) {
		this.manualDisconnect = manual;
		try {
			running = false;
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		connected = false;

		logger.debug("disconnected commID=" + commId);

	}

	/**
	 * Returns false without connecting when MESSAGES is disabled, host or port is unset, or the
	 * login name is empty or "000". If already connected it only disconnects and returns false, so
	 * a second call reconnects. The reader thread starts before the login goes out so the reply is
	 * caught.
	 */
	public boolean connect(Context context) {

		try {
			this.context = context;
			if(!SmartHomeUtils.isEntryEnabled(context, "MESSAGES")){
				return false;
			}
			// manualDisconnect yalnız burada false olur; disconnect(true) onu true yapar
			this.manualDisconnect = false;

			this.host = AppSettings.getImServerIp(this.context);
			this.port = AppSettings.getImServerPort(this.context);
			this.deviceId = SmartHomeUtils.getLocalIp();
			this.commId = this.deviceId + "-" + this.host + ":" + this.port;
			if (this.host == null || this.host.isEmpty() || this.port == 0) {
				return false;
			}
			if (AppSettings.getImLoginName(context) == null || AppSettings.getImLoginName(context).isEmpty()) {
				return false;
			}
			if (AppSettings.getImLoginName(context).equals("000")) {
				return false;
			}
			if (connected) {
				this.disconnect(false);
				return false;
			}

			socket = new Socket();

			socket.connect(new InetSocketAddress(this.host, this.port), 20000);

			running = true;
			connected = true;

			logger.debug("connected commID=" + commId);

			new Thread(new Runnable() {
				@Override
				public void run() {
					receiveData();
				}
			}).start();

			// baglaninca login yap
			sendLogin();

		} catch (Exception e) {
			connected = false;
			resetLoginState();
			logger.error("connect e:" + e.getMessage() + " commID=" + commId);
			return false;
		}

		// Reached only on success; failures notify listeners through resetLoginState instead.
		for (ImListener listener : listeners) {
			listener.onConnectionChanged(connected);
		}
		return connected;
	}

	/**
	 * Returns false when not connected or on a write error. The writer is flushed but not closed,
	 * since closing a socket's stream closes the socket.
	 */
	public boolean send(String msg) {
		boolean result = false;
		try {
			if (connected) {
				BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
				OutputStreamWriter outs = new OutputStreamWriter(out, "ISO-8859-9");
				outs.write(msg);
				outs.flush();
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;

	}

	public void removeListener(ImListener listener) {
		listeners.remove(listener);
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isManualDisconnect() {
		return manualDisconnect;
	}

	public boolean isConnected() {
		return connected;
	}



	/**
	 * Keeps the credentials in fields so the "LGN" handler saves exactly what was sent.
	 */
	public void sendLogin() {
		username = AppSettings.getImLoginName(this.context);
		password = AppSettings.getImLoginPassword(this.context);
		send(TcpMessage.createLoginRequest(username, password));
	}

}
