/*
 * Tile that shows a one-line summary of a device's current value. Tapping the name or the summary
 * opens the device's full DeviceView in a dialog. The component's name selects a mode in
 * initViews, and onKnxUpdate uses that mode to pick the address to watch and the format: on/off
 * text, a percent, a temperature, a lux figure, or a combined switch and priority state. Every
 * non-null update is also forwarded to the embedded DeviceView, which supplies the tile's read
 * requests.
 */
package tr.bradetec.smarthome.thumb;

import knx.model.ComponentConfig;
import knx.model.FloorPlanItem;
import knx.model.GatewayInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.fragments.DeviceItemFactory;
import tr.bradetec.smarthome.fragments.DeviceView;
import tr.bradetec.smarthome.knx.KnxFloatCodec;

public class SummaryThumbView extends BaseThumbView {
    private Context context;
    private TextView nameText;
    private TextView summaryText;
    private ImageButton popupButton;

    /**
     * Built once from the component and reused by every dialog. It is also the only source of this
     * tile's read items.
     */
    private DeviceView itemView;

    private Bitmap popupIcon;

    /**
     * At most one of these flags is set, chosen by the component name. If all are false, no
     * summary is formatted, but updates still reach itemView.
     */
    private boolean onOffMode = false;
    private boolean dimmerMode = false;
    private boolean blindMode = false;
    private boolean thermostatMode = false;
    private boolean presenceMode = false;
    private boolean generalMode= false;

    /**
     * The last raw values seen on the GENERAL component's ONOFF and PRIORITY addresses. Each stays
     * null until its first report, and updateSummary shows a placeholder for it until then.
     */
    private String onOffState = null;
    private String priorityState = null;

    public SummaryThumbView(Context context, FloorPlanItem item, GatewayInfo knxLinkInfo) {
        super(context);
        this.context = context;
        this.item = item;
        this.knxLinkInfo = knxLinkInfo;
        itemView = DeviceItemFactory.createItem(this.context, item.component);
        itemView.setKnxLinkInfo(knxLinkInfo);
        initViews();
    }


