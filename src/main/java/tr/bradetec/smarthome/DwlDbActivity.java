/*
 * Lets the user download the home database from a mini server. The IP and port fields are
 * prefilled from the stored MINI_SERVER link or from fixed defaults, the download button opens a
 * credentials dialog, and OK starts a DbDownloadTask that reports progress into the bar and text
 * views. On success, saveLinkCredentials tears down cached state and connections, writes the
 * entered user and password onto the matching link and starts reconnecting, then a dialog offers
 * the way back to MenuActivity. downloadTask holds the latest task so onPause can cancel it.
 */
package tr.bradetec.smarthome;

import knx.model.GatewayInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tr.bradetec.smarthome.tasks.DatabaseDownloadTask;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.ScanMiniServerDialog;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.knx.KnxHomeServerClient;
import tr.bradetec.smarthome.sip.SipManager;

public class DwlDbActivity extends Activity {

	private static final PrefixedLogger log = new PrefixedLogger("DwlDbActivity");

	private Context context;

	private EditText miniServerIpInput;
	
	private EditText miniServerPortInput;

	private EditText userNameInput;
	
	private EditText passwordInput;
	
	private ProgressBar progressBar;
	
	private TextView percentText;
	
	private TextView transferText;
	
	private TextView statusText;
	
	private TextView errorDetailText;
	
	private Button downloadButton;
	
	private Button scanButton;
	
	/**
	 * The last stored link of type MINI_SERVER, set in onCreate; while it stays null the
	 * credentials dialog opens with empty fields.
	 */
	private GatewayInfo miniServerEntry = null;

	/**
	 * Binds DatabaseDownloadTask to this activity's views; the constructor passes the activity's
	 * context field, so onCreate must have set it before any task is built.
	 */
	class DbDownloadTask extends DatabaseDownloadTask {

