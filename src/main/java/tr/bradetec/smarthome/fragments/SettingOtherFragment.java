/*
 * Builds the "other settings" page: it fills the layout with the app version, the license status
 * and the saved IM login and server values, then wires buttons that open the database download,
 * KNX link, app download and management activities. Tapping the license text opens an activation
 * dialog whose save button checks the typed code through ActivationCodes and, on success, updates
 * the license text and closes the dialog. The IM fields are written back to AppSettings only when
 * the IM save button is pressed. A long press on the header asks for a management password before
 * showing two download buttons and opening ManagementActivity. The context field is set in
 * onCreateView and every listener reads it later.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tr.bradetec.smarthome.ActivationCodes;
import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.DownloadAppActivity;
import tr.bradetec.smarthome.DownloadDbActivity;
import tr.bradetec.smarthome.DwlDbActivity;
import tr.bradetec.smarthome.KnxLinkActivity;
import tr.bradetec.smarthome.ManagementActivity;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;

public class SettingOtherFragment extends Fragment {
	private static final PrefixedLogger LOG = new PrefixedLogger(SettingOtherFragment.class.getSimpleName());
	private Context context;

	/**
	 * Splits the ID into chunks of four joined by dashes, the last chunk holding the remaining one
	 * to four characters. For "ABCDEFGHIJ" (length 10): i=0 adds "ABCD-", i=4 adds "EFGH-", i=8
	 * adds "IJ" with no dash, giving "ABCD-EFGH-IJ". Length 8 gives "ABCD-EFGH", because at i=4
	 * the test 8 < 8 fails. An empty ID returns "".
	 */
	private String formatGroupsOfFour(String activationID) {
		String formattedID = "";

		int i = 0;
		while (i < activationID.length()) {
			// With strict <, exactly four remaining characters go through substring(i), which
			// yields the same four characters as substring(i, i + 4).
			if (i + 4 < activationID.length()) {
				formattedID += activationID.substring(i, i + 4);
			} else {
				formattedID += activationID.substring(i);
			}

			if (i + 4 < activationID.length()) { // Dash at the end should not
													// be added
				formattedID += "-";
			}

			i += 4;
		}

		return formattedID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.settings_other, container, false);
		// Stored in a field because the click listeners below run later and need the hosting
		// activity as context.
		context = getActivity();

		Button downloadDbButton = (Button) view.findViewById(R.id.btnDownloadDb);
		Button knxLinksButton = (Button) view.findViewById(R.id.btnKnxLinks);
		TextView versionText = (TextView) view.findViewById(R.id.tvAppVersion);
		Button downloadDbTcpButton = (Button) view.findViewById(R.id.btnDownloadDbFromTcp);
		Button downloadSmartHomeButton = (Button) view.findViewById(R.id.btnDownloadApp);
		TextView licenseText = (TextView) view.findViewById(R.id.tvLicence);
		TextView headerOther = (TextView) view.findViewById(R.id.tvHeaderOther);
		LinearLayout imSettingsLayout = (LinearLayout) view.findViewById(R.id.llMessaging);
		Button imSaveButton = (Button) view.findViewById(R.id.btnIMSave);

		final EditText userNameText = (EditText) view.findViewById(R.id.txtUserName);
		final EditText userPasswordText = (EditText) view.findViewById(R.id.txtUserPassword);
		final EditText localServerIpText = (EditText) view.findViewById(R.id.txtIMLocalIP);
		final EditText localServerPortText = (EditText) view.findViewById(R.id.txtIMLocalPort);
		final EditText externalServerIpText = (EditText) view.findViewById(R.id.txtIMExtIP);
		final EditText externalServerPortText = (EditText) view.findViewById(R.id.txtIMExtPort);

		versionText.setText(SmartHomeUtils.getVersion());
		// The license text is set only here and in the activation dialog's success branch.
		if (ActivationCodes.isActivated(context)) {
			licenseText.setText("Lisans var");
		} else {
			licenseText.setText("Lisans yok");
		}

		// Only the layout is hidden; the fields are still filled and the save listener is still
		// attached.
		if (SmartHomeUtils.isEntryEnabled(context, "MESSAGES") == false) {
			imSettingsLayout.setVisibility(View.GONE);
		}

		// Fill in saved IM login and server settings
		userNameText.setText(AppSettings.getImLoginName(context));
		userPasswordText.setText(AppSettings.getImLoginPassword(context));
		localServerIpText.setText(AppSettings.getImServerIpInternal(context));
		// Concatenating with "" produces a String, so setText takes the text overload rather than
		// treating an int as a resource id.
		localServerPortText.setText(AppSettings.getImServerPortInternal(context) + "");
		externalServerIpText.setText(AppSettings.getImServerIpExternal(context));
		externalServerPortText.setText(AppSettings.getImServerPortExternal(context) + "");

		downloadDbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(context, DwlDbActivity.class);
				// This button and the TCP download button call finish() on getActivity() after starting
				// their activity; the KNX links and app download buttons do not.
				startActivity(intent);
				getActivity().finish();
			}
		});

		knxLinksButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(context, KnxLinkActivity.class);
				startActivity(intent);
			}
		});

		downloadSmartHomeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DownloadAppActivity.class);
				startActivity(intent);
			}
		});

		downloadDbTcpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				Intent intent = new Intent(context, DownloadDbActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		});

		licenseText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View activationView = getActivity().getLayoutInflater().inflate(R.layout.dialog_licence_activation, null);
				TextView tvActivationID = (TextView) activationView.findViewById(R.id.tvActivationID);

				// Uppercasing after formatting leaves the dashes unchanged, so "abcdefgh" shows as
				// "ABCD-EFGH".
				tvActivationID.setText(formatGroupsOfFour(ActivationCodes.getActivationCode(context)).toUpperCase());

				// The positive button gets a null listener here and its real handler in onShow. A
				// standard dialog button dismisses the dialog on click, so replacing the button's
				// own OnClickListener keeps the dialog open when the code is wrong and lets the
				// result be shown.
				final AlertDialog dialog = new AlertDialog.Builder(context).setView(activationView).setPositiveButton(R.string.actSave, null).setNegativeButton(R.string.actCancel, null)
						.create();

				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(final DialogInterface dialogInterface) {
						// getButton only returns the button once the dialog has been created by
						// show(), which is why this runs in the OnShowListener.
						Button btnSave = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						btnSave.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								EditText txtActivationCode = (EditText) dialog.findViewById(R.id.txtActivationCode);
								ImageView imgResult = (ImageView) dialog.findViewById(R.id.imgResult);
								TextView tvResult = (TextView) dialog.findViewById(R.id.tvResult);

								// The result image and text become visible on every save press,
								// for both success and failure.
								imgResult.setVisibility(View.VISIBLE);
								tvResult.setVisibility(View.VISIBLE);

								String activationCode = txtActivationCode.getText().toString();
								// The typed code is passed as entered, with no trimming or dash
								// removal.
								boolean activationResult = ActivationCodes.activate(context, activationCode);
								imgResult.setImageResource(activationResult ? R.drawable.bullet_ball_glass_green_16 : R.drawable.bullet_ball_glass_red_16);
								if (activationResult) {
									tvResult.setText("Aktivasyon sağlandı.");
									licenseText.setText("Lisans var");
									dialog.dismiss();
								} else {
									tvResult.setText("Aktivasyon kodu hatalı!");
								}

							}
						});
					}
				});
				dialog.show();
			}
		});

		// /////////////// IM ///////////////
		imSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppSettings.setImLoginName(context, userNameText.getText().toString());
				AppSettings.setImLoginPassword(context, userPasswordText.getText().toString());
				AppSettings.setImServerIpInternal(context, localServerIpText.getText().toString());
				AppSettings.setImServerIpExternal(context, externalServerIpText.getText().toString());
				// Ports are stored as the typed strings; the load path above turns the stored
				// values back into text with + "".
				AppSettings.setImServerPortInternal(context, localServerPortText.getText().toString());
				AppSettings.setImServerPortExternal(context, externalServerPortText.getText().toString());
			}
		});

		headerOther.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final EditText txtPassword = new EditText(context);
				// Combining the text class with the password variation makes the input show masked
				// characters.
				txtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				builder.setView(txtPassword);
				builder.setTitle("Yönetim şifresini giriniz!");
				// Not cancelable, so back or a tap outside does not close it; only the two buttons
				// do.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The typed text is compared with a fixed string. On a match the two
						// download buttons are shown and ManagementActivity is started; otherwise
						// a short toast is shown and nothing else changes.
						if (txtPassword.getText().toString().equals("management-password")) {
							downloadDbTcpButton.setVisibility(View.VISIBLE);
							downloadSmartHomeButton.setVisibility(View.VISIBLE);
							dialog.dismiss();

							Intent intent = new Intent(context, ManagementActivity.class);
							context.startActivity(intent);
						} else {
							Toast.makeText(context, "Şifre yanlış!", Toast.LENGTH_SHORT).show();
						}

					}
				});
				builder.setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();

				// Returning false reports the long press as not consumed, so the view's normal
				// click handling may still run afterwards.
				return false;
			}
		});

		return view;
	}

}
