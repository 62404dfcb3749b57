/*
 * Repeatedly fetches a snapshot image from the URL given as the first parameter, using basic
 * authentication, and shows it in an ImageView, with a progress bar visible from the start of each
 * fetch until an image arrives. The loop runs until cancel() sets the flag and sleeps retryDelayMs
 * between fetches; that delay grows by 250 ms after each failed attempt. HTTPS connections get
 * OpenDoorTask's default SSL context and hostname verifier. Defaults are 2000 ms and admin/admin,
 * changeable with setRetryDelay and setCredentials before the task runs.
 */
package tr.bradetec.smarthome.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import tr.bradetec.smarthome.PrefixedLogger;

public class ImageDownloadTask extends AsyncTask<String, Bitmap, Void> {
	private Context context;
	private ImageView imageView;
	private ProgressBar progressBar;
	private String currentUrl = "";
	private static final PrefixedLogger log = new PrefixedLogger("DownloadImageTask");
	private String username = "admin";
	private String password = "admin";
	private String basicAuthHeader() {
		String userPassword = username + ":" + password;
		// NO_WRAP keeps the encoded "user:password" on one line, as the header value cannot
		// contain line breaks.
		return new String(Base64.encode(userPassword.getBytes(), Base64.NO_WRAP));
	}
	private int retryDelayMs = 2000;
	private boolean cancelled = false;

	public ImageDownloadTask(Context context, ImageView imageView, ProgressBar progressBar) {
		this.context = context;
		this.imageView = imageView;
		this.progressBar = progressBar;
	}

	@Override
	protected Void doInBackground(String... params) {
		log.debug("doInBackground triggered");
		
		// keeps fetching snapshots until the task is canceled
		while (!cancelled) {
			try {
				// A null value tells onProgressUpdate to show the progress bar for the fetch that
				// follows.
				publishProgress((Bitmap) null);
				
				currentUrl = params[0];
				URL url = new URL(currentUrl);
				
				OpenDoorTask.useDefaultSslContext();
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if (currentUrl.toLowerCase().contains("https:")) {
					HttpsURLConnection sconn = (HttpsURLConnection) conn;
					sconn.setHostnameVerifier(OpenDoorTask.defaultHostnameVerifier);
				}
				conn.setRequestProperty("Authorization", "Basic " + basicAuthHeader());

				conn.setRequestMethod("GET");
				conn.setDoOutput(false); // no request body: output enabled would turn the GET into a POST
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				
				int resCode = conn.getResponseCode();
				// Any status below 400 is decoded; if the body is not an image, decodeStream
				// yields null and publishing it shows the progress bar again.
				if (resCode < 400) {
					Bitmap bm = BitmapFactory.decodeStream(conn.getInputStream());
					publishProgress(bm);
				} else {
					log.debug("conn response code is bad status: " + resCode  + ", url:" + currentUrl);
				}
				conn.disconnect();
				
			} catch (Exception e) {
				log.logExceptionDetails("error on doinbackground", e, true);
				// Each failure adds 250 ms, so from the default the waits run 2000, 2250, 2500.
				retryDelayMs += 250;
			}
			
			// A delay of zero or less ends the loop after one successful fetch; after a failure,
			// though, the delay has already grown, so setRetryDelay(0) becomes 250 and polling
			// continues.
			if (retryDelayMs <= 0)
				break;
			
			try {
				Thread.sleep(retryDelayMs);
			} catch (Exception e) {}
		}
		
		return null;
	}

	/**
	 * This only sets the flag the loop checks before each fetch, so the loop ends after the
	 * current fetch and sleep, and onPostExecute still runs afterwards.
	 */
	public void cancel() {
		if (cancelled) {
			log.debug("task is already canceled");
		} else {
			log.debug("task canceled");
			cancelled = true;
		}
	}
	
	public void setRetryDelay(int interval) {
		this.retryDelayMs = interval;
	}
	
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected void onPostExecute(Void result) {
		log.debug("onPostExecute triggered");

	}
	
	@Override
	protected void onProgressUpdate(Bitmap... values) {
		super.onProgressUpdate(values);
		
		try {
			if (progressBar != null) {
				if (values[0] == null) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.bringToFront();
					log.debug("progress bar visible");
					
				} else {
					progressBar.setVisibility(View.GONE);
					log.debug("progress bar invisible");
				}
			}
			
			if (values != null && values[0] != null) {
				imageView.setImageBitmap(values[0]);
				log.debug("ip cam snapshot viewed");
			}
		} catch(Exception e) {
			log.logExceptionDetails("error on setImageBitmap", e, true);
		}
	}
}
