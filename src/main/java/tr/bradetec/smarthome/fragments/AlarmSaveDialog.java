/*
 * Edits or creates one alarm record through a dialog and writes it to the database. Two factory
 * methods put either a device id and value, or an existing alarm id and a password-checked flag,
 * into the arguments. onCreateDialog reads those arguments, loads any stored alarm, fills the
 * controls, and calls loadDevice and loadScenarios, which fill the device area and the scenario
 * spinner. The save button either runs save directly or first asks for a password in a nested
 * dialog. save reads the same fields and controls, packs them into semicolon-separated key=value
 * strings, stores the alarm, tells the target fragment and closes the dialog.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import knx.model.ComponentConfig;
import knx.model.DeviceSettings;
import knx.model.KeyValueUtil;
import knx.model.SceneItem;
import tr.bradetec.smarthome.AlarmController;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.database.DatabaseManager;

public class AlarmSaveDialog extends DialogFragment {
    private static final PrefixedLogger logger = new PrefixedLogger("AlarmSaveDialog");
    private Context context;
    /**
     * Returns the integer under the deviceID key in the alarm's flags, which save writes as
     * "deviceID=<id>;". It returns 0 for a null alarm, null flags, a missing or empty value, or
     * text that does not parse, such as "abc" (that failure is logged). loadDevice treats 0 as "no
     * device".
     */
    public static int parseDeviceId(DeviceSettings ds) {
        int res = 0;
        if (ds != null && ds.getFlags() != null) {
            String sid = KeyValueUtil.getValue(ds.getFlags(), "deviceID");
            if (sid != null && !sid.isEmpty()) {
                try {
                    res = Integer.parseInt(sid);
                } catch (Exception ex) {
                    logger.logException("cannot cast deviceID to int", ex);
                }
            }
        }
        return res;
    }

    /**
     * Arguments for a new alarm tied to a device; onCreateDialog reads deviceID and valueParam
     * only when no stored alarm was loaded.
     */
    public static AlarmSaveDialog newInstanceForDevice(int _deviceID, String _valueParam) {
        AlarmSaveDialog newFragment = new AlarmSaveDialog();
        Bundle args = new Bundle();
        args.putInt("deviceID", _deviceID);
        args.putString("valueParam", _valueParam);
        newFragment.setArguments(args);
        return newFragment;
    }
    /**
     * Arguments for editing a stored alarm; an id of 0 or less loads nothing, and pwdOK true lets
     * save run without the password prompt.
     */
    public static AlarmSaveDialog newInstanceForAlarm(int _alarmID, boolean _pwdOK) {
        AlarmSaveDialog newFragment = new AlarmSaveDialog();
        Bundle args = new Bundle();
        args.putInt("alarmID", _alarmID);
        args.putBoolean("pwdOK", _pwdOK);
        newFragment.setArguments(args);
        return newFragment;
    }
    private EditText descriptionInput;
    private EditText gaInput;
    private EditText gaValueInput;
    private CheckBox vibrateCheckBox;
    private CheckBox notifyCheckBox;
    private CheckBox continuousAlarmCheckBox;
    private CheckBox doorBellCheckBox;
    private CheckBox triggerScenarioCheckBox;
    private Spinner scenarioSpinner;
    private Button cancelButton;
    private Button saveButton;
    /**
     * Stays null for a new alarm until save creates it; when loaded it supplies the initial
     * control values.
     */
    private DeviceSettings alarm = null;
    private LinearLayout deviceViewContainer;
    DeviceView viewDevice;
    /**
     * Set by loadDevice from the database; when non-null, save takes the group address and value
     * from the device instead of the text inputs.
     */
    private ComponentConfig device;
    /**
     * Positions in this list match the spinner positions, because loadScenarios builds the spinner
     * names in the same order.
     */
    private List<SceneItem> scenarios = null;
    private String valueParam = "";
    private boolean passwordOk = false;

    //when doorbell is checked, we will not enable/use other controls
    private void updateControlVisibility() {
        boolean isDoorBell = doorBellCheckBox.isChecked();
        vibrateCheckBox.setVisibility(isDoorBell?View.GONE:View.VISIBLE);
        notifyCheckBox.setVisibility(isDoorBell?View.GONE:View.VISIBLE);
        continuousAlarmCheckBox.setVisibility(isDoorBell?View.GONE:View.VISIBLE);
        triggerScenarioCheckBox.setVisibility(isDoorBell?View.GONE:View.VISIBLE);
        scenarioSpinner.setVisibility(isDoorBell?View.GONE:View.VISIBLE);
    }

    /**
     * Embeds a device view when a device is found for a positive id. Otherwise it falls back to
     * plain text inputs for group address and value, prefilled from a stored alarm. For example,
     * deviceID 0 with a stored alarm shows those inputs holding the alarm's saved GA and GA value.
     */
    private void loadDevice(int deviceID) {
        if (device == null && deviceID > 0) {
            DatabaseManager manager = new DatabaseManager(context);
            device = manager.getDevice(deviceID);
        }
        if (device != null) {
            // valueParam, which holds the stored alarm's GA value or the factory argument, sets
            // the value that the device view starts with.
            viewDevice = DeviceItemFactory.createItem(context,
                    device, true,valueParam);
            if (viewDevice != null)
                deviceViewContainer.addView(viewDevice);
            else
                logger.debug("viewDevice is null");
        }
        else
        {
            gaInput.setVisibility(View.VISIBLE);
            gaValueInput.setVisibility(View.VISIBLE);
            if (alarm!=null) {
                gaInput.setText(alarm.getGaName());
                gaValueInput.setText(alarm.getGaValue());
            }
        }
    }
    /**
     * Must run after onCreateDialog, since it reads the views and the device, viewDevice and
     * scenarios fields that setup fills.
     */
    private void save() {
        String ga, gaVal;
        if (device!=null){
            ga="";
            // Only ON_OFF, DIMMER and BLIND map to an address; DIMMER and BLIND both use the DIM
            // default, and any other device name saves an empty GA.
            if (device.getName().equals("ON_OFF")) {
                ga = device.getDefaultValue("ONOFF");
            }
            else if (device.getName().equals("DIMMER")) {
                ga = device.getDefaultValue("DIM");
            }
            else if (device.getName().equals("BLIND")) {
                ga = device.getDefaultValue("DIM");
            }
            if (viewDevice!=null)
                gaVal = viewDevice.getValueForAlarm();
            else
                gaVal="";
        }
        else
        {
            ga = gaInput.getText().toString();
            gaVal = gaValueInput.getText().toString();
        }
        // A new record gets channel 0; an edited record keeps its own channel and other fields not
        // set below.
        if (alarm == null) {
            alarm = new DeviceSettings();
            alarm.setChannel(0);
        }
        // The description text is stored in the group address field, and onCreateDialog reads it
        // back from there.
        alarm.setGroupAddress(descriptionInput.getText().toString());

        String tmpVal;
        // For example, GA 1/2/3 with value 1 gives "GA=1/2/3;GA_VAL=1;".
        tmpVal = "GA=" + ga + ";";
        tmpVal += "GA_VAL=" + gaVal + ";";
        alarm.setSettings(tmpVal);

        tmpVal="";
        if (device != null) {
            tmpVal="deviceID="+device.getId() + ";";
        }

        // Example flags: device 7, not a doorbell, vibrate on, notify off, continuous on, scenario
        // id 4 gives "deviceID=7;VIB=1;NTF=0;CN_AL=1;SCE_ID=4;". A doorbell gives
        // "deviceID=7;DOOR=1;" and drops the other flags.
        if (doorBellCheckBox.isChecked()) {
            tmpVal+="DOOR=1;";
        }else{
            tmpVal+="VIB=" + (vibrateCheckBox.isChecked() ? "1" : "0") + ";";
            tmpVal+="NTF=" + (notifyCheckBox.isChecked() ? "1" : "0") + ";";
            tmpVal+="CN_AL=" + (continuousAlarmCheckBox.isChecked() ? "1" : "0") + ";";

            if (triggerScenarioCheckBox.isChecked() && scenarios!=null) {
                // Spinner reports -1 (INVALID_POSITION) when nothing is selected. An empty
                // scenario list also fails this check, so no SCE_ID is written.
                if (scenarioSpinner.getSelectedItemPosition()>=0
                        && scenarioSpinner.getSelectedItemPosition()<scenarios.size())
                {
                    int sceId=scenarios.get(scenarioSpinner.getSelectedItemPosition()).getId();
                    tmpVal+="SCE_ID="+sceId+";";
                }
            }
        }
        alarm.setFlags(tmpVal);
        alarm.setPriority(1);

        DatabaseManager manager = new DatabaseManager(context);
        manager.saveAlarm(alarm);
        AlarmController.resetAlarmsLoaded();

        // The target is set only if the caller used setTargetFragment; it receives
        // RESULT_FIRST_USER with null data as its signal that a save happened.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, null);
        }
        dismiss();
    }

    /**
     * Fills the scenario spinner from the database and preselects the alarm's scenario. With no
     * scenarios it returns before setting an adapter, so the spinner stays empty.
     */
    private void loadScenarios() {
        DatabaseManager manager = new DatabaseManager(context);
        scenarios = manager.getAllScenarios();
        if (scenarios==null || scenarios.size()==0) {
            return;
        }
        int selectedIndx = 0;
        int sceId=0;
        // An exception from reading the scene id is printed and sceId stays 0.
        try {
            if (alarm != null) {
                sceId = alarm.getSceneId();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String[] scns = new String[scenarios.size()];
        // For example, scenario ids 3, 5 and 9 with an alarm scene of 5 select index 1. If no id
        // matches, index 0 stays selected.
        for (int i = 0; i < scenarios.size(); i++) {
            scns[i] = scenarios.get(i).getName();
            if (scenarios.get(i).getId() == sceId) {
                selectedIndx = i;
            }
        }

        ArrayAdapter adapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                scns);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scenarioSpinner.setAdapter(adapter);
        scenarioSpinner.setSelection(selectedIndx);
        scenarioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On each selection, recolours the spinner's shown item text black.
                TextView tvSel = (TextView) scenarioSpinner.getChildAt(0);
                if (tvSel != null) {
                    tvSel.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept as a field because save, loadDevice, loadScenarios and the password dialog all use
        // it after this method returns.
        context=getActivity();
        int alarmID = getArguments().getInt("alarmID", 0);
        passwordOk =getArguments().getBoolean("pwdOK",false);
        DatabaseManager manager = new DatabaseManager(context);
        if (alarmID>0)
            alarm=manager.getAlarm(alarmID);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_alarm_save, null);
        builder.setView(rootView);

        descriptionInput = (EditText) rootView.findViewById(R.id.txtDescription);
        gaInput = (EditText) rootView.findViewById(R.id.txtGA);
        gaValueInput = (EditText) rootView.findViewById(R.id.txtGAVAL);
        vibrateCheckBox = (CheckBox) rootView.findViewById(R.id.cbVibrate);
        notifyCheckBox = (CheckBox) rootView.findViewById(R.id.cbNotify);
        continuousAlarmCheckBox = (CheckBox) rootView.findViewById(R.id.cbContinuousAlarm);
        doorBellCheckBox = (CheckBox) rootView.findViewById(R.id.cbDoorBell);
        triggerScenarioCheckBox = (CheckBox) rootView.findViewById(R.id.cbTriggerScenario);
        scenarioSpinner = (Spinner) rootView.findViewById(R.id.cmbScenarios);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        saveButton = (Button) rootView.findViewById(R.id.btnSave);
        deviceViewContainer=(LinearLayout)rootView.findViewById(R.id.llDeviceView);

        // The setChecked calls run before any listener is attached, so they fire no handlers; for
        // that reason updateControlVisibility is called directly below.
        if (alarm != null) {
            descriptionInput.setText(alarm.getGroupAddress());
            vibrateCheckBox.setChecked(alarm.isVibration());
            notifyCheckBox.setChecked(alarm.isNotification());
            // The continuous-alarm box mirrors the stored cancel-alarm flag, the same value save
            // writes as CN_AL.
            continuousAlarmCheckBox.setChecked(alarm.isCancelAlarm());
            doorBellCheckBox.setChecked(alarm.isDoor());

            triggerScenarioCheckBox.setChecked(alarm.getSceneId() > 0);
            // The spinner starts enabled only when a stored alarm already has a scenario; the
            // listener below changes this later.
            scenarioSpinner.setEnabled(triggerScenarioCheckBox.isChecked());

            valueParam=alarm.getGaValue();
            int deviceID=parseDeviceId(alarm);
            logger.debug("deviceID load "+deviceID);
            loadDevice(deviceID);

            updateControlVisibility();
        }
        else{
            // With no stored alarm, the device id and value come from newInstanceForDevice. With
            // no arguments, the defaults of 0 and "" lead to the manual GA inputs.
            int deviceID = getArguments().getInt("deviceID", 0);
            valueParam = getArguments().getString("valueParam", "");
            loadDevice(deviceID);

        }

        loadScenarios();

        triggerScenarioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                scenarioSpinner.setEnabled(b);
            }
        });

        doorBellCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateControlVisibility();
            }
        });

        // The buttons come from the custom layout, not from the AlertDialog builder, so closing
        // has to go through dismiss here and in save.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmSaveDialog.this.dismiss();
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a password: a correct entry calls save, which dismisses this dialog. A
                // wrong entry shows a short toast and leaves this dialog open. Either way, the
                // prompt closes.
                if (!passwordOk) {
                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);
                    alert_builder.setTitle(R.string.enteringPassword);
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    alert_builder.setView(input);

                    alert_builder.setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String ps = input.getText().toString();
                            if (AlarmFragment.checkPassword(context, ps)) {
                                AlarmSaveDialog.this.save();
                            } else {
                                Toast.makeText(context, "Şifre hatalı!", Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
                    alert_builder.setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert_builder.show();
                }
                else
                    AlarmSaveDialog.this.save();
            }
        });

        return builder.create();
    }

}
