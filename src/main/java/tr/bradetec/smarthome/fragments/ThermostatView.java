/*
 * Shows and controls one thermostat device over KNX. The constructor reads the device parameters
 * to decide whether the konfor and disarida buttons act as an on/off pair. initViews then inflates
 * the layout, hides sections whose config keys are absent, and wires listeners; each listener
 * builds an ObjectBinding for one key and runs a WriteKnxTask. Bus values come back through
 * updateValue, which matches the address against each key's default value and updates images and
 * text through the inherited async setters. In panel mode the mode buttons only change local
 * modeIndex and hvacMode, which getValueForScenario reports, instead of writing to the bus.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import knx.model.ComponentConfig;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.WriteKnxTask;
import tr.bradetec.smarthome.custom.views.TriangleShapeView;
import tr.bradetec.smarthome.knx.KnxFloatCodec;

public class ThermostatView extends DeviceView {
    private static final PrefixedLogger log = new PrefixedLogger("ViewThermostat");
    private Context context;
    /**
     * Set only by ONOFF updates in updateValue; onTimerTick reads it to decide whether the
     * set-point symbol blinks.
     */
    private boolean acOn;
    private TextView deviceNameView;
    private ImageButton konforButton, disaridaButton, ekonomiButton, korumaButton;
    private ImageButton sogutmaButton, isitmaButton, isiYukseltButton, isiDusurButton;
    private ImageButton fanModeButton, fanDownButton, fanUpButton;
    private TextView fanPercentView;
    private TriangleShapeView fanLevelView;
    private TextView spTempSymbolView, spTempView;
    private TextView envTempView;
    /**
     * 0 means no mode known or chosen; 1 to 4 select konforButton, disaridaButton, ekonomiButton
     * and korumaButton in that order, as used by setHVACMode.
     */
    private int hvacMode = 0;
    private boolean heatingOn = false;
    private boolean panelMode = false;
    /**
     * Local mode used only in panel mode, where mode clicks change this instead of writing
     * MOD_HVAC.
     */
    private int modeIndex = 0;
    ViewGroup fanControl;
    /**
     * True when the parameters contain "ONOFF;". Only konforButton (on) and disaridaButton (off)
     * are then used, and the economy and protection rows are hidden.
     */
    private boolean hasOnOff = false;

    public ThermostatView(Context context, ComponentConfig deviceInfo, boolean panelMode, int modeIndex) {
        super(context);
        this.context = context;
        this.deviceInfo = deviceInfo;
        String parameters = deviceInfo.getParameters();
        // A null parameter string counts as no on/off support.
        hasOnOff = parameters != null && parameters.contains("ONOFF;");
        this.panelMode = panelMode;
        this.modeIndex = modeIndex;
        // Only in panel mode is an out-of-range index replaced, e.g. 0 or 5 becomes 1; outside
        // panel mode the value is kept as given.
        if (this.panelMode && (this.modeIndex <= 0 || this.modeIndex > 4)) {
            this.modeIndex = 1;
        }

        initViews();
    }

    /**
     * Maps a missing default value to "" so updateValue can call equals on the result without a
     * null check.
     */
    private String readValue(String key) {
        String val = deviceInfo.getDefaultValue(key);
        return (val == null ? "" : val);
    }

    /**
     * Milliseconds accumulated while the AC is on, cycling through a 3000 ms blink period.
     */
    int blinkCounter = 0;

    // While the AC is on, the set-point symbol blinks.
    @Override
    public void onTimerTick(int elapsedMs) {

        if (!acOn)
            setViewVisibility(spTempSymbolView, View.VISIBLE);
        else {
            // Cycle with 500 ms ticks: at 500, 1000 and 1500 the symbol is visible; at 2000 and
            // 2500 it is hidden; at 3000 the counter resets to 0 without changing visibility, so
            // the symbol reappears on the next tick. While acOn is false the counter is not reset,
            // so blinking resumes mid-cycle.
            blinkCounter += elapsedMs;
            if (blinkCounter >= 0 && blinkCounter < 2000)
                setViewVisibility(spTempSymbolView, View.VISIBLE);
            else if (blinkCounter >= 2000 && blinkCounter < 3000)
                setViewVisibility(spTempSymbolView, View.INVISIBLE);
            else if (blinkCounter >= 3000)
                blinkCounter = 0;
        }
    }


    /**
     * In auto mode the fan step buttons are disabled. The tag "A" or "M" is what the fanModeButton
     * click reads to choose the next FAN_MODE value.
     */
    private void setFanAuto(final boolean auto) {
        setImageResourceAsync(fanModeButton, auto ? R.drawable.fan_auto : R.drawable.fan_man);
        setViewEnabled(fanDownButton, !auto);
        setViewEnabled(fanUpButton, !auto);

        handler.post(new Runnable() {
            public void run() {
                fanModeButton.setTag(auto ? "A" : "M");
            }
        });
    }


    private void initViews() {
        // The layout must be inflated into this view before any findViewById below can find its
        // children.
        inflate(context, R.layout._device_thermostat, this);
        deviceNameView = (TextView) findViewById(R.id.tvDeviceName);
        konforButton = (ImageButton) findViewById(R.id.btnKonfor);
        disaridaButton = (ImageButton) findViewById(R.id.btnDisarida);
        ekonomiButton = (ImageButton) findViewById(R.id.btnEkonomi);
        korumaButton = (ImageButton) findViewById(R.id.btnKoruma);
        sogutmaButton = (ImageButton) findViewById(R.id.btnSogutma);
        isitmaButton = (ImageButton) findViewById(R.id.btnIsitma);
        isiYukseltButton = (ImageButton) findViewById(R.id.btnIsiYukselt);
        isiDusurButton = (ImageButton) findViewById(R.id.btnIsiDusur);
        fanModeButton = (ImageButton) findViewById(R.id.btnSogutma2);
        fanDownButton = (ImageButton) findViewById(R.id.btnIsiDusur2);
        fanUpButton = (ImageButton) findViewById(R.id.btnIsiYukselt2);
        fanPercentView = (TextView) findViewById(R.id.tvFanPercent);
        fanLevelView = (TriangleShapeView) findViewById(R.id.vwFanLevel);
        spTempView = (TextView) findViewById(R.id.tvSpTemp);
        spTempSymbolView = (TextView) findViewById(R.id.tvSpTempSymbol);
        envTempView = (TextView) findViewById(R.id.tvTempEnv);
        fanControl = (ViewGroup) findViewById(R.id.rlFanControl);

        // Same visibility rules as refresh, applied once at construction.
        if (hasOnOff) {
            setViewVisibility(findViewById(R.id.rlEconomy), View.GONE);
            setViewVisibility(findViewById(R.id.rlProtection), View.GONE);
        }
        // The heating/cooling row is hidden only when MOD_H_C has neither a default nor a fallback
        // value. The set-point row is hidden when neither the step key nor the absolute key has a
        // fallback value. When both are missing, their shared container is hidden as well.
        boolean hccontrolNA = deviceInfo.getDefaultValue("MOD_H_C") == null && (deviceInfo.getFallbackValue("MOD_H_C") == null);
        boolean spNA = deviceInfo.getFallbackValue("TEMP_CURR_SP_STEP") == null && (deviceInfo.getFallbackValue("TEMP_CURR_SP") == null);
        if (hccontrolNA) setViewVisibility(findViewById(R.id.llHC), View.GONE);
        if (spNA) setViewVisibility(findViewById(R.id.laySetTemp), View.GONE);
        if (hccontrolNA && spNA) setViewVisibility(findViewById(R.id.llHCandSetTemp), View.GONE);

        // These two sections depend only on the default value, unlike the checks above.
        if (deviceInfo.getDefaultValue("TEMP_CURR") == null)
            setViewVisibility(findViewById(R.id.llEnvTemp), View.GONE);
        if (deviceInfo.getDefaultValue("FAN_MODE") == null)
            setViewVisibility(fanControl, View.GONE);


        // Panel mode hides the name and the llThermCtrl section and highlights the clamped
        // modeIndex. The device name is set only outside panel mode.
        if (panelMode) {
            deviceNameView.setVisibility(GONE);
            findViewById(R.id.llThermCtrl).setVisibility(GONE);
            setHVACMode(modeIndex);
        } else {
            deviceNameView.setText(deviceInfo.getDataPoint());
        }

        // mod becomes the clicked button's 1-based index unless that mode is already active, in
        // which case it stays 0. For example, with hvacMode 3, tapping ekonomiButton (index 2,
        // mode 3) gives 0. In panel mode 0 clears every highlight. Outside panel mode 0 writes
        // nothing, and the highlight changes only when a MOD_HVAC value comes back through
        // updateValue.
        OnClickListener hvacModeListener = new OnClickListener() {
            public void onClick(View view) {
                ImageButton[] buttons = {konforButton, disaridaButton, ekonomiButton, korumaButton};
                int mod = 0;
                for (int i = 0; i < buttons.length; i++) {
                    ImageButton button = buttons[i];
                    if ((view.getId() == button.getId()) && (hvacMode != i + 1))
                        mod = i + 1;
                }
                if (panelMode) {
                    modeIndex = mod;
                    hvacMode = mod;
                    setHVACMode(modeIndex);
                } else {

                    if (mod != 0) {
                        ObjectBinding writeItem = new ObjectBinding(
                                deviceInfo,
                                false,
                                "MOD_HVAC",
                                "" + mod);
                        writeItem.setOwner(knxLinkInfo);
                        new WriteKnxTask(writeItem).execute();
                        log.info("hvackmode setting to " + mod);
                    }

                }
            }
        };

        // isitmaButton writes "on" and any other button writes "off". The images are not changed
        // here; they follow the MOD_H_C value read back in updateValue.
        OnClickListener hcListener = new OnClickListener() {
            public void onClick(View view) {
                String val = "off";
                if (view.getId() == R.id.btnIsitma)
                    val = "on";
                ObjectBinding writeItem = new ObjectBinding(
                        deviceInfo,
                        false,
                        "MOD_H_C",
                        val);
                writeItem.setOwner(knxLinkInfo);
                new WriteKnxTask(writeItem).execute();
                log.info("H_C heating is " + val);
            }
        };

        // Prefers the relative TEMP_CURR_SP_STEP key. Without it, the displayed set-point is
        // adjusted by 0.5 and written as an absolute TEMP_CURR_SP value. If neither key has a
        // fallback value, or parsing fails, writeItem stays null and nothing is sent.
        OnClickListener spListner = new OnClickListener() {
            public void onClick(View view) {
                ObjectBinding writeItem = null;
                String tempStep = deviceInfo.getFallbackValue("TEMP_CURR_SP_STEP");

                if ((tempStep == null) || tempStep.isEmpty()) {
                    String tempSP = deviceInfo.getFallbackValue("TEMP_CURR_SP");
                    if ((tempSP != null) && !tempSP.isEmpty())
                        try {
                            // The comma is replaced because updateValue formats with the default
                            // locale, which can show "21,5". Example: "21,5" parses as 21.5;
                            // isiDusurButton gives 21.0, written as "21.0".
                            double val = NumberFormat.getInstance(Locale.US).
                                    parse(spTempView.getText().toString().replace(',', '.')).doubleValue();
                            // Any button other than isiDusurButton counts as increase.
                            if (view.getId() == isiDusurButton.getId())
                                val -= 0.5;
                            else
                                val += 0.5;
                            tempSP = "" + val;
                            writeItem = new ObjectBinding(
                                    deviceInfo, false, "TEMP_CURR_SP", tempSP);
                            log.info("setpoint temp " + tempSP + " - " + val);
                        } catch (Exception e) {
                        }
                } else {
                    if (view.getId() == isiDusurButton.getId())
                        tempStep = "decrease";
                    else
                        tempStep = "increase";

                    writeItem = new ObjectBinding(
                            deviceInfo, false, "TEMP_CURR_SP_STEP", tempStep);
                    log.info("setpoint temp step " + tempStep);
                }

                if (writeItem != null) {
                    writeItem.setOwner(knxLinkInfo);
                    new WriteKnxTask(writeItem).execute();
                }
            }
        };

        // A long press steps TEMP_BASE_STEP instead of the current set-point. Returning true
        // consumes the event, so Android does not also deliver the short-click listener after it.
        // The 150 ms vibration confirms the long press.
        OnLongClickListener baseSpListner = new OnLongClickListener() {
            public boolean onLongClick(View view) {
                String baseTempStep = "increase";
                if (view.getId() == isiDusurButton.getId())
                    baseTempStep = "decrease";

                ObjectBinding writeItem = new ObjectBinding(
                        deviceInfo, false, "TEMP_BASE_STEP", baseTempStep);
                writeItem.setOwner(knxLinkInfo);
                new WriteKnxTask(writeItem).execute();
                log.info("base temp step " + baseTempStep);

                ((Vibrator) (context.getSystemService(Context.VIBRATOR_SERVICE)))
                        .vibrate(150);

                return true;
            }
        };

        // With on/off support, ekonomiButton and korumaButton get no listener; their rows were
        // hidden above.
        if (hasOnOff) {
            konforButton.setOnClickListener(acOnOffListener);
            disaridaButton.setOnClickListener(acOnOffListener);
        } else {
            konforButton.setOnClickListener(hvacModeListener);
            disaridaButton.setOnClickListener(hvacModeListener);
            ekonomiButton.setOnClickListener(hvacModeListener);
            korumaButton.setOnClickListener(hvacModeListener);
        }

        sogutmaButton.setOnClickListener(hcListener);
        isitmaButton.setOnClickListener(hcListener);
        isiYukseltButton.setOnClickListener(spListner);
        isiDusurButton.setOnClickListener(spListner);
        isiYukseltButton.setOnLongClickListener(baseSpListner);
        isiDusurButton.setOnLongClickListener(baseSpListner);
        // Tag "A" (auto) writes "off" to switch to manual, and any other tag writes "on". The tag
        // is set only by setFanAuto once a FAN_MODE value has arrived.
        fanModeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {                                          //auto tan man al
                ObjectBinding writeItem = new ObjectBinding(
                        deviceInfo, false, "FAN_MODE", (fanModeButton.getTag().equals("A") ? "off" : "on"));
                writeItem.setOwner(knxLinkInfo);
                new WriteKnxTask(writeItem).execute();
            }
        });
        fanDownButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ObjectBinding writeItem = new ObjectBinding(
                        deviceInfo, false, "FAN_STEP", "decrease");
                writeItem.setOwner(knxLinkInfo);
                new WriteKnxTask(writeItem).execute();
            }
        });
        fanUpButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ObjectBinding writeItem = new ObjectBinding(
                        deviceInfo, false, "FAN_STEP", "increase");
                writeItem.setOwner(knxLinkInfo);
                new WriteKnxTask(writeItem).execute();
            }
        });
    }

    /**
     * A field initializer runs after super() and before the constructor body, so this listener
     * already exists when initViews assigns it.
     */
    private OnClickListener acOnOffListener = new OnClickListener() {
        public void onClick(View view) {
            // konforButton means AC on ("01") and disaridaButton means AC off ("00"). In panel
            // mode they select modes 1 and 2 locally instead.
            if (view.getId() == konforButton.getId()) {
                if (panelMode) {
                    modeIndex = 1;
                    hvacMode = 1;
                    setHVACMode(modeIndex);
                } else {
                    ObjectBinding writeItem = new ObjectBinding(
                            deviceInfo,
                            false,
                            "ONOFF",
                            "01");
                    writeItem.setOwner(knxLinkInfo);
                    new WriteKnxTask(writeItem).execute();
                }
            } else if (view.getId() == disaridaButton.getId()) {
                if (panelMode) {
                    modeIndex = 2;
                    hvacMode = 2;
                    setHVACMode(modeIndex);
                } else {
                    ObjectBinding writeItem = new ObjectBinding(
                            deviceInfo,
                            false,
                            "ONOFF",
                            "00");
                    writeItem.setOwner(knxLinkInfo);
                    new WriteKnxTask(writeItem).execute();
                }
            } else {
                log.warn("konfor ya da disarda butonu disinda bir klima on/off komutu gelmis.");
            }

        }
    };

    /**
     * Modes 1 to 4 show the matching button with its active drawable and the rest inactive; any
     * other value, including 0, leaves all four inactive.
     */
    private void setHVACMode(int mode) {
        ImageButton[] buttons = {konforButton, disaridaButton, ekonomiButton, korumaButton};
        int[] activeResources = {R.drawable.btn_termostat_konfor_roll, R.drawable.btn_termostat_disarida_roll,
                R.drawable.btn_termostat_ekonomi_roll, R.drawable.btn_termostat_koruma_roll};
        int[] inactiveResources = {R.drawable.termostat_konfor, R.drawable.termostat_disarida,
                R.drawable.termostat_ekonomi, R.drawable.termostat_koruma};

        for (int i = 0; i < buttons.length; i++) {
            ImageButton button = buttons[i];
            setImageResourceAsync(button, (i + 1 == mode ? activeResources[i] : inactiveResources[i]));
        }
    }


    @Override
    public void refresh() {
        // Repeats the visibility rules of initViews so they are applied again whenever the view is
        // refreshed; listeners and the device name are not touched here.
        if (hasOnOff) {
            setViewVisibility(findViewById(R.id.rlEconomy), View.GONE);
            setViewVisibility(findViewById(R.id.rlProtection), View.GONE);
        }
        boolean hccontrolNA = deviceInfo.getDefaultValue("MOD_H_C") == null && (deviceInfo.getFallbackValue("MOD_H_C") == null);
        boolean spNA = deviceInfo.getFallbackValue("TEMP_CURR_SP_STEP") == null && (deviceInfo.getFallbackValue("TEMP_CURR_SP") == null);
        if (hccontrolNA) setViewVisibility(findViewById(R.id.llHC), View.GONE);
        if (spNA) setViewVisibility(findViewById(R.id.laySetTemp), View.GONE);
        if (hccontrolNA && spNA) setViewVisibility(findViewById(R.id.llHCandSetTemp), View.GONE);

        if (deviceInfo.getDefaultValue("TEMP_CURR") == null)
            setViewVisibility(findViewById(R.id.llEnvTemp), View.GONE);
        if (deviceInfo.getDefaultValue("FAN_MODE") == null)
            setViewVisibility(fanControl, View.GONE);

        if (panelMode) {
            deviceNameView.setVisibility(GONE);
            findViewById(R.id.llThermCtrl).setVisibility(GONE);
            setHVACMode(modeIndex);
        }
    }

    @Override
    public List<ReadItem> getKnxReadItems() {
        // One read item per key, for all seven keys, whether or not the device configures them.
        List<ReadItem> itemList = new ArrayList<>();
        itemList.add(new ReadItem(this, "MOD_HVAC"));
        itemList.add(new ReadItem(this, "MOD_H_C"));
        itemList.add(new ReadItem(this, "TEMP_CURR_SP"));
        itemList.add(new ReadItem(this, "TEMP_CURR"));
        itemList.add(new ReadItem(this, "FAN_MODE"));
        itemList.add(new ReadItem(this, "FAN_PERCENT"));
        itemList.add(new ReadItem(this, "ONOFF"));
        return itemList;
    }

    @Override
    public void updateValue(final String value, String address, boolean isBytes) {
        if (value == null)
            return;

        // Each branch compares the address with one key's default value, and the first match in
        // this order wins.
        if (readValue("MOD_HVAC").equals(address)) {

            // The text form carries a " counter pulses" suffix, which is removed before parsing. A
            // value that is still not an integer throws NumberFormatException, which is not caught
            // here.
            String val = value.replace(" counter pulses", "");
            hvacMode = Integer.parseInt(val);
            log.debug("HVAC mode=" + hvacMode + " val=" + val);
            setHVACMode(hvacMode);

        } else if (readValue("MOD_H_C").equals(address)) {

            // "01" or "on" in any case counts as heating; the roll drawable marks the active side.
            heatingOn = value.equals("01") || value.equalsIgnoreCase("on");
            if (!heatingOn) {
                setImageResourceAsync(isitmaButton, R.drawable.termostat_sicak);
                setImageResourceAsync(sogutmaButton, R.drawable.btn_termostat_soguk_roll);
            } else {
                setImageResourceAsync(isitmaButton, R.drawable.btn_termostat_sicak_roll);
                setImageResourceAsync(sogutmaButton, R.drawable.termostat_soguk);
            }

        } else if (readValue("TEMP_CURR_SP").equals(address)) {

            log.debug("knxvalue:" + value);
            String tempValue;
            // Raw bytes are decoded as a KNX float and shown with one decimal in the default
            // locale. Text values have their " °C" suffix removed instead.
            if (isBytes) {
                Double val = KnxFloatCodec.decodeFloat(value);
                tempValue = String.format("%.1f", val);
            } else
                tempValue = value.replace(" \u00B0C", "");
            log.debug("current sp " + address + " " + value + " " + tempValue);
            setTextAsync(spTempView, tempValue);

        } else if (readValue("TEMP_CURR").equals(address)) {

            String tempValue;
            if (isBytes) {
                Double val = KnxFloatCodec.decodeFloat(value);
                tempValue = String.format("%.1f", val);
            } else
                tempValue = value.replace(" \u00B0C", "");
            log.debug("current temp " + address + " " + value + " " + tempValue);
            setTextAsync(envTempView, tempValue);

        } else if (readValue("FAN_MODE").equals(address)) {

            boolean fanAuto = value.equals("01") || value.equalsIgnoreCase("on");
            log.debug("fan mode is " + value);
            setFanAuto(fanAuto);

        } else if (readValue("FAN_PERCENT").equals(address)) {

            int fanPercent;
            if (isBytes) {
                // A hex byte from 0 to 255 is scaled to a percent; for example "80" is 128, and
                // 128 / 2.55 = 50.19, truncated to 50.
                fanPercent = (int) (Integer.parseInt(value, 16) / 2.55);
            } else
                fanPercent = Integer.parseInt(value.replace(" %", ""));
            log.debug("fan speed %" + fanPercent);
            // fanPercent is assigned exactly once on each branch, so it is effectively final and
            // can be captured by the Runnable.
            handler.post(new Runnable() {
                public void run() {
                    fanLevelView.setPercentage(fanPercent);
                }
            });
            setTextAsync(fanPercentView, "%" + fanPercent);

        } else if (readValue("ONOFF").equals(address)) {
            // With on/off support, AC on highlights mode 1 (konforButton) and off highlights mode
            // 2 (disaridaButton).
            acOn = value.equals("01") || value.equalsIgnoreCase("on");
            if (hasOnOff) {
                hvacMode = acOn ? 1 : 2;
                setHVACMode(hvacMode);
            }
            log.debug("AC mode is " + value);
        }
    }

    @Override
    public String getValueForScenario() {
        // An unknown mode (0) is reported as "1", so the scenario value is always 1 to 4 or
        // whatever hvacMode last held.
        return hvacMode == 0 ? "1" : hvacMode + "";
    }
}
