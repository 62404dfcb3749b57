/*
 * Edits a stored KNX link in a dialog. onCreateDialog loads the GatewayInfo whose id newInstance
 * put in the arguments and fills the address and port fields. For links of type MINI_SERVER it
 * also shows user, password and date-sync controls. The save handler writes the fields back into
 * that same loaded object, stores it through DatabaseManager, and then tells the host activity
 * through KnxLinkSaveListener if onAttach found one. Changed mini-server credentials first
 * disconnect all devices through KnxCommManager. The dialog closes only after a successful save or
 * on cancel.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxCommManager;
import knx.model.GatewayInfo;

/**
 * Modifies an existing KNX Link.
 *
 */
public class EditKnxLinkDialog extends DialogFragment {

    /**
     * Null when the host activity does not implement the interface; the save handler then skips
     * the callback.
     */
    private KnxLinkSaveListener listener;
    /**
     * Loaded again in each onCreateDialog and changed in place by the save handler just before it
     * is stored.
     */
    private GatewayInfo link;

    private static final PrefixedLogger LOG = new PrefixedLogger("DialogEditKnxLink");

    /**
     * This listener is triggered if the KNX Link is saved to the database.
     * Implementing activities should override onLinkSaved() to do anything after
     * saving the KNX Link.
     *
     */
    public interface KnxLinkSaveListener {
        /**
         * Override to do anything after the KNX Link has been saved.
         */
        public void onLinkSaved(int selectedLinkId);
    }

    /**
     * The id travels in the arguments Bundle under "knxLinkID", so it survives the fragment being
     * recreated; onCreateDialog reads it back with the same key.
     */
    public static EditKnxLinkDialog newInstance(int knxLinkId) {
        Bundle args = new Bundle();
        args.putInt("knxLinkID", knxLinkId);

        EditKnxLinkDialog frag = new EditKnxLinkDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement KnxLinkSaveListener makes the cast throw; the
            // exception is swallowed and listener keeps its previous value, which is null on a new
            // instance.
            listener = (KnxLinkSaveListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One DatabaseManager serves both the load below and the save in the click handler, which
        // captures it.
        DatabaseManager db = new DatabaseManager(getActivity());

        link = db.getKnxLink(getArguments().getInt("knxLinkID"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_edit_knx_link_router, null);
        builder.setView(dialogView);

        // UI
        final EditText localIpInput = (EditText) dialogView.findViewById(R.id.txtIPInt);
        final EditText externalIpInput = (EditText) dialogView.findViewById(R.id.txtIPExt);
        final EditText localPortInput = (EditText) dialogView.findViewById(R.id.txtPortInt);
        final EditText externalPortInput = (EditText) dialogView.findViewById(R.id.txtPortExt);
        final RelativeLayout passwordLayout = (RelativeLayout) dialogView.findViewById(R.id.llPassword);
        final EditText passwordInput = (EditText) dialogView.findViewById(R.id.txtPassword);
        final EditText userNameInput = (EditText) dialogView.findViewById(R.id.txtUserName);
        final CheckBox showPasswordCheckBox = (CheckBox) dialogView.findViewById(R.id.cbShowPassword);
        final Button saveButton = (Button) dialogView.findViewById(R.id.btnSave);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        final CheckBox syncDateCheckBox = (CheckBox) dialogView.findViewById(R.id.cbSyncDate);
        final TextView syncDateDescView = (TextView) dialogView.findViewById(R.id.tvSyncDateDesc);


        builder.setTitle(R.string.editKnxLinks);

        // Fill UI with data
        localIpInput.setText(link.getIpAddress("LOCAL"));
        externalIpInput.setText(link.getIpAddress("EXTERNAL"));
        localPortInput.setText(link.getPort("LOCAL"));
        externalPortInput.setText(link.getPort("EXTERNAL"));

        // The null check comes first, so a link with no type counts as not a mini server instead
        // of throwing. The save handler also captures this flag to decide whether credentials and
        // the sync flag are written back.
        boolean miniServer = link.getLinkType() != null && link.getLinkType().equals("MINI_SERVER");

        if (miniServer) {
            passwordLayout.setVisibility(View.VISIBLE);
            // The password starts masked; the show-password box below switches it between plain
            // and masked text.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            if (link.getUser() != null)
                userNameInput.setText(link.getUser());
            if (link.getPassword() != null)
                passwordInput.setText(link.getPassword());

            // If showPasswordCheckBox is checked/unchecked, show/hide the
            // actual password
            showPasswordCheckBox
                    .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                passwordInput
                                        .setInputType(InputType.TYPE_CLASS_TEXT);
                            } else {
                                passwordInput
                                        .setInputType(InputType.TYPE_CLASS_TEXT
                                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                        }
                    });

            syncDateCheckBox.setVisibility(View.VISIBLE);
            syncDateDescView.setVisibility(View.VISIBLE);
            // The checkbox mirrors the stored flag, and the save handler writes it back only on
            // this mini-server path.
            syncDateCheckBox.setChecked(link.isSynchronized());
        } else {
            passwordLayout.setVisibility(View.GONE);
        }

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (link != null) {
                    // Only the local IP and port are required. Empty external fields still produce
                    // an entry, so local "a" and port "1234" with blank externals give
                    // "LOCAL=a;EXTERNAL=;" and "LOCAL=1234;EXTERNAL=;".
                    if (!localIpInput.getText().toString().isEmpty() && !localPortInput.getText().toString().isEmpty()) {
                        String ips = "LOCAL" + "="
                                + localIpInput.getText().toString() + ";";
                        ips += "EXTERNAL" + "="
                                + externalIpInput.getText().toString() + ";";
                        String ports = "LOCAL" + "="
                                + localPortInput.getText().toString() + ";";
                        ports += "EXTERNAL" + "="
                                + externalPortInput.getText().toString() + ";";
                        link.setIpAddress(ips);
                        link.setPort(ports);
                        if (miniServer) {
                            String password = passwordInput.getText().toString();
                            String userName = userNameInput.getText().toString();
                            // Compares the fields with the stored values, so a stored null
                            // password or user always counts as a change. A change disconnects all
                            // linked devices before the new credentials are set on the link.
                            if (!password.equals(link.getPassword()) || !userName.equals(link.getUser())) {
                                //Disconnect all linked devices
                                KnxCommManager.getInstance().disconnectAll();
                                link.setUser(userName);
                                link.setPassword(password);
                            }
                            link.setSynchronized(syncDateCheckBox.isChecked());
                        }

                        // Write link to database
                        db.saveKnxLink(link);
                        // Inform receiver of changes, if the host listens
                        if (listener != null)
                            listener.onLinkSaved(1);
                        // The listener receives the constant 1 rather than the edited link's id.
                        // Dismissal happens only after the save; when the local IP or port is
                        // empty, the toast below shows and the dialog stays open with its input.
                        EditKnxLinkDialog.this.dismiss();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.hintEnterIpLocal), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the loaded link unsaved, since edits live only in the text fields
                // until Save.
                EditKnxLinkDialog.this.dismiss();
            }
        });

        return builder.create();
    }
}
