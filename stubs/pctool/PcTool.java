/*
 * Stand-in for the PC configuration tool (host program) that drives DownloadDbActivity's TCP mode, written from the
 * app's CommClient. The app is the TCP client (txtRemoteIP/txtRemotePort, default port 3000); this tool listens and,
 * per connection, sends in order:
 *  <ReqInfo></ReqInfo>                              <- <ResInfo><DbVer>v</DbVer><SoftVer>s</SoftVer></ResInfo>
 *  <ReqUploadFile><Size>n</Size></ReqUploadFile>    <- <ResUploadFile>OK</ResUploadFile>, then the n raw bytes
 *                                                      (skipped when there is nothing to upload)
 *  <ReqDwlFile></ReqDwlFile>                        <- <ResDwlFile><Size>n</Size></ResDwlFile>, then n raw bytes
 * Run: java -cp target/classes pctool.PcTool <port> [dbFileToUpload|-] [fileToSaveDownload]
 */
package pctool;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PcTool {
	private final ServerSocket server;
	private final byte[] upload;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile String lastInfo, uploadReply;
	private volatile byte[] downloaded;

	/** upload: database file bytes sent with ReqUploadFile; null or empty skips that step */
	public PcTool(int port, byte[] upload) throws IOException {
		server = new ServerSocket(port);
		this.upload = upload;
	}

	public int port() {
		return server.getLocalPort();
	}

	public String lastInfo() {
		return lastInfo;
	}

	public String uploadReply() {
		return uploadReply;
	}

	public byte[] downloaded() {
		return downloaded;
	}

	/** waits until a session has completed (downloaded() set) */
	public boolean await(long millis) throws InterruptedException {
		return done.await(millis, TimeUnit.MILLISECONDS);
	}

	public void start() {
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					runSession(s);
				} catch (IOException e) {
					// session failed or server stopped
				}
			}
		}, "PcTool").start();
	}

	public void stop() throws IOException {
		server.close();
	}

	public void runSession(Socket s) throws IOException {
		s.setSoTimeout(30000);
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		send(out, "<ReqInfo></ReqInfo>");
		lastInfo = readUntil(in, "</ResInfo>");
		if (upload != null && upload.length > 0) {
			send(out, "<ReqUploadFile><Size>" + upload.length + "</Size></ReqUploadFile>");
			uploadReply = readUntil(in, "</ResUploadFile>");
			if (uploadReply.contains(">OK<")) {
				out.write(upload);
				out.flush();
				// the app does not confirm the file; a request arriving with its last bytes would be taken as file data
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
		}
		send(out, "<ReqDwlFile></ReqDwlFile>");
		String head = readUntil(in, "</ResDwlFile>");
		byte[] d = new byte[Integer.parseInt(head.substring(head.indexOf("<Size>") + 6, head.indexOf("</Size>")))];
		new DataInputStream(in).readFully(d);
		downloaded = d;
		done.countDown();
	}

	static void send(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	static String readUntil(InputStream in, String end) throws IOException {
		StringBuilder b = new StringBuilder();
		while (b.indexOf(end) < 0) {
			int c = in.read();
			if (c < 0)
				throw new EOFException("closed before " + end);
			b.append((char) c);
		}
		return b.toString();
	}

	public static void main(String[] args) throws Exception {
		byte[] up = args.length > 1 && !args[1].equals("-") ? Files.readAllBytes(Paths.get(args[1])) : null;
		PcTool t = new PcTool(Integer.parseInt(args[0]), up);
		t.start();
		System.out.println("PC tool listening on port " + t.port() + "; connect the app to it");
		while (!t.await(1000)) {
		}
		System.out.println(t.lastInfo() + "\n" + t.uploadReply() + "\ndownloaded " + t.downloaded().length + " bytes");
		if (args.length > 2)
			Files.write(Paths.get(args[2]), t.downloaded());
		t.stop();
	}
}
