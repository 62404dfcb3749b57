/*
 * Displays a presence detector's measured brightness, a brightness setpoint slider, presence and
 * absence mode buttons and an auto/manual toggle. User changes are written to the bus: each action
 * builds an ObjectBinding from a field name and a value and sends it with WriteKnxTask. initViews
 * reads four group addresses and the MIN_LUX/MAX_LUX range from the device configuration and hides
 * controls that have nothing configured. Incoming values reach updateValue, which compares their
 * address with each stored address. A loading indicator runs until a brightness value arrives, and
 * onTimerTick replaces it with a warning after ten seconds.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import knx.model.ComponentConfig;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.knx.KnxFloatCodec;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.WriteKnxTask;

/**
 * Presence Detector View Class
 */
public class PresenceDetectorView extends DeviceView {
    private static final PrefixedLogger logger = new PrefixedLogger("ViewPresenceDedector");

    private Context context;

    private TextView nameText;
    private TextView minLuxText;
    private TextView maxLuxText;
    private TextView setpointText;
    private TextView currentLuxText;
    private ToggleButton autoManToggle;
    private SeekBar setpointSeekBar;

    private LinearLayout currentLuxLayout;
    private LinearLayout setpointLayout;
    private LinearLayout luxControlLayout;
    private LinearLayout modesLayout;

    private Button presenceButton;
    private Button absenceButton;

    private String setpointAddress;
    private String currentLuxAddress;
    private String presenceAddress;
    private String autoManAddress;

    /**
     * These defaults apply when MIN_LUX or MAX_LUX is missing or is not an integer.
     */
    private int minLux = 0;
    private int maxLux = 1000;
    /**
     * The presence button, the absence button and the auto/manual toggle share this listener.
     * Presence writes 01 and absence writes 00 to MODE_PRESENCE. The toggle writes 00 when it has
     * just become checked and 01 otherwise, which matches updateValue, where 00 means auto and
     * checks the toggle.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            String val = null;
            String id = null;
            if (v.getId() == presenceButton.getId()) {
                id = "MODE_PRESENCE";
                val = "01";
                logger.debug("sending presense mode 01");
            } else if (v.getId() == absenceButton.getId()) {
                id = "MODE_PRESENCE";
                val = "00";
                logger.debug("sending absense mode 00");
            } else if (v.getId() == autoManToggle.getId()) {
                id = "AUTO_MAN";
                val = autoManToggle.isChecked() ? "00" : "01";

                logger.debug("writing auto-man val " + val + " to AUTO_MAN, checked:" + autoManToggle.isChecked() + ", selected:" + autoManToggle.isSelected());
                // The selected flag is cleared on each click and set again by updateValue when an
                // AUTO_MAN value arrives. It therefore marks whether the toggle's state has been
                // reported back since the last click.
                autoManToggle.setSelected(false);
            }
            ObjectBinding ob = new ObjectBinding(deviceInfo, false, id, val);
            ob.setOwner(knxLinkInfo);
            new WriteKnxTask(ob).execute();
        }
    };

    /**
     * Counts milliseconds summed by onTimerTick. The value -1 means the ten-second timeout has
     * already been handled, and nothing in this class resets it.
     */
    private int loadingCounter = 0;

    public PresenceDetectorView(Context context, ComponentConfig deviceInfo) {
        super(context);
        this.context = context;
        this.deviceInfo = deviceInfo;
        initViews();
    }