    private void initViews(){
        View.inflate(context, R.layout.thumb_summary_view, this);

        nameText = (TextView) findViewById(R.id.tvDeviceName);
        summaryText = (TextView) findViewById(R.id.tvSummary);
        popupButton = (ImageButton) findViewById(R.id.btnShowPopup);

        nameText.setText(item.component.getDataPoint());

        // A null name leaves every mode off and keeps the summary text visible with its layout
        // default. Placeholders such as "..." stay until the first matching report arrives.
        String type = item.component.getName();
        if (type != null){
            if (type.equals("ON_OFF")){
                String address = item.component.getDefaultValue("ONOFF");
                // Without an address for the summarised value, the text is hidden and the spinner
                // stopped, since no reply will ever update them. The mode flag stays off.
                if (address == null || address.isEmpty()) {
                    summaryText.setVisibility(GONE);
                    setLoading(false);
                    setWarning(false);
                }else{
                    onOffMode = true;
                    summaryText.setText("...");
                }
            }else if (type.equals("DIMMER")){
                dimmerMode = true;
                summaryText.setText("%...");
            }  else if (type.equals("BLIND")){
                String address = item.component.getDefaultValue("DIM");
                if (address == null || address.isEmpty()) {
                    summaryText.setVisibility(GONE);
                    setLoading(false);
                    setWarning(false);
                }else {
                    blindMode = true;
                    summaryText.setText("%...");
                }
            }else if (type.equals("THERMOSTAT")){
                thermostatMode = true;
                summaryText.setText("... \u00B0C");
            } else if (type.equals("PRESENCE")){
                presenceMode = true;
                summaryText.setText("... lux");
            }else if (type.equals("GENERAL")) {
                generalMode = true;
                summaryText.setText("...");
            }else{
                summaryText.setVisibility(GONE);
            }
        }

        popupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemDialog(itemView);
            }
        });
        // The popup button is hidden, so tapping the name or the summary text is what opens the
        // dialog.
        popupButton.setVisibility(GONE);

        nameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemDialog(itemView);
            }
        });

        summaryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemDialog(itemView);
            }
        });

        if (popupIcon == null){
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_circle);
            // Scales the icon to 70% in each dimension with truncation; for example, a 100 x 60
            // bitmap becomes 70 x 42.
            int w = (int)(bitmap.getWidth() * 0.7);
            int h = (int)(bitmap.getHeight() * 0.7);
            popupIcon = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        popupButton.setImageBitmap(popupIcon);

    }

    /**
     * Puts the shared itemView into a new container on each call. On cancel it is removed from
     * that container so that the next tap can add it again.
     */
    private void showItemDialog(final DeviceView itemView) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(null);
        alert.setMessage(null);

        itemView.getLayoutParams();

        final LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(itemView);

        alert.setView(layout);

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                layout.removeAllViews();
            }
        });

        alert.show();
    }

    /**
     * Combines the switch and priority states. For example, onOffState "01" with priorityState
     * "02" gives the opened string plus " / PRI"; with priority "00" or "01", nothing is appended.
     * Before any priority report, " / -" is appended only if the component has a PRIORITY address.
     * Before any switch report, the base text is " - ".
     */
    private void updateSummary(){
        String summary = " - ";
        boolean opened = false;

        if (onOffState != null) {
            if (onOffState.equalsIgnoreCase("on") || onOffState.equals("01"))
                opened = true;

            if (opened)
                summary = context.getString(R.string.opened);
            else
                summary = context.getString(R.string.closed);
        }

        if (priorityState != null) {
            boolean priorityOff = false;
            if (priorityState.equals("00") || priorityState.equals("01"))
                priorityOff = true;

            if (!priorityOff)
                summary += " / PRI";
        } else {
            ComponentConfig component = item.component;
            String address = component.getDefaultValue("PRIORITY");
            if (address != null && !address.isEmpty()) {
                summary += " / -";
            }
        }

        setTextAsync(summaryText, summary);
        setLoading(false);
        setWarning(false);
    }

    @Override
    public void onKnxUpdate(String data, String groupAddress, boolean hex) {

        // A null payload means a failed read. It sets the warning whatever the mode or address,
        // and it is not forwarded to itemView.
        if (data == null){
            setWarning(true);
        }else {
            ComponentConfig component = item.component;
            if (onOffMode) {

                String address = component.getDefaultValue("ONOFF");
                if (address != null && address.equals(groupAddress)) {

                    boolean opened = false;

                    if (data.equalsIgnoreCase("on") || data.equals("01"))
                        opened = true;

                    String summary = "";
                    if (opened)
                        summary = context.getString(R.string.opened);
                    else
                        summary = context.getString(R.string.closed);

                    setTextAsync(summaryText, summary);
                    setLoading(false);
                    setWarning(false);
                }
            } else if (dimmerMode || blindMode) {
                // Both dimmer and blind modes read the percent from the DIM address.
                String address;
                if (blindMode)
                    address = component.getDefaultValue("DIM");
                else
                    address = component.getDefaultValue("DIM");

                // For example, hex data "80" gives 128 / 2.55 = 50.2, shown as "% 50", and "FF" gives
                // "% 100"; text data such as "40" or "40 %" is the percent itself.
                if (address != null && address.equals(groupAddress)) {

                    // hex byte 0..255 scaled to percent
                    int percent = hex ? (int) (Integer.parseInt(data, 16) / 2.55) : Integer.parseInt(data.replace(" %", ""));
                    setTextAsync(summaryText, "% " + Integer.toString(percent));
                    setLoading(false);
                    setWarning(false);
                }
            } else if (thermostatMode) {
                String address = component.getDefaultValue("TEMP_CURR");
                if (address != null && address.equals(groupAddress)) {
                    // The decoded value is shown to one decimal, so 21.46 becomes "21.5 °C".
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    double temp = KnxFloatCodec.decodeFloat(data);
                    String summary = String.format("%.1f", temp);
                    setTextAsync(summaryText, summary + " \u00B0C");
                    setLoading(false);
                    setWarning(false);
                }
            } else if (presenceMode) {
                String address = component.getDefaultValue("CURR_LUX");
                if (address != null && address.equals(groupAddress)) {
                    // The int cast truncates the decoded lux value toward zero, so 350.9 shows as
                    // "350 lux".
                    int lux = (int) KnxFloatCodec.decodeFloat(data);
                    String summary = "" + lux;
                    setTextAsync(summaryText, summary + " lux");
                    setLoading(false);
                    setWarning(false);
                }
            } else if (generalMode) {
                // Both address checks run, so an address set as both ONOFF and PRIORITY updates
                // both states.
                String address = component.getDefaultValue("ONOFF");
                if (address != null && address.equals(groupAddress)) {
                    onOffState = data;
                    updateSummary();
                }

                address = component.getDefaultValue("PRIORITY");
                if (address != null && address.equals(groupAddress)) {
                    priorityState = data;
                    updateSummary();
                }

            }

            // Every non-null update reaches the dialog's view, whatever the mode and address, so
            // the view stays current while the dialog is closed.
            if (itemView != null) {
                itemView.updateValue(data, groupAddress, hex);
            }
        }
    }

    @Override
    public List<ReadItem> getKnxReadItems() {
        List<ReadItem> items = new ArrayList<ReadItem>();

        // Delegates entirely to itemView. The empty list is returned only when itemView is null.
        if (itemView!= null)
            return itemView.getKnxReadItems();

        return items;
    }
}
