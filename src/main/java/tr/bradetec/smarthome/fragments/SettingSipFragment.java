/*
 * Edits SIP and intercom settings kept in AppSettings and drives registration through the shared
 * SipManager singleton. onCreateView binds the fields, loads the stored values, starts the manager
 * and shows an initial registration state. The register button saves every field before asking the
 * manager to register; the unregister button only calls the manager. While the fragment is
 * resumed, a broadcast receiver turns registration events into a status line; it is registered in
 * onResume and removed in onPause. Settings are reloaded in onResume and saved in onStop.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.sip.SipManager;

public class SettingSipFragment extends Fragment {
	private static final PrefixedLogger LOG = new PrefixedLogger(SettingSipFragment.class.getSimpleName());
	private Context context;

	// SIP connection parameters
	private EditText privateIdField, passwordField, realmIntField, realmExtField, intercomSipIdField, receptionSipIdField, intercomHttpUrlIntField, intercomHttpUrlExtField,
			intercomHttpUserNameField, intercomHttpPasswordField;
	private CheckBox autoSendVideoCheckBox;
	private Button registerButton, unregisterButton;
	private TextView regStatusView;

	// Sip manager
	private SipManager sipManager = SipManager.getInstance();
	
	// Registration status broadcast receiver
	BroadcastReceiver registrationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered with registerReceiver and no handler runs onReceive on the
			// main thread, so the status view can be changed directly.
			final String action = intent.getAction();

			// Registration Event
			if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
				NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				// Events without embedded arguments are ignored and leave the status text
				// unchanged.
				if (args == null) {
					return;
				} else {
					// Resetting to black first means the in-progress states, which set no color,
					// do not keep the previous state's color.
					regStatusView.setTextColor(getResources().getColor(R.color.black));
					switch (args.getEventType()) {
					case REGISTRATION_INPROGRESS:
						regStatusView.setText(R.string.msgSipRegistering);
						break;
					case REGISTRATION_OK:
						regStatusView.setText(R.string.msgSipRegistered);
						regStatusView.setTextColor(getResources().getColor(R.color.success));
						break;
					case REGISTRATION_NOK:
						regStatusView.setText(R.string.msgSipNotRegistered);
						regStatusView.setTextColor(getResources().getColor(R.color.error));
						break;
					case UNREGISTRATION_INPROGRESS:
						regStatusView.setText(R.string.msgSipDisconnecting);
						break;
					case UNREGISTRATION_OK:
						regStatusView.setText(R.string.msgSipDisconnected);
						regStatusView.setTextColor(getResources().getColor(R.color.warning));
						break;
					case UNREGISTRATION_NOK:
						regStatusView.setText(R.string.msgSipNotDisconnected);
						regStatusView.setTextColor(getResources().getColor(R.color.warning));
						break;
					default:
						break;
					}
					
					// Registration status view
					if (sipManager.isRegistered()) {
						// Whatever the switch set, this block then overwrites text and color from
						// sipManager.isRegistered(). The final display is therefore always either
						// registered in the success color or not registered in the error color;
						// for example, an UNREGISTRATION_OK event ends up shown as not registered
						// in the error color.
						regStatusView.setText(R.string.msgSipRegistered);
						regStatusView.setTextColor(getResources().getColor(R.color.success));
					} else {
						regStatusView.setText(R.string.msgSipNotRegistered);
						regStatusView.setTextColor(getResources().getColor(R.color.error));
					}
				}
			}
		}
	};

	/**
	 * Writes every field exactly as typed, empty strings included. It is called by the register
	 * button and by onStop.
	 */
	private void saveSettings() {
		LOG.debug("Save sip settings");
		AppSettings.setSipPrivateId(context, privateIdField.getText().toString());
		AppSettings.setSipPassword(context, passwordField.getText().toString());
		AppSettings.setSipRealmInternal(context, realmIntField.getText().toString());
		AppSettings.setSipRealmExternal(context, realmExtField.getText().toString());
		AppSettings.setIntercomSipId(context, intercomSipIdField.getText().toString());
		AppSettings.setReceptionSipId(context, receptionSipIdField.getText().toString());
		AppSettings.setIntercomHttpUrlInternal(context, intercomHttpUrlIntField.getText().toString());
		AppSettings.setIntercomHttpUrlExternal(context, intercomHttpUrlExtField.getText().toString());
		AppSettings.setIntercomHttpUser(context, intercomHttpUserNameField.getText().toString());
		AppSettings.setIntercomHttpPassword(context, intercomHttpPasswordField.getText().toString());
		AppSettings.setSipAutoSendVideo(context, autoSendVideoCheckBox.isChecked());
	}

	/**
	 * A null stored value is skipped, so that field keeps whatever text it already has.
	 */
	private void loadSettings() {
		LOG.debug("Init sip settings");
		if (AppSettings.getSipPrivateId(context) != null) {
			privateIdField.setText(AppSettings.getSipPrivateId(context));
		}
		if (AppSettings.getSipPassword(context) != null) {
			passwordField.setText(AppSettings.getSipPassword(context));
		}
		if (AppSettings.getSipRealmInternal(context) != null) {
			realmIntField.setText(AppSettings.getSipRealmInternal(context));
		}
		if (AppSettings.getSipRealmExternal(context) != null) {
			realmExtField.setText(AppSettings.getSipRealmExternal(context));
		}
		if (AppSettings.getIntercomSipId(context) != null) {
			intercomSipIdField.setText(AppSettings.getIntercomSipId(context));
		}
		if (AppSettings.getReceptionSipId(context) != null) {
			receptionSipIdField.setText(AppSettings.getReceptionSipId(context));
		}
		if (AppSettings.getIntercomHttpUrlInternal(context) != null) {
			intercomHttpUrlIntField.setText(AppSettings.getIntercomHttpUrlInternal(context));
		}
		if (AppSettings.getIntercomHttpUrlExternal(context) != null) {
			intercomHttpUrlExtField.setText(AppSettings.getIntercomHttpUrlExternal(context));
		}
		if (AppSettings.getIntercomHttpUser(context) != null) {
			intercomHttpUserNameField.setText(AppSettings.getIntercomHttpUser(context));
		}
		if (AppSettings.getIntercomHttpPassword(context) != null) {
			intercomHttpPasswordField.setText(AppSettings.getIntercomHttpPassword(context));
		}
		autoSendVideoCheckBox.setChecked(AppSettings.isSipAutoSendVideo(context));

		// The listener is attached after setChecked, so on the first load restoring the stored
		// value shows no warning. Later changes pop up a warning that a new registration is
		// needed; the new value is stored only when saveSettings runs.
		autoSendVideoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				new AlertDialog.Builder(context).setTitle(R.string.warning).setMessage(R.string.msgNeedToReregister).setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(R.string.actOk, null).show();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.settings_sip, container, false);
		// context is assigned here; loadSettings, saveSettings, onResume(), onPause() and onStop() all use it and
		// need this to run first.
		context = getActivity();

		// Get all views
		privateIdField = (EditText) view.findViewById(R.id.txtSipPrivateID);
		passwordField = (EditText) view.findViewById(R.id.txtSipPassword);
		realmIntField = (EditText) view.findViewById(R.id.txtSipRealmInt);
		realmExtField = (EditText) view.findViewById(R.id.txtSipRealmExt);
		intercomSipIdField = (EditText) view.findViewById(R.id.txtIntercomSipID);
		receptionSipIdField = (EditText) view.findViewById(R.id.txtReceptionSipID);
		intercomHttpUrlIntField = (EditText) view.findViewById(R.id.txtIntercomHttpUrlInt);
		intercomHttpUrlExtField = (EditText) view.findViewById(R.id.txtIntercomHttpUrlExt);
		intercomHttpUserNameField = (EditText) view.findViewById(R.id.txtIntercomHttpUserName);
		intercomHttpPasswordField = (EditText) view.findViewById(R.id.txtIntercomHttpPassword);
		autoSendVideoCheckBox = (CheckBox) view.findViewById(R.id.cbAutoSendVideo);
		registerButton = (Button) view.findViewById(R.id.btnRegister);
		unregisterButton = (Button) view.findViewById(R.id.btnUnregister);
		regStatusView = (TextView) view.findViewById(R.id.tvRegStatus);

		// Load saved settings
		loadSettings();

		// Called on every view creation; any effect of repeated calls depends on SipManager.
		sipManager.start();
		
		// Registration status view
		if (sipManager.isRegistered()) {
			regStatusView.setText(R.string.msgSipRegistered);
		} else {
			regStatusView.setText(R.string.msgSipNotRegistered);
		}
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving first means AppSettings holds the current field values when
				// registerAccount is called with the context.
				saveSettings();
				sipManager.registerAccount(context);
			}
		});

		unregisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sipManager.unregister();
			}
		});

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only logs when a visible fragment is hidden; no settings are saved here.
		if (isVisible() && !isVisibleToUser) {
			LOG.debug("Not visible anymore");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display this runs after the load in onCreateView, so fields are filled twice
		// from the same stored values.
		loadSettings();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		// Paired with the unregister in onPause(). unregisterReceiver throws if the receiver is not
		// registered, so the two must stay balanced.
		context.registerReceiver(registrationReceiver, intentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LOG.debug("onPause()");
		// Removes the receiver added in onResume, so status events stop updating the view while
		// the fragment is paused.
		context.unregisterReceiver(registrationReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		LOG.debug("onPause()");
		// Saving on stop keeps edits even if the user never presses register.
		saveSettings();
	}
}
