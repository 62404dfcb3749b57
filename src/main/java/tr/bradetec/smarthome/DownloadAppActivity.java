/*
 * Downloads an APK from the URL typed by the user into the public Downloads folder, shows a
 * percentage while it arrives, and opens the system package installer only if the file's package
 * name and signatures match the running app. A button click starts a DownloadTask whose background
 * step streams the file and publishes tagged pairs that handleProgress applies to the views on the
 * UI thread. onPostExecute then passes the saved path, or null after a failure, to installApk. The
 * task is an inner class, so it updates the activity's views directly.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class DownloadAppActivity extends Activity
{
	private static final PrefixedLogger LOG = new PrefixedLogger(DownloadAppActivity.class.getSimpleName());
	
	private EditText urlInput;
	private Button downloadButton;
	private ProgressBar progressBar;
	private TextView percentText;
	private TextView resultText;
	
	/**
	 * Needs to run after setContentView, because every findViewById here looks in the inflated
	 * layout.
	 */
	private void initViews()
	{
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		urlInput = (EditText) findViewById(R.id.txtDownloadUrl);
		downloadButton = (Button) findViewById(R.id.btnDownload);
		progressBar = (ProgressBar) findViewById(R.id.pbDownload);
		percentText = (TextView) findViewById(R.id.tvPercent);
		resultText = (TextView) findViewById(R.id.tvResult);
		
		urlInput.setText("http://203.0.113.10/smarthome.apk");
		
		setTitle(R.string.title_activity_download_app);
		// getTitle returns the resource title set just above, so the version is appended to it
		// rather than replacing it.
		setTitle(getTitle() + " " + SmartHomeUtils.getVersion());
		
		resultText.setText("");
		
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// A new task is created on every click because an AsyncTask instance can be
				// executed only once.
				new DownloadTask(DownloadAppActivity.this).execute(urlInput.getText().toString());
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_app);

		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
		}
		// Returns true for every item, so every selection counts as handled, not only Home.
		return true;
	}

	public class DownloadTask extends AsyncTask<String, String, String>
	{
		private Context context;

		public DownloadTask(Context context)
		{
			this.context = context;
		}
		
		/**
		 * A null result means the download failed and its error was already shown through a "Msg"
		 * update, so nothing is done.
		 */
		protected void installApk(String result)
		{
			if (result != null)
			{
				if (!hasSameSigner(result))
				{
					LOG.debug("Downloaded .apk is not signed like the installed app");
					resultText.setText("Dosya imzası doğrulanamadı.");
					return;
				}
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(result)), "application/vnd.android.package-archive");
				LOG.debug("About to install new .apk");
				context.startActivity(intent);
			}
		}
		
		/**
		 * Parses the archive without installing it and compares its package name and signature
		 * array with the installed app's; Arrays.equals needs the same signatures in the same
		 * order. An unparsable archive (null info), a missing or empty signature list, or a lookup
		 * failure for this app all return false.
		 */
		private boolean hasSameSigner(String apkPath)
		{
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
				PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				if (archive == null || archive.signatures == null || archive.signatures.length == 0)
					return false;
				return context.getPackageName().equals(archive.packageName)
						&& Arrays.equals(archive.signatures, installed.signatures);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return false;
			}
		}
		
		/**
		 * Each update is a pair: a tag, then a value; "Per" carries a percentage from 0 to 100 as
		 * text and "Msg" carries status text.
		 */
		protected void handleProgress(String... progress)
		{
			if (progress != null)
			{
				if (progress[0] == "Per")
				{
					int percent = Integer.parseInt(progress[1]);
					progressBar.setProgress(percent);
					percentText.setText("%" + percent);
				}
				else if (progress[0] == "Msg")
				{
					resultText.setText(progress[1]);					
				}
			}
		}
		
		protected String downloadFile(String... params)
		{
			// The file name is fixed, so each download overwrites the previous one.
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/smarthome.apk";
			
			LOG.debug("path is " + path);
			
			try
			{
				publishProgress("Msg", "Dosya indiriliyor...");

				URL url = new URL(params[0]);
				
				URLConnection con = url.openConnection();
				con.connect();
				int length = con.getContentLength();
				
				InputStream in = new BufferedInputStream(url.openStream());
				OutputStream out = new FileOutputStream(path);
				byte buffer[] = new byte[10 * 1024];
				long totalLength = 0;
				int read = 0;
				while ((read = in.read(buffer)) != -1)
				{
					totalLength += read;
					// The 100L makes the product a long so large files don't overflow int; for
					// example, 25,600 of 102,400 bytes gives 100 * 25600 / 102400 = 25. One update
					// is sent per read of up to 10 KB.
					publishProgress("Per", "" + (int) (100L * totalLength / length));
					out.write(buffer, 0, read);
				}
				
				out.flush();
				out.close();
				in.close();
			}
			catch (Exception e)
			{
				publishProgress("Msg", "Dosya indirilirken hata oluï¿½tu:" + e.getMessage());
				LOG.logExceptionDetails("Well that didn't work out so well...", e, true);
				// A null return makes installApk skip installation.
				path = null;
			}
			
			return path;
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			handleProgress(progress);
		}

		@Override
		protected String doInBackground(String... params)
		{
			return downloadFile(params);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			installApk(result);
		}
	}
}
