/*
 * Shows the child locations of one location in a grid and lets the user attach, replace or remove
 * a photo for each one through a context menu. onCreateView loads the children of the location id
 * from DatabaseManager, picks a column count from how many there are and binds a LocationAdapter.
 * The camera and gallery menu items record the target file name in pendingPhotoName and start an
 * activity with request code 1 or 2. onActivityResult then saves the returned bitmap under that
 * name and refreshes the adapter. The location id and pendingPhotoName are saved in instance state
 * so a recreated fragment keeps both.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

import knx.model.LocationNode;
import tr.bradetec.smarthome.LocationWithImageActivity;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.adapter.LocationAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;

public class LocationFragment extends BaseFragment {
	private static final PrefixedLogger logger = new PrefixedLogger("LocationFragment");
	private List<LocationNode> locations;
	private LocationAdapter adapter = null;
	/**
	 * Set just before a camera or gallery request starts and read when its result comes back; it
	 * is saved in instance state so it survives if the fragment is recreated meanwhile.
	 */
	private String pendingPhotoName="";

	
	
	public static Bundle createArguments(int locationID) {
		Bundle oBundle = new Bundle();
		oBundle.putString("screen_id", "MENU_LOCATIONS");
		oBundle.putInt("locationID", locationID);
		return oBundle;
	}

	public static LocationFragment newInstance() {
		return new LocationFragment();
	}
	
	public int getLocationId(){
		// Returns 0 when the arguments carry no "locationID".
		return getArguments().getInt("locationID", 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		// A cancelled or failed request leaves the stored photos unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// A camera capture started without an output URI returns only a small bitmap in
				// the "data" extra, which is what is saved here.
				Bitmap cameraBitmap = (Bitmap) data.getExtras().get("data");
				if (cameraBitmap != null) {
					SmartHomeUtils.savePhoto(activity, cameraBitmap, pendingPhotoName);
					if (adapter != null) {
						// Tells the grid to redraw so the newly saved photo appears.
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 2:
				try {
					Uri selectedImage = data.getData();
					// Decodes the chosen gallery image; any failure here is caught and logged
					// below.
					Bitmap bm = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), selectedImage);
					SmartHomeUtils.savePhoto(activity, bm, pendingPhotoName);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					logger.logException("secilen resim kaydedilirken hata olustu!", e);
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The group id carries the grid position, because onCreateContextMenu adds each item with
		// position as its group.
		int sel = item.getGroupId();
		if (id == 0) {
			// Every photo action for a location uses the name "Location" plus its id, so saving,
			// deleting and displaying all refer to the same file.
			pendingPhotoName = "Location" + String.valueOf(locations.get(sel).getId());
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(takePictureIntent, 1);
		} else if (id == 1) {
			String iconName = "Location" + String.valueOf(locations.get(sel).getId());
			// Removes the photo file from the app's private storage, then refreshes the grid.
			getActivity().deleteFile(iconName);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (id == 2) {
			pendingPhotoName = "Location" + String.valueOf(locations.get(sel).getId());
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPickerIntent, 2);
		} else if(id == 3){
			Intent intent = new Intent(getActivity(),LocationWithImageActivity.class);
			intent.putExtra("locationID", locations.get(sel).getId());
			getActivity().startActivity(intent);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		logger.debug("onCreateContextMenu");
		String strIndex = "" + v.getTag();
		// The clicked view's tag must hold its grid position as a number, or parseInt throws.
		int position = Integer.parseInt(strIndex);
		menu.setHeaderTitle(R.string.contextTitleTasks);
		// Item ids 2, 0 and 1 select pick, take and remove in onContextItemSelected.
		menu.add(position, 2, 0, R.string.choosePic);
		menu.add(position, 0, 0, R.string.takePic);
		menu.add(position, 1, 0, R.string.removePic);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_location, container, false);

		// After recreation the saved id is used, not the one in the arguments.
		int id = savedInstanceState == null ? getLocationId() : savedInstanceState.getInt("locationID");
		if (savedInstanceState != null) pendingPhotoName = savedInstanceState.getString("pendingPhotoName", "");
		locations = new DatabaseManager(getActivity()).getLocationsByParent(id);
		
		GridView list = (GridView) rootView.findViewById(R.id.gridLocation);
		// Columns grow with the count, for example 7 locations give 3 columns, 20 give 5 and 51 or
		// more give 8.
		if(this.locations.size()<=6){
			list.setNumColumns(2);
		} else if(this.locations.size()<=9){
			list.setNumColumns(3);
		} else if(this.locations.size()<=16){
			list.setNumColumns(4);
		} else if(this.locations.size()<=25){
			list.setNumColumns(5);
		} else if(this.locations.size()<=36){
			list.setNumColumns(6);
		} else if(this.locations.size()<=50){
			list.setNumColumns(7);
		} else{
			list.setNumColumns(8);
		}
		
		adapter = new LocationAdapter(getActivity(), R.layout.location_item, locations,this);
		list.setAdapter(adapter);

		setPageTitle(rootView);
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved from the arguments so onCreateView can restore the same location after recreation.
		outState.putInt("locationID", getLocationId());
		outState.putString("pendingPhotoName", pendingPhotoName);
	}

	
	

	
}
