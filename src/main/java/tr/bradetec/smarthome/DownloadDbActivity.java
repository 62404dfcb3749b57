/*
 * Replaces the app's "smart_home" database file from an HTTP URL or a TCP server, chosen with two
 * radio buttons, and keeps backup copies in the app's private files directory. DbDownloadTask
 * reads the whole web response into memory before overwriting the database; ServerConnectionTask,
 * a CommClient, reports tagged string arrays that handleStatus turns into status text and
 * progress. The backup and restore dialogs copy the database file to and from files whose names
 * start with "DB_". After a successful web download, a restore, or a completed incoming TCP "file"
 * transfer, reloadDatabase resets cached data and connections.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.sip.SipManager;

public class DownloadDbActivity extends Activity
{
	private static final PrefixedLogger LOG = new PrefixedLogger(DownloadDbActivity.class.getSimpleName());
	
	private LinearLayout tcpLayout;
	private LinearLayout webLayout;
	
	private RadioButton tcpRadio;
	private RadioButton webRadio;
	
	private EditText webUrlInput;
	private Button downloadButton;
	private ProgressBar downloadProgress;
	private TextView percentText;
	private TextView resultText;
	
	private EditText remoteIpInput;
	private EditText remotePortInput;
	private Button connectButton;
	private Button disconnectButton;
	private ProgressBar progressBar;
	private TextView statusText;

	private Button backupButton;
	private Button restoreButton;
	
	/**
	 * The most recently started server task; it stays null until Connect is first pressed, and
	 * Disconnect acts on it.
	 */
	private ServerConnectionTask connection;

	private boolean useWeb = true;

	private void initViews()
	{
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		tcpLayout = (LinearLayout) findViewById(R.id.layDwlFromTcp);
		webLayout = (LinearLayout) findViewById(R.id.layDwlFromWeb);
		
		tcpRadio = (RadioButton) findViewById(R.id.rbDwlFromTcp);
		webRadio = (RadioButton) findViewById(R.id.rbDwlFromWeb);
		
		webUrlInput = (EditText) findViewById(R.id.txtDownloadUrl);
		downloadButton = (Button) findViewById(R.id.btnDownload);
		downloadProgress = (ProgressBar) findViewById(R.id.pbDownload);
		percentText = (TextView) findViewById(R.id.tvPercent);
		resultText = (TextView) findViewById(R.id.tvResult);

		downloadButton.setOnClickListener(new DbDownloadClickListener());
		
		remoteIpInput = (EditText) findViewById(R.id.txtRemoteIP);
		remotePortInput = (EditText) findViewById(R.id.txtRemotePort);
		connectButton = (Button) findViewById(R.id.btnConnect);
		disconnectButton = (Button) findViewById(R.id.btnDisconnect);
		progressBar = (ProgressBar) findViewById(R.id.pbProgress);
		statusText = (TextView) findViewById(R.id.tvStatus);

		backupButton = (Button) findViewById(R.id.btnBackup);
		restoreButton = (Button) findViewById(R.id.btnRestore);
		
		// Both radios get a listener so that toggling either one re-evaluates which source panel
		// is shown.
		webRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateSourceVisibility();
			}
		});
		
		tcpRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateSourceVisibility();
			}
		});
		
		connectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Connect stays disabled while the task runs; onConnectionDone enables it again.
				connectButton.setEnabled(false);
				disconnectButton.setEnabled(true);
				connection = new ServerConnectionTask(remoteIpInput.getText().toString(), remotePortInput.getText().toString());
				connection.execute();
			}
		});
		
		disconnectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Guards against Disconnect before any connection has been started.
				if (connection!=null)
					connection.disconnect();
			}
		});

		backupButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				showBackupDialog();
			}
		});

		restoreButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				showRestoreDialog();
			}
		});
		
		setTitle(R.string.title_activity_download_db);

		webUrlInput.setText("http://203.0.113.10/smarthome.db");
		remoteIpInput.setText("10.0.0.127");
		remotePortInput.setText("3000");
		statusText.setText("");
		
		resultText.setText("");
		
		webRadio.setChecked(true);
		// Called explicitly as well, since setChecked fires no change event when the radio is
		// already checked.
		updateSourceVisibility();
		
		connectButton.setEnabled(true);
		disconnectButton.setEnabled(false);
	}

	/**
	 * The dialog offers either overwriting an existing backup, picked in the spinner, or saving
	 * under a new name; the checkbox switches which of the two inputs is enabled.
	 */
	private void showBackupDialog()
	{
		LinearLayout lay = new LinearLayout(this);
		final CheckBox ch = new CheckBox(this);
		final Spinner spin = new Spinner(this);
		TextView tv = new TextView(this);
		final EditText name = new EditText(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		
		ch.setChecked(false);
		ch.setText("Üzerine Yaz");
		ch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				spin.setEnabled(isChecked);
				name.setEnabled(!isChecked);
			}
		});
				
		String[] files = this.fileList();
		List<String> subfiles = new ArrayList<String>();
		for (String file: files)
		{
			if (file.startsWith("DB_"))
				subfiles.add(file);
		}
		final ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subfiles);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spinAdapter);
		spin.setEnabled(false);
		// Overwrite is only possible when at least one backup exists, so the spinner has a
		// selection whenever the checkbox is checked.
		ch.setEnabled(subfiles.size() > 0);
		
		tv.setText("Yeni oluştur");
		// The pattern gives eight date digits, an underscore and six time digits after
		// "smarthome_".
		name.setText("smarthome_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));

		lay.addView(ch);
		lay.addView(spin);
		lay.addView(tv);
		lay.addView(name);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		dialogBuilder.setView(lay);
		dialogBuilder.setTitle("Veritabanı yedekleme");
		dialogBuilder.setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		dialogBuilder.setPositiveButton(R.string.actSave, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The "DB_" prefix makes the new file appear in the lists built from fileList; a
				// file chosen for overwriting already carries it.
				String filename = "DB_" + name.getText().toString();
				
				if (ch.isChecked())
					filename = spin.getSelectedItem().toString();
				
				LOG.debug("filename is " + filename);
				
				try
				{
					String srcPath = getDatabasePath("smart_home").toString();
					// FileOutputStream truncates an existing destination, so an overwrite replaces
					// the old backup's content. transferTo copies from position 0 for the source's
					// full size.
					String destPath = getFilesDir()+"/"+filename;
					LOG.debug("srcPath is " + srcPath + " destPath is " + destPath);
					FileInputStream src = new FileInputStream(new File(srcPath));
					FileOutputStream dst = new FileOutputStream(new File(destPath));
					FileChannel srcChannel = src.getChannel();
					FileChannel dstChannel = dst.getChannel();
					srcChannel.transferTo(0, srcChannel.size(), dstChannel);
					src.close();
					dst.close();
				}
				catch (Exception e)
				{
					// Failures are only logged; the dialog closes with no message to the user.
					LOG.logExceptionDetails("e on copying db file",e,true);
				}
			}
		});
		
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Lists the "DB_" backups, lets the user delete the selected one, and copies the chosen one
	 * over the database file.
	 */
	private void showRestoreDialog()
	{
		LinearLayout lay = new LinearLayout(this);
		final Spinner spin = new Spinner(this);
		final Button del = new Button(this);
		lay.setOrientation(LinearLayout.VERTICAL);
				
		String[] files = this.fileList();
		List<String> subfiles = new ArrayList<String>();
		for (String file: files)
		{
			if (file.startsWith("DB_"))
				subfiles.add(file);
		}
		final ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subfiles);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(spinAdapter);
		
		del.setText(R.string.actDelete);
		del.setEnabled(subfiles.size() > 0);
		del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// An empty list leaves the spinner with no selection, so there is nothing to
				// delete.
				if (spin.getSelectedItemPosition() == Spinner.INVALID_POSITION)
					return;
				
				String filename = spin.getSelectedItem().toString();
				deleteFile(filename);
				// Removing the entry from the adapter keeps the spinner in step with storage; the
				// button is disabled once the last backup is gone.
				spinAdapter.remove(filename);
				del.setEnabled(spinAdapter.getCount() > 0);
				spinAdapter.notifyDataSetChanged();
			}
		});

		lay.addView(spin);
		lay.addView(del);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		dialogBuilder.setView(lay);
		dialogBuilder.setTitle("Geri yükleme");
		dialogBuilder.setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		dialogBuilder.setPositiveButton("Yedeği yükle", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (spin.getSelectedItemPosition() == Spinner.INVALID_POSITION)
				{
					Toast.makeText(DownloadDbActivity.this, "Lütfen dosya seçiniz!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String filename = spin.getSelectedItem().toString();
				
				LOG.debug("filename is " + filename);
				
				try
				{
					// The reverse of the backup copy: the backup file is the source and the
					// database file is the destination.
					String destPath = getDatabasePath("smart_home").toString();
					String srcPath = getFilesDir()+"/"+filename;
					LOG.debug("srcPath is " + srcPath + " destPath is " + destPath);
					FileInputStream src = new FileInputStream(new File(srcPath));
					FileOutputStream dst = new FileOutputStream(new File(destPath));
					FileChannel srcChannel = src.getChannel();
					FileChannel dstChannel = dst.getChannel();
					srcChannel.transferTo(0, srcChannel.size(), dstChannel);
					src.close();
					dst.close();
					// Reached only if both streams opened and the copy threw nothing.
					reloadDatabase();
				}
				catch (Exception e)
				{
					LOG.logExceptionDetails("e on copying db file",e,true);
				}
			}
		});
		
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * If neither radio is checked, the panels keep their current visibility.
	 */
	private void updateSourceVisibility()
	{
		if (tcpRadio.isChecked())
		{
			tcpLayout.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.GONE);
		}
		else if (webRadio.isChecked())
		{
			tcpLayout.setVisibility(View.GONE);
			webLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs after the database file has been replaced; it clears cached settings and entries,
	 * reruns network-change handling, and shuts down the SIP registration, the IM socket and every
	 * KNX connection.
	 */
	private void reloadDatabase()
	{
		AppSettings.clearCache();
		SmartHomeUtils.resetEntries();
		SmartHomeUtils.onNetworkChanged(DownloadDbActivity.this);
		SipManager.getInstance().unregister();
		ImSocketClient.getInstance().disconnect(true);
		KnxCommManager.getInstance().disconnectAll();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_db);

		initViews();
	}

	/**
	 * Downloads db file from server
	 */
	public	class ServerConnectionTask extends CommClient
	{
		public ServerConnectionTask(String ip, String port)
		{
			super(DownloadDbActivity.this, ip, port);
		}
		
		/**
		 * onPostExecute is overridden to call this, so the super call keeps CommClient's own
		 * completion handling before the buttons are reset.
		 */
		protected void onConnectionDone(Void result)
		{
			super.onPostExecute(result);
			
			connectButton.setEnabled(true);
			disconnectButton.setEnabled(false);
		}
		
		/**
		 * progress[0] is a tag: "connect" (progress[1] null on success, otherwise error text),
		 * "ondata", "disconnect", "status" (text in progress[1]), or "file"/"fileupload" for
		 * incoming and outgoing transfers. Transfers send "progress" with current and total byte
		 * counts in progress[2] and [3], or "completed".
		 */
		protected void handleStatus(String... progress)
		{
			super.onProgressUpdate(progress);

			if (progress[0].equals("connect"))
			{
				if (progress[1]!=null)
					statusText.setText("Bağlantı başarısız! Hata:" + progress[1]);
				else
					statusText.setText("Bağlantı sağlandı.");
			}
			else if (progress[0].equals("ondata"))
			{
				statusText.setText("Data alındı.");
			}
			else if (progress[0].equals("disconnect"))
			{
				statusText.setText("Bağlantı kesildi.");
			}
			else if (progress[0].equals("status"))
			{
				statusText.setText(progress[1]);
			}
			else if (progress[0].equals("file") || progress[0].equals("fileupload"))
			{
				if (progress[1].equals("progress"))
				{
					int current = Integer.parseInt(progress[2]);
					int all = Integer.parseInt(progress[3]);

					if (progress[0].equals("file"))
						statusText.setText("Dosya alınıyor...(" + current + " bayt / " + all + " bayt)");
					else
						statusText.setText("Dosya yollanıyor...(" + current + " bayt / " + all + " bayt)");

					// The bar's maximum becomes the byte total, so 4,096 of 16,384 bytes fills a
					// quarter of it.
					progressBar.setProgress(current);
					progressBar.setMax(all);
					
				}
				else if (progress[1].equals("completed"))
				{
					if (progress[0].equals("file"))
					{
						statusText.setText("Yeni veritabanı dosyası alındı.");
						// Only an incoming file replaces the database; "fileupload" means the
						// database was sent out.
						reloadDatabase();
					}
					else
						statusText.setText("Veritabanı dosyası yollandı.");
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			onConnectionDone(result);
		}
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			handleStatus(values);
		}
	}
	
	/**
	 * Downloads db file from web
	 */
	public class DbDownloadTask extends AsyncTask<String, String, Exception>
	{
		/**
		 * A null result means the download and the write both succeeded.
		 */
		protected void onDownloadFinished(Exception result)
		{
			if (result == null)
			{
				resultText.setText(R.string.msgDwlDbOK);
				resultText.setTextColor(Color.GREEN);
				reloadDatabase();
			}
			else
			{
				resultText.setText(R.string.msgDwlDbError);
				resultText.append(" " + result.getMessage());
				resultText.setTextColor(Color.RED);
			}
			
			// Re-enabled on success and on failure, pairing with the disable in onPreExecute.
			downloadButton.setEnabled(true);
		}
		
		protected void handleProgress(String... progress)
		{
			if (progress != null)
			{
				if (progress[0] == "Per")
				{
					int percent = Integer.parseInt(progress[1]);
					downloadProgress.setProgress(percent);
					percentText.setText("%" + percent);
				}
				else if (progress[0] == "Msg")
				{
					resultText.setText(progress[1]);					
				}
			}
		}
		
		/**
		 * The whole body is buffered in memory and the database file is opened only after the read
		 * loop ends, so a failed or interrupted download leaves the existing database untouched.
		 * The exception is returned, not thrown, so onPostExecute can show its message.
		 */
		protected Exception downloadDatabase(String... params)
		{
 			InputStream in = null;
			FileOutputStream fos = null;
			Exception ex = null;
			
			try
			{
				URL url = new URL(params[0]);
				URLConnection ucon = url.openConnection();
				int fileLength = ucon.getContentLength();

				// Define InputStreams to read from the URLConnection.
				in = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(in);

				// Read bytes to the Buffer until there is nothing more to read(-1).
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int databyte;
				int readCount = 0;
				
				// Bytes are read one at a time, with a percentage published after each; for
				// example, 300,000 of 1,000,000 bytes gives 300000 * 100 / 1000000 = 30.
				while ((databyte = bis.read()) != -1)
				{
					baf.append((byte) databyte);
					readCount++;
					// A response without a length (-1) or with 0 shows no percentage.
					if (fileLength > 0)
						publishProgress("Per", "" + (readCount * 100L / fileLength));
					// Pauses 50 ms after every 2,000 bytes, so a 100,000-byte file adds 50 pauses,
					// about 2.5 seconds.
					if (readCount % 2000 == 0)
						Thread.sleep(50);
				}
				
				publishProgress("Msg", getResources().getString(R.string.msgDwlDbCopying));
				
				// Waits one second after posting the copying message, before the database file is
				// overwritten.
				Thread.sleep(1000);

				String destFileName = getDatabasePath("smart_home").toString();
				fos = new FileOutputStream(destFileName);
				fos.write(baf.toByteArray());
				fos.close();
			}
			catch (Exception e)
			{
				ex = e;
			}
			finally
			{
				// Both streams are closed quietly here, whether the try block ended normally or
				// threw.
				try
				{
					if (in != null) in.close();
				}
				catch (Exception e) { }
				try
				{
					if (fos != null) fos.close();
				}
				catch (Exception e) { }
			}
			return ex;
		}
		
		@Override
		protected void onProgressUpdate(String... progress)
		{
			handleProgress(progress);
		}

		@Override
		protected Exception doInBackground(String... params)
		{
			return downloadDatabase(params);
		}
		
		@Override
		protected void onPostExecute(Exception result)
		{
			onDownloadFinished(result);
		}

		/**
		 * Runs on the UI thread before doInBackground; disabling the button stops a second
		 * download starting until onDownloadFinished enables it again.
		 */
		@Override
		protected void onPreExecute()
		{
			downloadButton.setEnabled(false);
			downloadProgress.setProgress(0);
			percentText.setText("%0");
			resultText.setText(R.string.msgDwlDbProgress);
			resultText.setTextColor(Color.BLACK);
		}
	}
	
	public class DbDownloadClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// A new task is created per click, since an AsyncTask can only be executed once.
			new DbDownloadTask().execute(webUrlInput.getText().toString());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
		}
		// Every menu item is reported as handled, not only Home.
		return true;
	}
}