    /**
     * Turning loading on hides the warning, and setWarningVisible(true) turns loading off. Each
     * calls the other only in its true branch and with false, so setLoading(true) ends after a
     * single call to setWarningVisible(false). Each change is posted to handler and is skipped
     * when the layout lacks the view.
     */
    private void setLoading(final boolean isLoading) {
        if (isLoading)
            setWarningVisible(false);
        final View pbLoading = findViewById(R.id.pbLoading);
        if (pbLoading != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pbLoading.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
                }
            });
    }

    private void setWarningVisible(final boolean isVisible) {
        if (isVisible)
            setLoading(false);
        final View v = findViewById(R.id.imgWarning);
        if (v != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                }
            });
    }

    private void initViews() {
        inflate(context, R.layout.device_varlik_dedektoru, this);

        nameText = (TextView) findViewById(R.id.tvDeviceName);

        presenceButton = (Button) findViewById(R.id.btnPresence);
        absenceButton = (Button) findViewById(R.id.btnAbsence);
        autoManToggle = (ToggleButton) findViewById(R.id.btnAutoMan);
        minLuxText = (TextView) findViewById(R.id.tvMinLux);
        maxLuxText = (TextView) findViewById(R.id.tvMaxLux);
        setpointText = (TextView) findViewById(R.id.tvSpVal);
        currentLuxText = (TextView) findViewById(R.id.tvCurrLux);
        setpointSeekBar = (SeekBar) findViewById(R.id.sldLuxSp);
        luxControlLayout = (LinearLayout) findViewById(R.id.layoutLuxControl);
        currentLuxLayout = (LinearLayout) findViewById(R.id.layoutLuxCurrent);
        setpointLayout = (LinearLayout) findViewById(R.id.layoutLuxSpVal);
        modesLayout = (LinearLayout) findViewById(R.id.layoutModes);

        setpointAddress = deviceInfo.getDefaultValue("LUX_SP");
        currentLuxAddress = deviceInfo.getDefaultValue("CURR_LUX");
        presenceAddress = deviceInfo.getDefaultValue("MODE_PRESENCE");
        autoManAddress = deviceInfo.getDefaultValue("AUTO_MAN");

        try {
            minLux = Integer.parseInt(deviceInfo.getParameter("MIN_LUX"));
        } catch (Exception e) {
        }

        try {
            maxLux = Integer.parseInt(deviceInfo.getParameter("MAX_LUX"));
        } catch (Exception e) {
        }

        minLuxText.setText(minLux + " lux");
        maxLuxText.setText(maxLux + " lux");
        // Slider progress is an offset from minLux. With MIN_LUX 100 and MAX_LUX 600 the slider
        // runs from 0 to 500, and progress 250 means 350 lux.
        setpointSeekBar.setMax(maxLux - minLux);

        setpointSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The setpoint text turns the warning colour when a value is sent and returns to
                // white only when updateValue receives a LUX_SP value, so the colour marks an
                // unconfirmed setpoint. Only the position on release is written, as a decimal
                // string such as 350.
                setpointText.setTextColor(context.getResources().getColor(R.color.warning));
                String val = minLux + seekBar.getProgress() + "";

                ObjectBinding ob = new ObjectBinding(deviceInfo, false, "LUX_SP", val);
                ob.setOwner(knxLinkInfo);
                new WriteKnxTask(ob).execute();
                logger.debug("write luxSP=" + val);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here, so progress set from updateValue does not
                // repaint the text in the warning colour.
                if (fromUser) {
                    setTextAndColorAsync(setpointText, minLux + progress + " ", context.getResources().getColor(R.color.warning));
                }
            }
        });

        nameText.setText(deviceInfo.getDataPoint());
        presenceButton.setOnClickListener(clickListener);
        absenceButton.setOnClickListener(clickListener);
        autoManToggle.setOnClickListener(clickListener);

        // The mode buttons are hidden only when both the default and the fallback value for
        // MODE_PRESENCE are blank. The absence button always follows the presence button.
        if (SmartHomeUtils.isBlank(presenceAddress)) {
            if (SmartHomeUtils.isBlank(deviceInfo.getFallbackValue("MODE_PRESENCE"))) {
                presenceButton.setVisibility(GONE);
                absenceButton.setVisibility(GONE);
            }
        }
        if (SmartHomeUtils.isBlank(autoManAddress)) {
            if (SmartHomeUtils.isBlank(deviceInfo.getFallbackValue("AUTO_MAN"))) {
                autoManToggle.setVisibility(GONE);
            }
        }

        if (autoManToggle.getVisibility() == GONE && presenceButton.getVisibility() == GONE) {
            modesLayout.setVisibility(GONE);
        }

        // The brightness row depends only on the CURR_LUX default address. The setpoint controls
        // depend only on the LUX_SP fallback value.
        if (SmartHomeUtils.isBlank(currentLuxAddress)) {
            currentLuxLayout.setVisibility(GONE);
        }

        if (SmartHomeUtils.isBlank(deviceInfo.getFallbackValue("LUX_SP"))) {
            luxControlLayout.setVisibility(GONE);
        }
    }

    /**
     * Controller Operation Mode: 1 for presence, 0 for absence
     */
    private void setMode(final int state) {
        // Highlights the active mode's button and greys the other. Any state other than 0 or 1
        // leaves both backgrounds unchanged.
        if (state == 1) {
            setBackgroundResourceAsync(presenceButton, R.drawable.dialog_button_small);
            setBackgroundResourceAsync(absenceButton, R.drawable.btn_grey_curved);
        } else if (state == 0) {
            setBackgroundResourceAsync(presenceButton, R.drawable.btn_grey_curved);
            setBackgroundResourceAsync(absenceButton, R.drawable.dialog_button_small);
        }
    }

    @Override
    public void onTimerTick(int elapsedMs) {
        if (loadingCounter == -1) {
            return;//timeout has already expired, nothing more to update
        }
        // With ticks of 1000 ms, the counter passes 10000 on the eleventh tick. It is then set to
        // -1, and the warning replaces the loading indicator only if that indicator is still
        // visible, which means no brightness value has arrived.
        loadingCounter += elapsedMs;
        
        if (loadingCounter > 10000) {
            loadingCounter = -1;
            View pbLoading = findViewById(R.id.pbLoading);
            if (pbLoading != null && pbLoading.getVisibility() == VISIBLE) {
                setWarningVisible(true);
            }
        }
    }

    @Override
    public String getValueForScenario() {
        return "";
    }

    @Override
    public String getValueForAlarm() {
        return "";
    }

    @Override
    public List<ReadItem> getKnxReadItems() {
        List<ReadItem> readItems = null;
        // Without a CURR_LUX address, no reads are requested and null is returned. The loading
        // indicator is cleared here because only a CURR_LUX value clears it in updateValue.
        // Otherwise four reads are requested, including reads for fields whose address may be
        // blank.
        if (currentLuxAddress != null && !currentLuxAddress.isEmpty()) {
            readItems = new ArrayList<>();
            readItems.add(new ReadItem(this, "LUX_SP"));
            readItems.add(new ReadItem(this, "CURR_LUX"));
            readItems.add(new ReadItem(this, "MODE_PRESENCE"));
            readItems.add(new ReadItem(this, "AUTO_MAN"));
        } else {
            setLoading(false);
        }
        return readItems;
    }


    @Override
    public void updateValue(String data, String address, boolean isHex) {
        if (data == null || address == null) {
            return;
        }
        try {
            // The checks are separate ifs, so when fields share an address, every matching control
            // updates. A brightness value is cut to an int before display and clears both the
            // loading indicator and the warning.
            if (currentLuxAddress != null && (currentLuxAddress.equals(address))) {
                String sVal = "" + (int) KnxFloatCodec.decodeFloat(data);
                setTextAsync(currentLuxText, sVal);
                setLoading(false);
                setWarningVisible(false);
            }
            if (setpointAddress != null && (setpointAddress.equals(address))) {
                int iVal = (int) KnxFloatCodec.decodeFloat(data);
                String sVal = iVal + " lux";
                setTextAndColorAsync(setpointText, sVal, context.getResources().getColor(R.color.white));

                // The slider position is clamped to its range. With minLux 100 and maxLux 600, a
                // received 50 gives 0 and a received 800 gives 500.
                int sldVal = iVal - minLux;
                sldVal = sldVal >= 0 ? sldVal : 0;
                sldVal = sldVal > (maxLux - minLux) ? (maxLux - minLux) : sldVal;
                setProgressAsync(setpointSeekBar, sldVal);
                logger.debug("Lux Setpoint ga=" + address + ", val=" + data + ", iValue=" + iVal + ", sld=" + sldVal);
            }
            if (presenceAddress != null && presenceAddress.equals(address)) {
                // Only the exact payloads 00 and 01 change the mode display.
                if (data.equals("00")) {
                    setMode(0);
                } else if (data.equals("01")) {
                    setMode(1);
                }
                logger.debug("PresenceAbsence Mode ga=" + address + ", val=" + data);
            }
            if (autoManAddress != null && (autoManAddress.equals(address))) {
                // The payload 00 means auto and checks the toggle; any other payload unchecks it.
                boolean isAuto = data.equals("00");
                setViewSelectedAsync(autoManToggle, true);
                setToggleCheckedAsync(autoManToggle, isAuto);
                logger.debug("AutoManual ga=" + address + ", val=" + data + ", isAuto=" + isAuto);
            }
        } catch (final Exception e) {
            logger.logExceptionDetails("knx datasi set edilemedi!", e, true);
        }
    }
}
