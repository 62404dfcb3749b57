/*
 * Runs a TCP client on a background thread that connects to a host and port, then reads from the
 * socket until the stream ends, an error occurs or disconnect is called. Incoming text is added to
 * a buffer and checked for three tagged requests. An info request is answered with the database
 * and software versions. An upload request switches the loop into binary mode to receive a
 * database file of the announced size and write it at the local database path. A download request
 * streams the local database back. Connection, status and progress events are reported through
 * publishProgress, tagged by their first value.
 */
package tr.bradetec.smarthome;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.Socket;

import org.apache.http.util.ByteArrayBuffer;

import knx.model.KeyValueUtil;
import tr.bradetec.smarthome.database.DatabaseManager;

public class CommClient extends AsyncTask<Void, String, Void>{
	private static final PrefixedLogger log = new PrefixedLogger(CommClient.class.getSimpleName());

	private Context context = null;
	private String host = null;
	private String port = null;
	private Socket socket = null;
	/**
	 * Set true by connect and cleared by disconnect from another thread; the receive loop checks
	 * it before and after every read.
	 */
	private boolean connected = false;
	/**
	 * Text received so far; it grows across reads until handleRequest matches a complete request
	 * and clears it, so a request split over several reads is still found.
	 */
	private String buffer = "";
	/**
	 * receivingFile puts the loop into binary mode; fileSize is the byte count announced by the
	 * upload request and receivedBytes the count received so far.
	 */
	private boolean receivingFile = false;
	private int fileSize = 0;
	private int receivedBytes = 0;

	public CommClient(Context context, String host, String port) {
		this.context = context;
		this.host = host;
		this.port = port;
	}

