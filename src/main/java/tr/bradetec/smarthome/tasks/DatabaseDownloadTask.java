/*
 * Downloads the app's database file from a server over a socket, by default SSL with trust anchors
 * loaded from a bundled PKCS12 resource. The work runs in three stages: connect, send the user and
 * password to request file info and read the size, then request the file and read until that many
 * bytes have arrived, writing them to the "smart_home" database path. Any stage that fails
 * publishes an "ERROR" entry and returns false. Progress entries are string arrays whose first
 * element is INFO, ERROR or SUCCESS. onPostExecute closes the streams and socket; onCancelled
 * closes only the socket.
 */
package tr.bradetec.smarthome.tasks;

import knx.model.KeyValueUtil;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.ByteArrayBuffer;

import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.knx.KnxMessage;

public class DatabaseDownloadTask extends AsyncTask<Void, String, Boolean> {
	private static final PrefixedLogger log = new PrefixedLogger("DwlDbTask");
	private Socket socket = null;
	private boolean useSsl = true;
	private Context context;
	private String host;
	private String port;
	private String user;
	private String password;
	/**
	 * fileSize comes from the file info reply; bytesReceived counts payload bytes. Both have
	 * getters for showing download progress.
	 */
	private int fileSize = 0;
	private int bytesReceived = 0;
	
	InputStream input = null;
	BufferedOutputStream output = null;
	OutputStreamWriter outputWriter = null;
	
