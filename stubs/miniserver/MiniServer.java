/*
 * Stand-in for the home's mini server, the box that commands the KNX bus. It is not rebuilt: this is a plain
 * program on loopback, written from the app's client code (tasks/DatabaseDownloadTask, knx/KnxHomeServerClient,
 * knx/KnxMessage, fragments/ScanMiniServerDialog) so that code can run. One TLS port serves the database download
 * and the KNX session (the app uses the same port for both); UDP 9998 answers the LAN scan (bound to all addresses,
 * since a broadcast does not reach a socket bound to 127.0.0.1: run the scan in a network namespace). There is no bus:
 * group values live in a map, and a write is stored and echoed to every logged-in client as FB.
 * Run: java -cp target/classes miniserver.MiniServer <port> <user> <password> <db-file> [keystore]
 */
package miniserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MiniServer {
	public static final String VERSION = "4.4"; // tasks (TSKGET/TSKSAVE) need 4.4 or later
	public static final int DISCOVERY_PORT = 9998;
	private static final Charset CS = Charset.forName("ISO-8859-9"); // the client's charset, one byte per char
	private static final char[] KEY_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();
	private static final Pattern FRAME = Pattern.compile("<(knx|ReqFileInfo|ReqFile)>(.*?)</\\1>", Pattern.DOTALL);

	private final int tlsPort;
	private final String user, password;
	private final File dbFile, keystore;
	private final Map<String, String> values = new ConcurrentHashMap<>(), written = new ConcurrentHashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private volatile String tasks = "", expectedHash = null;
	private volatile long clockOffset = 0;
	private ServerSocket server;
	private DatagramSocket udp;

	/** keystore null: stubs/miniserver/miniserver.p12 relative to the working directory (the project root). */
	public MiniServer(int tlsPort, String user, String password, File dbFile, File keystore) {
		this.tlsPort = tlsPort;
		this.user = user;
		this.password = password;
		this.dbFile = dbFile;
		this.keystore = keystore != null ? keystore : new File("stubs/miniserver/miniserver.p12");
	}

	/** A TLS server context holding the key pair of the given PKCS12 file (the door stand-in uses it too). */
	public static SSLContext serverContext(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Opens the TLS port on 127.0.0.1 (port 0: any free one, see getPort). */
	public void start() throws Exception {
		server = serverContext(keystore).getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Conn c = new Conn(server.accept());
					conns.add(c);
					daemon(() -> serve(c));
				}
			} catch (IOException e) {
				// server socket closed
			}
		});
	}

	/** Answers the scan's "DISCOVER_BRADETEC_MINI_SERVER" on UDP 9998 with "<discovery><name>…</name></discovery>". */
	public void startDiscovery() throws IOException {
		udp = new DatagramSocket(DISCOVERY_PORT);
		daemon(() -> {
			byte[] b = new byte[1000];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					udp.receive(p);
					if (new String(b, 0, p.getLength(), CS).trim().equals("DISCOVER_BRADETEC_MINI_SERVER")) {
						byte[] r = "<discovery><name>MiniServer</name></discovery>".getBytes(CS);
						udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				// socket closed
			}
		});
	}

	public void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
		}
		if (udp != null)
			udp.close();
		for (Conn c : conns)
			c.close();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Sets a group value without telling clients (read replies use it). */
	public void put(String ga, String value) {
		values.put(ga, value);
	}

	public String get(String ga) {
		return values.get(ga);
	}

	/** The last value a client wrote to ga (WR), or null. */
	public String getWritten(String ga) {
		return written.get(ga);
	}

	/** A bus telegram: stores the value and sends it as FB to every logged-in client; returns how many got it. */
	public int push(String ga, String value) {
		values.put(ga, value);
		int n = 0;
		for (Conn c : conns)
			if (c.loggedIn && c.send(fb(ga, value)))
				n++;
		return n;
	}

	public String getTasks() {
		return tasks;
	}

	public void setTasks(String tasks) {
		this.tasks = tasks;
	}

	/** Non-null: a login whose HASH differs gets ERR=EHSH (database hash mismatch). Null (default): any hash. */
	public void setExpectedHash(String hash) {
		expectedHash = hash;
	}

	/** Offset of this server's clock from the machine's, in ms; a date sync from the client sets it. */
	public long getClockOffset() {
		return clockOffset;
	}

	public void setClockOffset(long ms) {
		clockOffset = ms;
	}

	private void serve(Conn c) {
		try {
			InputStream in = c.socket.getInputStream();
			byte[] b = new byte[8192];
			String buf = "";
			int n;
			while ((n = in.read(b)) > 0) {
				buf += new String(b, 0, n, CS);
				Matcher m = FRAME.matcher(buf);
				int end = 0;
				while (m.find()) {
					handle(c, m.group(1), m.group(2));
					end = m.end();
				}
				buf = buf.substring(end);
			}
		} catch (IOException e) {
			// client gone
		} finally {
			c.close();
			conns.remove(c);
		}
	}

	private void handle(Conn c, String tag, String body) throws IOException {
		if (tag.equals("ReqFileInfo")) {
			// DatabaseDownloadTask: FileInfo with the size, or a <knx> frame whose ERR is LGNF on a wrong login
			c.fileAllowed = user.equals(between(body, "<Usr>", "</Usr>")) && password.equals(between(body, "<Pwd>", "</Pwd>"));
			c.send(c.fileAllowed ? "<FileInfo><Size>" + dbFile.length() + "</Size></FileInfo>" : "<knx>ERR=LGNF;</knx>");
			return;
		}
		if (tag.equals("ReqFile")) {
			if (c.fileAllowed)
				c.send(Files.readAllBytes(dbFile.toPath()));
			return;
		}
		// KnxMessage: "KEY=value;" pairs, the last ";" may be missing
		String m = body.endsWith(";") ? body : body + ";";
		String cmd = val(m, "CMD");
		if (cmd.equals("LGN")) {
			if (!user.equals(val(m, "USR")) || !password.equals(val(m, "PWD")))
				c.send("<knx>ERR=LGNF;</knx>");
			else if (expectedHash != null && !expectedHash.equals(val(m, "HASH")))
				c.send("<knx>ERR=EHSH;</knx>");
			else {
				c.loggedIn = true;
				c.send(status("STTIND"));
			}
			return;
		}
		if (!c.loggedIn)
			return;
		switch (cmd) {
		case "STTREQ":
			c.send(status("STTIND"));
			break;
		case "KEEPALIVE":
			// with DATE (yyyy-MM-dd HH:mm) it is the client's date sync
			String date = val(m, "DATE");
			if (!date.isEmpty()) {
				try {
					clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime() - System.currentTimeMillis();
				} catch (java.text.ParseException e) {
				}
			}
			c.send(status("KEEPALIVE"));
			break;
		case "RD":
		case "RDM":
			// addresses the bus does not know get no answer
			StringBuilder sb = new StringBuilder();
			for (String ga : val(m, "GA").split(",")) {
				String v = values.get(ga);
				if (v != null)
					sb.append(fb(ga, v));
			}
			if (sb.length() > 0)
				c.send(sb.toString());
			break;
		case "WR":
			written.put(val(m, "GA"), val(m, "VAL"));
			push(val(m, "GA"), val(m, "VAL"));
			break;
		case "TSKGET":
			c.send("<knx>CMD=TSKGET;PARAM1=" + tasks + ";</knx>");
			break;
		case "TSKSAVE":
			// the client keeps the returned list only when PARAM2 is not empty
			tasks = val(m, "PARAM1");
			c.send("<knx>CMD=TSKSAVE;PARAM1=" + tasks + ";PARAM2=OK;</knx>");
			break;
		default:
		}
	}

	private String status(String cmd) {
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
		return "<knx>CMD=" + cmd + ";VER=" + VERSION + ";DATE=" + date + ";</knx>";
	}

	private static String fb(String ga, String value) {
		return "<knx>CMD=FB;GA=" + ga + ";VAL=" + value + ";</knx>";
	}

	/** As the client's KeyValueUtil: the last "KEY=…;" match, "" when absent. */
	private static String val(String msg, String key) {
		return between(msg, key + "=", ";");
	}

	private static String between(String text, String start, String end) {
		Matcher m = Pattern.compile(Pattern.quote(start) + "(.*?)" + Pattern.quote(end)).matcher(text);
		String v = "";
		while (m.find())
			v = m.group(1);
		return v;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "miniserver");
		t.setDaemon(true);
		t.start();
	}

	private static class Conn {
		final Socket socket;
		volatile boolean loggedIn, fileAllowed;

		Conn(Socket socket) {
			this.socket = socket;
		}

		boolean send(String text) {
			return send(text.getBytes(CS));
		}

		synchronized boolean send(byte[] b) {
			try {
				socket.getOutputStream().write(b);
				socket.getOutputStream().flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: miniserver.MiniServer <port> <user> <password> <db-file> [keystore]");
			System.exit(2);
		}
		MiniServer s = new MiniServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
				args.length > 4 ? new File(args[4]) : null);
		s.start();
		s.startDiscovery();
		System.out.println("mini server stand-in: TLS 127.0.0.1:" + s.getPort() + ", discovery UDP " + DISCOVERY_PORT);
		Thread.currentThread().join();
	}
}
