/*
 * Lets the user rename one device. The dialog loads the device by the id in its arguments and
 * shows its data point text for editing. On save it writes the new text to the database and
 * reports it to the target fragment through onActivityResult, with result code 1 and the deviceID
 * and deviceDesc extras. The caller has to set a target fragment before showing the dialog, as
 * DeviceFragment does.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import knx.model.ComponentConfig;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.database.DatabaseManager;

public class EditDeviceDialog extends DialogFragment {

    /**
     * Callers pass the device id, and DeviceFragment later matches the result against getId.
     */
    public static EditDeviceDialog newInstance(int deviceID) {
        EditDeviceDialog f = new EditDeviceDialog();

        // Supply the device id as an argument.
        Bundle args = new Bundle();
        args.putInt("deviceID", deviceID);
        f.setArguments(args);

        return f;
    }

    /**
     * Loaded in onCreateDialog and changed in place on save.
     */
    private ComponentConfig device;




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MySlideUpDownAnimationTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout._dialog_edit_device, null);
        builder.setView(v);
        final EditText txtDeviceName = (EditText)v.findViewById(R.id.txtDeviceName);
        final Button btnSave = (Button) v.findViewById(R.id.btnSave);
        final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);

        DatabaseManager db = new DatabaseManager(getActivity());
        device = db.getDevice(getArguments().getInt("deviceID"));


        txtDeviceName.setText(device.getDataPoint());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device == null) return;

                String name = txtDeviceName.getText().toString();
                // An empty name shows a hint toast and leaves the dialog open without saving.
                if (name == null || name.isEmpty()){
                    Toast.makeText(getActivity(), R.string.hintEnterDeviceName, Toast.LENGTH_SHORT).show();
                } else {
                    device.setDataPoint(name);
                    db.saveDevice(device);

                    Fragment targetFrg = getTargetFragment();
                    Intent it = new Intent();
                    it.putExtra("deviceID", device.getId());
                    it.putExtra("deviceDesc", device.getDataPoint());
                    // Calls the target directly with result code 1, which DeviceFragment checks
                    // before updating the matching label.
                    targetFrg.onActivityResult(getTargetRequestCode(), 1, it);

                    dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // requestFeature has to run before the dialog's content is shown, which is why it sits
        // between create and return.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


}
