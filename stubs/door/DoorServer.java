/*
 * Stand-in for the door controller's HTTPS API and the door camera's snapshot URL (devices), written from the app's
 * OpenDoorTask, ImageDownloadTask and AppSettings (getSwitchUrl, getIpCamSnapshotUrl). One HTTPS port; the intercom
 * URL in the app settings is https://<host>:<port>. Basic auth is checked on every request (401 when wrong).
 *  <url>/api/switch/ctrl?switch=1&action=on  -> {"success":true}; other switch/action -> {"success":false,"e":{...}}
 *  <url>/api/camera/snapshot (https default), <url>/snapshot/view4.jpg (http default) -> a small PNG
 * Any method is accepted.
 * Run: java -cp target/classes door.DoorServer <port> <user> <password> [p12File] [imageFile]
 */
package door;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


public class DoorServer {
	public static final String DEFAULT_P12 = "stubs/miniserver/miniserver.p12";
	/** 2x2 RGB PNG */
	public static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mMwaDgARAwQCgAmDgXBRiC7vgAAAABJRU5ErkJggg==");
	private final HttpsServer server;
	private final String auth;
	private final byte[] image;
	private final AtomicInteger doorOpens = new AtomicInteger(), snapshots = new AtomicInteger();

	public DoorServer(int port, String user, String password) throws Exception {
		this(port, user, password, DEFAULT_P12, PNG);
	}

	public DoorServer(int port, String user, String password, String p12File, byte[] image) throws Exception {
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(miniserver.MiniServer.serverContext(new java.io.File(p12File))));
		server.createContext("/", this::handle);
		this.auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.image = image;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** authorized switch=1&action=on requests */
	public int doorOpens() {
		return doorOpens.get();
	}

	/** authorized snapshot requests */
	public int snapshots() {
		return snapshots.get();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange x) throws IOException {
		String given = x.getRequestHeaders().getFirst("Authorization");
		String path = x.getRequestURI().getPath();
		List<String> query = Arrays.asList(String.valueOf(x.getRequestURI().getQuery()).split("&"));
		if (given == null || !given.trim().equals("Basic " + auth)) {
			reply(x, 401, "application/json", json(false, "unauthorized"));
		} else if (path.equals("/api/switch/ctrl")) {
			boolean ok = query.contains("switch=1") && query.contains("action=on");
			if (ok)
				doorOpens.incrementAndGet();
			reply(x, 200, "application/json", json(ok, "unknown switch or action"));
		} else if (path.equals("/api/camera/snapshot") || path.equals("/snapshot/view4.jpg")) {
			snapshots.incrementAndGet();
			reply(x, 200, "image/png", image);
		} else {
			reply(x, 404, "application/json", json(false, "not found"));
		}
	}

	static byte[] json(boolean success, String error) {
		String s = success ? "{\"success\":true}" : "{\"success\":false,\"e\":{\"description\":\"" + error + "\"}}";
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		byte[] img = args.length > 4 ? Files.readAllBytes(Paths.get(args[4])) : PNG;
		DoorServer s = new DoorServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : DEFAULT_P12, img);
		s.start();
		System.out.println("Door server on https://<host>:" + s.port() + " (set it as the intercom HTTP URL)");
	}
}
