/*
 * Tile for an on/off light that writes switch commands to the bus and mirrors the state the bus
 * reports. Without an ONOFF address it uses a two-button layout; with one it uses a toggle layout,
 * and toggleOn holds the next command to send. A click builds an ObjectBinding for the ONOFF value
 * and runs a WriteKnxTask. A bus report on that address swaps which button is visible and clears
 * the loading and warning indicators.
 */
package tr.bradetec.smarthome.thumb;

import knx.model.ComponentConfig;
import knx.model.FloorPlanItem;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.WriteKnxTask;

public class LightThumbView extends BaseThumbView {
    private Context context;
    private TextView nameText;
    private ImageButton lampOnButton;
    private ImageButton lampOffButton;
    private boolean twoButtons = false;
    private static final PrefixedLogger log = new PrefixedLogger("ThumbLightOnOff");

    /**
     * This is the command the next toggle click sends. It flips after each click and is reset by
     * every bus report, so a report of on makes the next click send off.
     */
    private boolean toggleOn = true;

    public LightThumbView(Context context, FloorPlanItem item, GatewayInfo knxLinkInfo) {
        super(context);
        this.context = context;
        this.item = item;
        this.knxLinkInfo = knxLinkInfo;
        initViews();
    }


    private void initViews(){
        String onOffAddress = item.component.getDefaultValue("ONOFF");
        // A null or empty address selects the two-button layout. ThumbViewFactory builds this
        // class only when the address is present, so this branch is reached only by direct
        // construction.
        if (onOffAddress == null || onOffAddress.isEmpty()) {
            twoButtons = true;
            View.inflate(context, R.layout.thumb_light_on_off_two_buttons, this);
        }else{
            twoButtons = false;
            View.inflate(context, R.layout.thumb_light_on_off, this);
        }

        nameText = (TextView) findViewById(R.id.tvDeviceName);
        lampOffButton = (ImageButton) findViewById(R.id.btnLampOff);
        lampOnButton = (ImageButton) findViewById(R.id.btnLampOn);

        nameText.setText(item.component.getDataPoint());


        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // In two-button mode the id of the clicked view picks the value. In toggle mode
                // the clicked view is ignored and toggleOn decides. For example, after a report of
                // off, toggleOn is true, so the click sends on and toggleOn becomes false before
                // any reply arrives.
                String value = "off";
                if (twoButtons){
                    if (v.getId() == R.id.btnLampOn)
                        value = "on";
                    else
                        value = "off";
                }else{
                    if (toggleOn)
                        value = "on";
                    else
                        value = "off";

                    toggleOn = !toggleOn;
                }

                ObjectBinding binding = new ObjectBinding(item.component, false, "ONOFF", value);
                binding.setOwner(knxLinkInfo);

                new WriteKnxTask(binding).execute();
            }
        };

        lampOnButton.setOnClickListener(onClickListener);
        lampOffButton.setOnClickListener(onClickListener);
    }

    /**
     * Shows one of the two buttons: the on button when the light is on, the off button otherwise.
     * The hidden button is INVISIBLE rather than GONE, so the tile keeps its size. Receiving a
     * value also ends loading and clears any warning.
     */
    private void setOnOffValue(boolean on){
        final ImageButton lampOffButton = (ImageButton) findViewById(R.id.btnLampOff);
        final ImageButton lampOnButton = (ImageButton) findViewById(R.id.btnLampOn);

        if (!on){
            setViewVisibility(lampOnButton, View.INVISIBLE);
            setViewVisibility(lampOffButton, View.VISIBLE);
        }else{
            setViewVisibility(lampOnButton, View.VISIBLE);
            setViewVisibility(lampOffButton, View.INVISIBLE);
        }

        setLoading(false);
        setWarning(false);
    }

    @Override
    public void onKnxUpdate(String data, String groupAddress, boolean hex) {
        try {
            ComponentConfig component = item.component;

            String onOffAddress = component.getDefaultValue("ONOFF");
            // Only reports on the ONOFF address count; other addresses are ignored. A null payload
            // marks the read as failed. Text "on" in any case, or "01", means on, and anything
            // else means off. Exceptions are printed and swallowed so they do not reach the
            // caller.
            if (onOffAddress != null && onOffAddress.equals(groupAddress)){

                if (data == null){
                    setWarning(true);
                }else{
                    boolean on = false;

                    if (data.equalsIgnoreCase("on") || data.equals("01"))
                        on = true;

                    toggleOn = !on;
                    setOnOffValue(on);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public List<ReadItem> getKnxReadItems() {
        ComponentConfig component = item.component;

        List<ReadItem> items = null;

        // Returns null rather than an empty list when there is no ONOFF address, and stops the
        // spinner because no reply will come.
        if (component.getDefaultValue("ONOFF") != null && !component.getDefaultValue("ONOFF").isEmpty()){
            items = new ArrayList<ReadItem>();
            items.add(new ReadItem(component, knxLinkInfo, "ONOFF"));
        }else{
            setLoading(false);
        }

        return items;
    }
}
