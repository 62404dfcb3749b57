/*
 * Lists the stored KNX links from DatabaseManager through KnxLinkAdapter. Tapping a row opens
 * EditKnxLinkDialog for that link's id, and the dialog reports back through onLinkSaved, which
 * reloads the list from the database. The refresh button runs CacheRefreshTask and redraws the
 * list when it finishes, and a long press on any row shows status text from the live home-server
 * connections.
 */
package tr.bradetec.smarthome;

import knx.model.GatewayInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import tr.bradetec.smarthome.adapter.KnxLinkAdapter;
import tr.bradetec.smarthome.tasks.CacheRefreshTask;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.EditKnxLinkDialog;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.knx.KnxHomeServerClient;
import tr.bradetec.smarthome.knx.KnxLink;

public class KnxLinkActivity extends Activity implements EditKnxLinkDialog.KnxLinkSaveListener {

	/**
	 * Loaded in onCreate and replaced only in onLinkSaved, where the adapter gets the new list
	 * through setLinks.
	 */
	private List<GatewayInfo> linkEntries;

	private ListView linkListView;
	
	private KnxLinkAdapter linkAdapter;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knx_link);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		linkListView = (ListView)findViewById(R.id.lvKnxLink);
		Button btnRefreshAllLinks = (Button) findViewById(R.id.btnDisconnectAll);
		
		DatabaseManager dbManager = new DatabaseManager(this);
		linkEntries = dbManager.getAllKnxLinks();

		linkAdapter = new KnxLinkAdapter(this, linkEntries);
		linkListView.setAdapter(linkAdapter);
		
		linkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog gets only the link's id rather than the object.
				GatewayInfo linkEntry = (GatewayInfo)parent.getAdapter().getItem(position);
				EditKnxLinkDialog.newInstance(linkEntry.getId()).show(getFragmentManager(), "TAG_KNXLINK");
			}
		});
		
		btnRefreshAllLinks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new CacheRefreshTask(new CacheRefreshTask.OnDoneListener() {
					
					@Override
					public void onDone() {
						// Redraws the same linkEntries without reading the database again.
						linkAdapter.notifyDataSetChanged();						

					}
				}).execute();
			}
		});
		
		linkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Gathers status text from every home-server connection held by KnxCommManager,
				// whichever row was pressed. Returning true consumes the event, so the release opens no edit dialog.
				List<KnxLink> links = KnxCommManager.getInstance().getLinks();
				String text = "";
				for (KnxLink knxLink : links) {
					if (knxLink instanceof KnxHomeServerClient) {
						text += ((KnxHomeServerClient)knxLink).getStatusText();
					}
				}
				AlertDialog dialog = new AlertDialog.Builder(KnxLinkActivity.this).create();
				dialog.setTitle("Statistics:");
				dialog.setMessage(text);
				dialog.show();
				return true;
			}
		});

	}
	/**
	 * Closes the screen on the home/up button; true is returned for every item, so all of them
	 * count as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
		  finish();
		return true;
	  }
	
	

	@Override
	public void onLinkSaved(int type) {
		// Only type 1 triggers a reload; any other type leaves the list as it is.
		if (type == 1) {
			linkEntries = new DatabaseManager(this).getAllKnxLinks();
			linkAdapter.setLinks(linkEntries);
			linkAdapter.notifyDataSetChanged();
		}
	}
}
