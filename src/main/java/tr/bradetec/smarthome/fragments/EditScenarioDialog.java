/*
 * Renames a stored scenario. onCreateDialog loads the SceneItem whose id newInstance put in the
 * arguments and shows its name, and the save handler writes a non-empty new name back through
 * DatabaseManager. It then reports to the target fragment through onActivityResult with
 * RESULT_FIRST_USER and dismisses, so the caller must set a target fragment before showing the
 * dialog.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.database.DatabaseManager;
import knx.model.SceneItem;

public class EditScenarioDialog extends DialogFragment {
    private SceneItem scenario;

    /**
     * The id is kept in the arguments Bundle under "scenarioID", which onCreateDialog reads back,
     * so it survives the fragment being recreated.
     */
    public static EditScenarioDialog newInstance(int scenarioId) {
        EditScenarioDialog frag = new EditScenarioDialog();
        Bundle args = new Bundle();
        args.putInt("scenarioID", scenarioId);

        frag.setArguments(args);
        return frag;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout._dialog_edit_scenario,
                null);
        builder.setView(dialogView);

        final EditText scenarioNameInput = (EditText) dialogView
                .findViewById(R.id.txtScenarioName);
        Button saveButton = (Button) dialogView
                .findViewById(R.id.btnEditScenario);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);

        final DatabaseManager db = new DatabaseManager(getActivity());

        scenario = db.getScenario(getArguments().getInt("scenarioID"));

        scenarioNameInput.setText(scenario.getName());
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scenario != null) {
                    String newName = scenarioNameInput.getText().toString();
                    // toString on the field text does not return null, so only the empty check
                    // matters; a name of only spaces passes and is saved as is.
                    if (newName != null && !newName.isEmpty()) {
                        scenario.setName(newName);
                        db.saveScenario(scenario);
                        Fragment targetFragment = getTargetFragment();
                        // getTargetFragment is null unless the caller used setTargetFragment, so
                        // this call needs a target. The target receives its own request code with
                        // RESULT_FIRST_USER and no data.
                        targetFragment.onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_FIRST_USER, null);
                        EditScenarioDialog.this.dismiss();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.hintEnterScenarioName), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EditScenarioDialog.this.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // The title bar is removed after create but before the dialog is shown, while
        // requestFeature is still allowed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
