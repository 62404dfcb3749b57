/*
 * Shows locations as image buttons with names and opens the chosen location when its button is
 * tapped. getView reuses recycled rows, caching the button and label on the row's tags. It loads a
 * per-location image from app storage or falls back to a default icon, and registers the button
 * with the owning LocationFragment for its context menu. A tap plays a grow-and-shrink animation;
 * when the animation ends, a database query decides whether the location has child locations, and
 * ScreenManager shows either a nested location screen or that location's device screen.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.LocationNode;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScreenManager;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.DeviceFragment;
import tr.bradetec.smarthome.fragments.LocationFragment;

public class LocationAdapter extends ArrayAdapter<LocationNode> {

    /**
     * The fragment that hosts the list; every image button is registered with it for the context
     * menu.
     */
    private LocationFragment locationFragment = null;

    private Context context;
    /**
     * The same list passed to the superclass. getCount and the click handler index into it by
     * position.
     */
    private List<LocationNode> items;
    private int layoutResourceId;

    public LocationAdapter(Context context, int layoutResourceId, List<LocationNode> items, LocationFragment locationFragment) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutResourceId = layoutResourceId;
        this.locationFragment = locationFragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ImageButton imgLocation;
        TextView txtLocationName;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, null);
            // The child views are cached on the row, keyed by their own ids, so later binds of a
            // recycled row skip findViewById.
            row.setTag(R.id.btnLocationImage, row.findViewById(R.id.btnLocationImage));
            row.setTag(R.id.txtLocation, row.findViewById(R.id.txtLocation));
        }

        imgLocation = (ImageButton) row.getTag(R.id.btnLocationImage);
        txtLocationName = (TextView) row.getTag(R.id.txtLocation);

        // The position must be stored again on every bind, because the fragment's context menu
        // reads this tag as the list index.
        imgLocation.setTag(position);

        // The image file is named "Location" followed by the location id, for example "Location12"
        // for id 12, inside the app's private files directory.
        File imgFile = new File(context.getFilesDir().getPath(), "Location" + items.get(position).getId());

        if (!imgFile.exists()) {

        	// Clearing the bitmap first drops any image left over from the row this recycled
        	// button showed before.
        	imgLocation.setImageBitmap(null);
			imgLocation.setImageResource(R.drawable.btn_lokasyon);
			imgLocation.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        } else {
            imgLocation.setImageBitmap(null);
            // The file is decoded on every bind, with nothing cached between calls.
            imgLocation.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
            imgLocation.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        locationFragment.registerForContextMenu(imgLocation);
        txtLocationName.setText(items.get(position).getName());

        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                //	Animasyonlari tanimliyoruz...

                Animation scaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up);
                Animation scaleDown = AnimationUtils.loadAnimation(context, R.anim.scale_down);

                //	Burada Animation Set olusturuyoruz...
                AnimationSet growAndShrink = new AnimationSet(true);

                growAndShrink.addAnimation(scaleUp);
                growAndShrink.addAnimation(scaleDown);

                growAndShrink.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                    	// The position this listener was bound with, even if the button has been
                    	// recycled for another row before the animation ends.
                    	int locationIndex = position;

                        // Navigation happens only here, after the grow-and-shrink animation has
                        // played.
                        LocationNode location = items.get(locationIndex);
                        int locationId = location.getId();

						DatabaseManager dbManager = new DatabaseManager(context);
						// A location with at least one child location counts as a folder. One with
						// none is treated as a leaf that holds devices.
						boolean isFolder = (dbManager.getLocationsByParent(locationId).size() > 0);

                        if (isFolder) {
                        	Bundle bundle = LocationFragment.createArguments(locationId);
                        	ScreenManager.getInstance().showFragmentOrActivity(context, null, bundle);

                        } else {
                        	// The device screen is opened for this location id with the
                        	// "SCREEN_DEVICES" key and a null third argument.
                        	Bundle bundle = DeviceFragment.createArguments("SCREEN_DEVICES", locationId, null);
                        	ScreenManager.getInstance().showFragmentOrActivity(context, null, bundle);

                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                        //Do nothing
                    }

                    public void onAnimationStart(Animation animation) {
                        //Do nothing
                    }
                });

                v.startAnimation(growAndShrink);
            }
        });

        return row;
    }
}