		public DbDownloadTask(String host, String port, String user, String password) {
			super(DwlDbActivity.this.context, host, port, user, password);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Re-enables the button on failure as well as success, undoing the disable done when
			// OK was pressed.
			downloadButton.setEnabled(true);
			if (result) {
				// reset caches, store the entered credentials and reconnect
				saveLinkCredentials();
				
				new AlertDialog.Builder(DwlDbActivity.this.context)
		        .setTitle(R.string.title_success)
		        .setMessage(R.string.msgDbUpdated)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            	Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
		            	// CLEAR_TOP brings an existing MenuActivity to the front and drops the
		            	// activities above it, this one included.
		            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                startActivity(intent);
		            }
		        })
		         .show();
			}
		}

		protected void onDownloadProgress(String... values) {
			super.onProgressUpdate(values);
			//values[0] status code, values[1] status message, values[2] error detail
			// Updates that arrive after cancel, for example from onPause, are ignored.
			if (!isCancelled()) {
				// Percent stays 0 until both the received and the total byte counts are positive.
				int percent = 0;
				int totalSize = getFileSize();
				int transSize = getBytesReceived();  
				if (transSize > 0 && totalSize > 0) {
					// Multiplying by 100L keeps the product in long, so sizes past about 21 MB
					// cannot overflow int; for example 512000 of 1024000 bytes gives 51200000 /
					// 1024000 = 50, and the clamp covers more bytes received than announced.
					percent =  (int) ((transSize * 100L) / totalSize);
					if (percent > 100) {
						percent = 100;
					}
				}
				percentText.setText("%" + percent);
				progressBar.setProgress(percent);
				String totalSizeText = SmartHomeUtils.formatSize(totalSize);
				
				transferText.setText(getString(R.string.dwlByteProgress, transSize, totalSize) + " " + totalSizeText );
				statusText.setText(values[1]);
				// The detail line is shown only for an ERROR status that carries a third value;
				// any other update clears it and hides it with INVISIBLE, which keeps its layout
				// space.
				if (values[0].equals("ERROR") && values.length > 2) {
					errorDetailText.setText(values[2]);
					errorDetailText.setVisibility(View.VISIBLE);
				}
				else {
					errorDetailText.setText("");
					errorDetailText.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Sends the AsyncTask progress callback, which runs on the UI thread, through
			// onDownloadProgress.
			onDownloadProgress(values);
		}

	}
	
	private DbDownloadTask downloadTask;
	
	/**
	 * Builds a fresh dialog on each click and replaces both input fields, so saveLinkCredentials
	 * later reads what was typed in the latest dialog.
	 */
	private void showPasswordDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.enteringPassword);
		dialog.setMessage(R.string.enterMiniserverPassword);

		// Set up the input
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		passwordInput = new EditText(this);
		passwordInput.setHint(R.string.password);
		// Specify the type of input expected; this, for example, sets the input as a
		// password, and will mask the text
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		userNameInput = new EditText(this);
		userNameInput.setHint(R.string.userName);
		userNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		userNameInput.setNextFocusForwardId(passwordInput.getId());
		userNameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		userNameInput.setSingleLine();
		
		if (miniServerEntry != null) {
			userNameInput.setText(miniServerEntry.getUser() != null ? miniServerEntry.getUser() : "");
			passwordInput.setText(miniServerEntry.getPassword() != null? miniServerEntry.getPassword() : "");
		}

		layout.addView(userNameInput);
		layout.addView(passwordInput);

		
		dialog.setView(layout);
		
		// Set up the buttons
		dialog.setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		dialog.setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	log.debug("Dialog OK clicked");
		    	// IP and port are read when OK is pressed, so edits or a scan result made while
		    	// the dialog was open are used.
		    	String ip = miniServerIpInput.getText().toString();
				String port = miniServerPortInput.getText().toString();
				String user = userNameInput.getText().toString(); 
				String password = passwordInput.getText().toString();
				// The button stays disabled until onPostExecute. Each OK replaces downloadTask, so
				// onPause cancels only the latest task.
				downloadButton.setEnabled(false);
				downloadTask = new DbDownloadTask(ip, port, user, password);
		    	downloadTask.execute();
		        dialog.dismiss();
		    }
		});

		dialog.show();
	}	

	private void setupTitle() {
		TextView textView = (TextView)findViewById(R.id.tvPageTitle);
        if (textView != null) {
        	textView.setText(R.string.title_activity_dwl_db);
        	textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        }
	}
	/**
	 * Runs only after a successful download: clears settings caches, entries, SIP registration,
	 * socket and KNX connections, sessions and database flags, so nothing keeps using state built
	 * from the old database.
	 */
	private void saveLinkCredentials() {
		//reset all adapters and caches in use
		AppSettings.clearCache();
		SmartHomeUtils.resetEntries();
        SmartHomeUtils.onNetworkChanged(context);
        SipManager.getInstance().unregister();
        ImSocketClient.getInstance().disconnect(true);
        KnxCommManager.getInstance().disconnectAll();
        AlarmController.resetAlarmsLoaded();
        KnxHomeServerClient.sessions.clear();
        DatabaseManager.resetFlags();
		
		DatabaseManager dbManager = new DatabaseManager(this);

		List<GatewayInfo> links = dbManager.getAllKnxLinks();

		if (links != null) {
			
			// Looks for a link whose LOCAL address equals the entered IP and overwrites its user
			// and password with the entered ones; the loop stops after the first such link that
			// needed a change, while matching links whose credentials already agree are skipped
			// and the search goes on.
			for (int it = 0; it < links.size(); it++) {
				GatewayInfo link = links.get(it);
				String localIp = link.getIpAddress("LOCAL");
				if (localIp != null && localIp.equals(miniServerIpInput.getText().toString())) {
					if (link.getUser() == null || !link.getUser().equals(userNameInput.getText().toString())
							|| link.getPassword() == null || !link.getPassword().equals(passwordInput.getText().toString())) {
						log.warn("knxlink kullanici adi ve sifresi indirilirken kullanilan kullanici adi ve sifreyle degistirilecek.");
						//save current entered username and password to link db entry
						link.setUser(userNameInput.getText().toString());
						link.setPassword(passwordInput.getText().toString());
						dbManager.saveKnxLink(link);
						break;
					}
				}
			}
			
		}
		// reconnect to the links with the updated credentials
		new InitReadWriteKnxTask(this, dbManager.getAllKnxLinks()).execute();
        
	}
	/**
	 * Requires onCreate to have run, since miniServerIpInput is bound there.
	 */
	public void setMiniServerIp(String ip) {
		miniServerIpInput.setText(ip);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dwl_db);
		// Must be set before a DbDownloadTask is created, because its constructor reads this
		// field.
		context = this;
		miniServerIpInput = (EditText)findViewById(R.id.txtMiniServerIP);
		miniServerPortInput = (EditText)findViewById(R.id.txtMiniServerPort);
		downloadButton = (Button)findViewById(R.id.btnDownload);
		percentText = (TextView)findViewById(R.id.tvPercent);
		progressBar = (ProgressBar)findViewById(R.id.pbDownload);
		transferText = (TextView)findViewById(R.id.tvTransfer);
		statusText = (TextView)findViewById(R.id.tvStatus);
		errorDetailText = (TextView)findViewById(R.id.tvErrDetail);
		scanButton = (Button)findViewById(R.id.btnScan);
		TextView tvMiniServerIP = (TextView)findViewById(R.id.tvMiniServerIP);
		
		setupTitle();
		
		//read miniserver entry if exists
		DatabaseManager dbManager = new DatabaseManager(context);
		List<GatewayInfo> links = dbManager.getAllKnxLinks();

		if (links != null && !links.isEmpty()) {
			// There is no break, so with several MINI_SERVER links the last one in the list wins.
			for (GatewayInfo link : links) {
				if (link.getLinkType() != null && link.getLinkType().equals("MINI_SERVER")) {
					miniServerEntry = link;
				}
			}
		} 
		
		
		//set values
		if (miniServerEntry != null && SmartHomeUtils.getPort(miniServerEntry) > 0) {
			// Stored values are used only when getPort for the entry is positive. Otherwise
			// the fixed defaults below apply.
			log.debug("loading values from db");
			// Appending "" turns the returned value into the String that setText gets.
			miniServerIpInput.setText(SmartHomeUtils.getLocalOrExternalValue(miniServerEntry)+"");
			miniServerPortInput.setText(SmartHomeUtils.getPort(miniServerEntry)+"");
		}
		else {
			log.debug("loading default values");
			miniServerIpInput.setText("10.0.0.224");
			miniServerPortInput.setText("1235");
		}
		
		transferText.setText(getString(R.string.dwlByteProgress, 0, 0));
		
		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPasswordDialog();
			}
		});
		progressBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				log.debug("deleting db");
				// Long-pressing the progress bar deletes the smart_home database; returning false
				// leaves the event unconsumed.
				deleteDatabase("smart_home");
				return false;
			}
		});
		scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScanMiniServerDialog.newInstance(DwlDbActivity.this, true).show(getFragmentManager(), null);
			}
		});
		tvMiniServerIP.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long-pressing the IP label makes the llPort row visible so the port can be
				// edited.
				findViewById(R.id.llPort).setVisibility(View.VISIBLE);
				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (downloadTask != null) {
			log.debug("canceling DwlTask");
			// cancel(true) also interrupts the worker thread, and a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so no credential save or success dialog
			// follows.
			downloadTask.cancel(true);
		}
	}

}