	public DatabaseDownloadTask(Context context, String host, String port, String user, String password) {
		this.context = context;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	public int getFileSize() {
		return fileSize;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		publishProgress("INFO", context.getString(R.string.msgDwlDbConnecting));
		try {
			// A port string that is not a number throws here and is reported as a connection
			// failure.
			int prt = Integer.parseInt(port);

			if (useSsl) {
				// create key store, trust manager and context for secure
				// socket connection using knx pkcs12 certificate
				InputStream keyStoreStream = context.getResources().openRawResource(R.raw.makelknxpkcs12);
				String trustPasswordDefault = "KEYSTORE_PASSWORD";
				String protocol = "SSL";
				String trustStoreProtocol = TrustManagerFactory.getDefaultAlgorithm();

				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(keyStoreStream, trustPasswordDefault.toCharArray());
				keyStoreStream.close();

				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(trustStoreProtocol);
				trustFactory.init(keyStore);

				SSLContext sslContext = SSLContext.getInstance(protocol);
				// Only trust managers are passed, with no key managers, so the server certificate
				// is checked against the bundled key store and no client certificate is offered.
				sslContext.init(null, trustFactory.getTrustManagers(), new SecureRandom());

				socket = sslContext.getSocketFactory().createSocket();

				// The SSL branch waits at most 10 seconds to connect; the plain socket constructor
				// uses no explicit timeout.
				socket.connect(new InetSocketAddress(host, prt), 10000);
			} else {
				socket = new Socket(host, prt);
			}
			publishProgress("INFO", context.getString(R.string.msgDwlDbConnected));
		} catch (Exception e) {
			log.logException("cannot connect to download db", e);
			publishProgress("ERROR", context.getString(R.string.msgDwlDbCannotConnect), e.getMessage());

			return false;
		}

		try {
			publishProgress("INFO", context.getString(R.string.msgDwlDbRequestingDbInfo));

			output = new BufferedOutputStream(socket.getOutputStream());
			outputWriter = new OutputStreamWriter(output, "US-ASCII");
			outputWriter.write("<ReqFileInfo><Usr>" + user + "</Usr><Pwd>" + password + "</Pwd></ReqFileInfo>");
			outputWriter.flush();

			input = socket.getInputStream();

			byte[] buffer = new byte[socket.getReceiveBufferSize()];
			int readBytes = 0;
			String readString = "";
			// Chunks are appended until the whole reply forms a complete FileInfo or knx element;
			// ISO-8859-1 maps each byte to exactly one character. A reply that is neither keeps
			// the loop reading.
			while ((readBytes = input.read(buffer)) > 0) {
				readString += new String(buffer, 0, readBytes, "ISO-8859-1");

				if (readString.startsWith("<FileInfo>") && readString.endsWith("</FileInfo>")) {
					// The text between <Size> and </Size> becomes the expected byte count; text
					// that is not a number fails here and ends the task.
					String sz = KeyValueUtil.extractValue(readString, "<Size>", "</Size>");
					try {
						fileSize = Integer.parseInt(sz);
						
						publishProgress("INFO", context.getString(R.string.msgDwlDbFileSize, fileSize));
					} catch (Exception e) {
						log.logException("error on converting file size to int", e);
						publishProgress("ERROR", context.getString(R.string.msgDwlDbErrorConvertingFileSize), e.getMessage());
						
						return false;
					}

					break;
				} else if (readString.startsWith("<knx>") && readString.endsWith("</knx>")) {
					KnxMessage resp = new KnxMessage(readString);
					// LGNF gets the wrong-password message, any other non-empty error is shown
					// with its text, and an empty error keeps the loop reading.
					if (resp.error.equals("LGNF")) {
						publishProgress("ERROR", context.getString(R.string.msgDwlDbPasswordNotOK));

						return false;
					} else if (!resp.error.isEmpty()) {
						publishProgress("ERROR", context.getString(R.string.msgDwlDbError), resp.error);

						return false;
					}
				}
			}
			// stream ended before the file info: reported as an error, no file is requested
			if (readBytes <= 0)
				throw new java.io.EOFException();
		} catch (Exception e) {
			log.logException("error on requesting file info", e);
			publishProgress("ERROR", context.getString(R.string.msgDwlDbError), e.getMessage());

			return false;
		}
		
		// start downloading file
		try {
			BufferedOutputStream requestOutput = new BufferedOutputStream(socket.getOutputStream());
			OutputStreamWriter requestWriter = new OutputStreamWriter(requestOutput, "US-ASCII");
			requestWriter.write("<ReqFile>100</ReqFile>");
			requestWriter.flush();

			byte[] buffer = new byte[socket.getReceiveBufferSize()];
			int readBytes = 0;
			
			// The whole file is held in memory in this growing buffer before anything is written.
			ByteArrayBuffer baus = new ByteArrayBuffer(socket.getReceiveBufferSize());
			while (true) {
				readBytes = input.read(buffer);
				// stream ended early: reported as an error, nothing is written to the database file
				if (readBytes <= 0)
					throw new java.io.EOFException();

				baus.append(buffer, 0, readBytes);
				
				bytesReceived += readBytes;
				
				publishProgress("INFO", context.getString(R.string.msgDwlDbProgress));
				
				// Reading stops once the running total reaches the announced size; for a size of
				// 2048 read as 1500 and then 548 bytes, the loop ends after the second read.
				if (bytesReceived >= fileSize)
					break;
			}
			
			// The file is written only after the full download, so a connection that fails part
			// way leaves the existing database file untouched.
			String targetPath = context.getDatabasePath("smart_home").toString();
			FileOutputStream fos = new FileOutputStream(targetPath);
			fos.write(baus.toByteArray());
			fos.close();
			publishProgress("SUCCESS", context.getString(R.string.msgDwlDbOK));
		} catch (Exception e) {
			log.logException("error on requesting file", e);
			
			publishProgress("ERROR", context.getString(R.string.msgDwlDbError), e.getMessage());

			return false;
		}
		
		return true;
	}
	
	/**
	 * Each resource is closed in its own try block, so one failing close does not skip the others.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		try {
			if (input != null)
				input.close();
		} catch (Exception ex1) {
		}

		try {
			if (outputWriter != null)
				outputWriter.close();
		} catch (Exception ex2) {
		}

		try {
			if (output != null)
				output.close();
		} catch (Exception ex3) {
		}

		try {
			if (socket != null)
				socket.close();
		} catch (Exception ex4) {
		}
	}

	public int getBytesReceived() {
		return bytesReceived;
	}
	
	/**
	 * AsyncTask does not call onPostExecute after a cancel, so the socket is closed here; that
	 * also makes a read blocked in doInBackground fail and leave through its error branch.
	 */
	@Override
	protected void onCancelled(Boolean result) {
		log.debug("canceling DwlDbTask with " + result);
		
		super.onCancelled(result);

		try {
			if (socket != null)
				socket.close();
		} catch (Exception ex4) {
		}
	}

}
