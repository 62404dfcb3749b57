/*
 * Tile for a location that groups all devices the database lists for it. Construction loads the
 * devices and builds one DeviceView per device through DeviceItemFactory, each with its gateway
 * link. Those views are kept for the tile's whole lifetime. Tapping the tile opens a dialog that
 * lists them in a scroll view. Bus updates go to every view whether or not the dialog is open, and
 * the read requests are the combined requests of all views.
 */
package tr.bradetec.smarthome.thumb;

import knx.model.ComponentConfig;
import knx.model.FloorPlanItem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.DeviceItemFactory;
import tr.bradetec.smarthome.fragments.DeviceView;

public class LocationThumbView extends BaseThumbView {
    private Context context;
    private TextView nameText;
    private ImageButton locationButton;

    private DatabaseManager store = null;
    private List<ComponentConfig> devices;
    private List<DeviceView> itemViews = new ArrayList<DeviceView>();
    private static final PrefixedLogger log = new PrefixedLogger("ThumbLocation");

    public LocationThumbView(Context context, FloorPlanItem item) {
        super(context);
        this.context = context;
        store = new DatabaseManager(context);
        this.item = item;
        // Devices are looked up by item.locationId. Their views are built once here and reused by every
        // popup.
        devices = store.getDevicesByLocation(item.locationId);

        // Each device's gateway link is looked up by that device's own link id, so devices in one
        // location may use different gateways.
        for(int i = 0; i< devices.size(); i++){
            ComponentConfig device = devices.get(i);
            DeviceView itemView = DeviceItemFactory.createItem(this.context, device);
            itemView.setKnxLinkInfo(store.getKnxLink(device.getKnxLinkId()));
            itemViews.add(itemView);
        }

        initViews();
    }

    private void initViews(){
        View.inflate(context, R.layout.thumb_location, this);

        nameText = (TextView) findViewById(R.id.tvLocationName);
        locationButton = (ImageButton) findViewById(R.id.btnLocation);

        nameText.setText(item.location.getName());

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        };

        locationButton.setOnClickListener(onClickListener);
    }

    /**
     * Each tap builds a new dialog and new containers around the same DeviceView objects. Their
     * layout params are set again each time because they were last attached to a different
     * container. With no devices, the dialog shows an empty scroll view.
     */
    private void showPopup() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(null);
        alert.setMessage(null);
        final ScrollView scrollView = new ScrollView(context);

        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final LinearLayout layout = new LinearLayout(context);
        for (int i = 0; i < itemViews.size(); i++) {
            DeviceView itemView = itemViews.get(i);

            // Devices are stacked vertically. Each one fills the width and takes its own height.
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);

            itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(itemView);
        }

        scrollView.addView(layout);
        alert.setView(scrollView);

        // detach the shared device views so they can be shown again later
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                layout.removeAllViews();
                scrollView.removeAllViews();
            }
        });

        alert.show();
    }

    /**
     * Each view decides for itself whether the group address concerns it. This tile has no
     * indicator of its own to update.
     */
    @Override
    public void onKnxUpdate(String data, String groupAddress, boolean hex) {
        for (DeviceView itemView : itemViews) {
            itemView.updateValue(data, groupAddress, hex);
        }
    }

    /**
     * Views that return null or an empty list add nothing. The result is therefore an empty list,
     * never null, when no device needs reading.
     */
    @Override
    public List<ReadItem> getKnxReadItems() {
        List<ReadItem> readItems = new ArrayList<ReadItem>();
        for (DeviceView itemView : itemViews) {
            List<ReadItem> items = itemView.getKnxReadItems();
            if (items != null && items.size() > 0)
                readItems.addAll(items);
        }
        return readItems;
    }
}