	/**
	 * Returns false instead of throwing on failure; the wrappers are not closed, because closing
	 * them would close the socket's stream and with it the socket.
	 */
	private boolean sendString(String message) {
		boolean result = false;
		try {
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			OutputStreamWriter osw = new OutputStreamWriter(bos, "US-ASCII");
			osw.write(message);
			osw.flush();
			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private boolean sendBytes(byte[] data, int length) {
		boolean result = false;
		try {
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			bos.write(data, 0, length);
			bos.flush();
			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private boolean connect() {
		boolean result = true;

		try {
			// A non-numeric port throws here and is reported the same way as a failed connection.
			int usePort = Integer.parseInt(port);
			socket = new Socket(host, usePort);
			connected = true;
			// A null second value signals success; on failure it carries the exception message.
			this.publishProgress("connect", null);

		} catch (Exception e) {
			e.printStackTrace();
			this.publishProgress("connect", e.getMessage());
			result = false;
		}

		return result;
	}

	private void receiveLoop() {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = socket.getInputStream();

			int read = 0;
			// Both buffers start at the socket's receive buffer size; ByteArrayBuffer grows as
			// file data is appended.
			byte[] inputBuffer = new byte[socket.getReceiveBufferSize()];
			ByteArrayBuffer fileBuffer = new ByteArrayBuffer(socket.getReceiveBufferSize());
			// A read returning -1 at end of stream ends the loop; disconnect closing the socket
			// makes the blocked read throw, which ends it through the catch.
			while (connected && (read = is.read(inputBuffer)) > 0) {
				if (!connected){
					break;
				}

				if (receivingFile) {
					fileBuffer.append(inputBuffer, 0, read);
					receivedBytes += read;
					this.publishProgress("file", "progress", "" + receivedBytes, "" + fileSize);
					// check file
					if (receivedBytes >= fileSize) {
						// With a size of 5000 and reads of 3000 then 2000, the second read brings
						// the count to 5000, and the buffered bytes are written to the database
						// path.
						receivingFile = false;
						String dbPath = context.getDatabasePath("smart_home").toString();
						fos = new FileOutputStream(dbPath);
						fos.write(fileBuffer.toByteArray());
						fileBuffer.clear();
						this.publishProgress("file", "completed", "" + receivedBytes, "" + fileSize);
					}
				}
				else {
					// received text start
					String tmp = new String(inputBuffer, 0, read, "ISO-8859-1");
					System.out.println(read + " bytes received. received string: " + tmp);
					// ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes
					// without loss.
					buffer = buffer + tmp;
					System.out.println("Incoming data: " + buffer);
					// send to status screen
					this.publishProgress("ondata", buffer);
					// handle incoming request
					handleRequest();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (fos != null){
					fos.close();
				}
				if (is != null) {
					is.close();
				}
				if (socket != null) {
					socket.close();
				}

				buffer = "";

			} catch (Exception e) {
			}
		}

		System.out.println("Socket ended.");
		// Reached after both normal and failed endings, because the catch swallows exceptions, so
		// a disconnect is always reported.
		this.publishProgress("disconnect");
	}

	/**
	 * Checks in a fixed order: info, then upload, then download. Only the first match is handled,
	 * and the buffer is cleared after it. With no match the buffer is kept so later data can
	 * complete a request.
	 */
	private void handleRequest(){
		String value = KeyValueUtil.extractValue(buffer, "<ReqInfo>", "</ReqInfo>");
		if (value != null) {
			// ReqInfo
			System.out.println("Info requested.");
			this.publishProgress("status", "Cihaz bilgisi istendi.");
			// get db version from db manager
			DatabaseManager dm = new DatabaseManager(context);
			String version = dm.getDatabaseVersion();
			String infoMessage = "<ResInfo><DbVer>"+version+"</DbVer>";
			version = SmartHomeUtils.getVersion();
			infoMessage += "<SoftVer>"+version+"</SoftVer>";
			infoMessage += "</ResInfo>";
			if (sendString(infoMessage)) {
				// send success
				this.publishProgress("status", "Cihaz bilgisi gonderildi.");
			} else {
				this.publishProgress("status", "Cihaz bilgisi gonderilemedi!.");
			}
			buffer = "";
		} else {
			value = KeyValueUtil.extractValue(buffer, "<ReqUploadFile>", "</ReqUploadFile>");
			if (value != null) {
				// ReqUploadFile
				value = KeyValueUtil.extractValue(buffer, "<Size>", "</Size>");
				System.out.println("Db upload requested. File size:" + value);
				// set receiving mode
				fileSize = Integer.parseInt(value);
				// From here every following read is treated as file data; the size came from a
				// Size tag anywhere in the same buffer.
				receivingFile = true;
				receivedBytes = 0;
				this.publishProgress("file", "progress", "" + receivedBytes, "" + fileSize);
				// send response
				String infoMessage = "<ResUploadFile>OK</ResUploadFile>";
				if (sendString(infoMessage)) {
					// send success
					this.publishProgress("status", "Veritabani dosyası alınacak.");
				} else {
					this.publishProgress("status", "Veritabani transfer işlemine geçilemedi!");
				}
				buffer = "";
			} else {
				value = KeyValueUtil.extractValue(buffer, "<ReqDwlFile>", "</ReqDwlFile>");
				if (value != null) {
					// ReqDwlFile
					sendDatabaseFile();
					buffer = "";
				}
			}
		}
	}

	/**
	 * Sends the size header, pauses 1.5 s, then streams the file in chunks of at most 3 KB with a
	 * 0.5 s pause after each, reporting progress after every chunk; any exception ends the
	 * transfer without a report.
	 */
	private void sendDatabaseFile(){
		int totalSentBytes = 0;
		RandomAccessFile dbFileAccess = null;
		try {
			String dbPath = context.getDatabasePath("smart_home").toString();
			File dbFile = new File(dbPath);
			dbFileAccess = new RandomAccessFile(dbFile, "r");
			// send size
			String message = "<ResDwlFile><Size>"+dbFileAccess.length()+"</Size>";
			message = message + "</ResDwlFile>";
			sendString(message);
			// wait for a short time
			try {
				Thread.sleep(1500);
			} catch (Exception e) {
			}
			// send file binary
			int bufferSize = 3 * 1024;
			byte[] buffer = new byte[bufferSize];
			int readBytes = 0;

			this.publishProgress("fileupload", "progress", "0", ""+dbFileAccess.length());

			while (totalSentBytes < dbFileAccess.length()) {
				// For a length of 7000 the chunks are 3072, 3072, then bufferSize drops to 856 for
				// the last one.
				if (totalSentBytes + bufferSize > dbFileAccess.length()) {
					bufferSize = (int) dbFileAccess.length() - totalSentBytes;
				}
				readBytes = dbFileAccess.read(buffer, 0, bufferSize);
				totalSentBytes += readBytes;
				sendBytes(buffer, readBytes);
				// receivedBytes is reused here to hold the count sent.
				receivedBytes = totalSentBytes;
				this.publishProgress("fileupload", "progress", "" + totalSentBytes, "" + dbFileAccess.length());

				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

			}

			this.publishProgress("fileupload", "completed", "" + totalSentBytes, "" + dbFileAccess.length());

		} catch (Exception e) {
		} finally {
			try {
				if (dbFileAccess != null)
					dbFileAccess.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected Void doInBackground(Void... voids) {
		// The receive loop runs only after a successful connect; a failed connect has already
		// reported its error.
		if (connect()) {
			receiveLoop();
		}
		return null;
	}

	/**
	 * Meant to be called from another thread: clearing the flag and closing the socket makes the
	 * blocked read in receiveLoop end.
	 */
	public void disconnect() {
		try {
			connected = false;
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
