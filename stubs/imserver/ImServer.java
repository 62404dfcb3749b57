/*
 * Stand-in for the IM (chat) server that the app's ImSocketClient connects to: a small working replacement,
 * written from the app's client (ImSocketClient, TcpMessage, MessagingFragment, ChatActivity).
 * Frames are <tcp>KEY=value;;...</tcp> in ISO-8859-9.
 *  LGN US,PW  -> INF COD=LGN, then UST US=u VAL=1|0 for every other user; the others get UST US=me VAL=1.
 *                refused: ERR COD=LGN DES=..., then the connection is closed.
 *  R_UST [US] -> UST for that user (or for every other user when US is missing).
 *  MSG TO,MSG -> relayed to TO as MSG FR=sender TO MSG; ERR COD=MSG when TO is not logged in.
 *  The client logs out by closing its socket -> the others get UST US=me VAL=0.
 * Run: java -cp target/classes imserver.ImServer <port> user:password [user:password ...]
 */
package imserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {
	static final Charset CS = Charset.forName("ISO-8859-9");
	private final Map<String, String> users;
	private final Map<String, Session> online = new ConcurrentHashMap<>();
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	private final ServerSocket server;

	/** users: name -> password */
	public ImServer(int port, Map<String, String> users) throws IOException {
		this.users = users;
		server = new ServerSocket(port);
	}

	public int port() {
		return server.getLocalPort();
	}

	public Set<String> onlineUsers() {
		return online.keySet();
	}

	public void start() {
		new Thread(() -> {
			try {
				while (true)
					new Session(server.accept()).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}, "ImServer").start();
	}

	public void stop() throws IOException {
		server.close();
		for (Session s : sessions)
			s.close();
	}

	static String frame(String... kv) {
		StringBuilder b = new StringBuilder("<tcp>");
		for (int i = 0; i < kv.length; i += 2)
			b.append(kv[i]).append('=').append(kv[i + 1]).append(";;");
		return b.append("</tcp>").toString();
	}

	String status(String user) {
		return frame("TP", "UST", "US", user, "VAL", online.containsKey(user) ? "1" : "0");
	}

	void push(String user) {
		for (Session s : online.values())
			if (!s.user.equals(user))
				s.send(status(user));
	}

	class Session extends Thread {
		final Socket socket;
		volatile String user;

		Session(Socket socket) {
			this.socket = socket;
			setDaemon(true);
			sessions.add(this);
		}

		synchronized void send(String frame) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame.getBytes(CS));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			StringBuilder buf = new StringBuilder();
			byte[] b = new byte[4096];
			int n, s, e;
			try (InputStream in = socket.getInputStream()) {
				while ((n = in.read(b)) > 0) {
					buf.append(new String(b, 0, n, CS));
					while ((s = buf.indexOf("<tcp>")) >= 0 && (e = buf.indexOf("</tcp>", s)) >= 0) {
						Map<String, String> m = new HashMap<>();
						for (String f : buf.substring(s + 5, e).split(";;"))
							if (f.indexOf('=') > 0)
								m.put(f.substring(0, f.indexOf('=')), f.substring(f.indexOf('=') + 1));
						buf.delete(0, e + 6);
						handle(m);
					}
				}
			} catch (IOException ex) {
				// connection dropped
			} finally {
				close();
				sessions.remove(this);
				if (user != null && online.remove(user, this))
					push(user);
			}
		}

		void handle(Map<String, String> m) {
			String type = m.getOrDefault("TP", ""), us = m.getOrDefault("US", "");
			if (type.equals("LGN")) {
				String pw = users.get(us);
				if (pw == null || !pw.equals(m.getOrDefault("PW", ""))) {
					send(frame("TP", "ERR", "COD", "LGN", "DES", "invalid user or password"));
					close();
					return;
				}
				user = us;
				Session old = online.put(us, this);
				if (old != null && old != this)
					old.close();
				send(frame("TP", "INF", "COD", "LGN"));
				for (String u : new TreeSet<>(users.keySet()))
					if (!u.equals(us))
						send(status(u));
				if (old == null)
					push(us);
			} else if (user == null) {
				send(frame("TP", "ERR", "COD", type, "DES", "not logged in"));
			} else if (type.equals("R_UST")) {
				if (us.isEmpty()) {
					for (String u : new TreeSet<>(users.keySet()))
						if (!u.equals(user))
							send(status(u));
				} else if (users.containsKey(us))
					send(status(us));
				else
					send(frame("TP", "ERR", "COD", type, "DES", "unknown user " + us));
			} else if (type.equals("MSG")) {
				String to = m.getOrDefault("TO", "");
				Session r = online.get(to);
				if (r == null)
					send(frame("TP", "ERR", "COD", type, "DES", to + " is not online"));
				else
					r.send(frame("TP", "MSG", "FR", user, "TO", to, "MSG", m.getOrDefault("MSG", "")));
			} else {
				send(frame("TP", "ERR", "COD", type, "DES", "unknown type"));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> users = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++)
			users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		ImServer s = new ImServer(Integer.parseInt(args[0]), users);
		s.start();
		System.out.println("IM server on port " + s.port() + ", users " + users.keySet());
	}
}
