/*
 * Shows the stored alarms in a list behind an alarm-menu password and lets the user add, update or
 * delete alarms and change that password. onCreateView loads all alarms through DatabaseManager,
 * fills the list, and hands the same list to AlarmController. While passwordVerified is false it
 * also shows a password dialog, and cancelling that dialog closes the screen. The add button and
 * the context-menu update open AlarmSaveDialog with this fragment as target, passing whether the
 * password was verified. A delete or a RESULT_FIRST_USER result detaches and reattaches the
 * fragment, which runs onCreateView again and reloads the list.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import knx.model.DeviceSettings;
import tr.bradetec.smarthome.AlarmController;
import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScreenManager;
import tr.bradetec.smarthome.adapter.AlarmAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;

public class AlarmFragment extends BaseFragment {
	
	private static final PrefixedLogger log = new PrefixedLogger("AlarmFragment");
	
	public static AlarmFragment newInstance() {
		AlarmFragment fragment = new AlarmFragment();
		final Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	private AlarmAdapter adapter = null;
	private Context context = null;
	/**
	 * Set only by the password dialog's OK button. It lives on the instance, so a detach/attach
	 * refresh keeps it and the password prompt is not shown again.
	 */
	private boolean passwordVerified = false;
	
	/**
	 * Accepts either the stored alarm password or the root password. For example, if the alarm
	 * password is 1234, entering 1234 returns true, and so does entering the root password.
	 */
	public static boolean checkPassword(Context context, String enteredPassword) {
		String password = AppSettings.getAlarmPassword(context);
		/* root password */
		return password.equals(enteredPassword) || enteredPassword.equals(AppSettings.getRootPassword(context));
	}
	
	/**
	 * The screen_id MENU_ALARMS is the same tag refreshFragment passes to findFragmentByTag.
	 */
	public static Bundle screenArguments() {
		Bundle args = new Bundle();
		args.putString("screen_id", "MENU_ALARMS");
		return args;
	}
	
	/**
	 * Builds three password fields in a vertical layout. The new password is saved only when the
	 * current one passes checkPassword and both new entries are equal.
	 */
	private void showChangePasswordDialog() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText currentPassword = new EditText(context);
		currentPassword.setHint("Mevcut şifre");
		currentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		currentPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final EditText newPassword = new EditText(context);
		newPassword.setHint("Yeni şifre");
		newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final EditText repeatPassword = new EditText(context);
		repeatPassword.setHint("Yeni şifre tekrar");
		repeatPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		repeatPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		layout.addView(currentPassword);
		layout.addView(newPassword);
		layout.addView(repeatPassword);
		// The OK button gets a null listener here and its real handler is attached in the show
		// listener. This way a failed check shows a toast without closing the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.changingPassword)
		.setMessage(R.string.changeAlarmMenuPassword)
		.setView(layout)
		.setPositiveButton(R.string.actOk, null)
		.setNegativeButton(R.string.actCancel, null)
		.create();
		// getButton only returns the button once the dialog is shown, which is why the handler is
		// wired inside onShow.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						log.debug("changing alarm menu password");
						String currentP = currentPassword.getText().toString();
						String newP = newPassword.getText().toString();
						String repeatP = repeatPassword.getText().toString();
						// The current-password field may also hold the root password, since
						// checkPassword accepts it.
						if (checkPassword(context, currentP) == true) {
							// Two empty new-password fields count as equal, so an empty password
							// is saved.
							if (newP.equals(repeatP)) {								
								/* change the password! */
								AppSettings.setAlarmPassword(context, newP);
								dialog.dismiss();
								Toast.makeText(context, R.string.passwordChanged, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, R.string.passwordAndRepeatNotSame, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context, R.string.incorrectPassword, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		dialog.show();
	}
	
	/**
	 * Detaching and reattaching the same instance destroys and rebuilds its view, so onCreateView
	 * rereads the alarms from the database. It needs the fragment to be found under tag
	 * MENU_ALARMS.
	 */
	private void refreshFragment() {
		Fragment f = getFragmentManager().findFragmentByTag("MENU_ALARMS");
		FragmentTransaction ftr = getFragmentManager().beginTransaction();
		ftr.detach(f);
		ftr.attach(f);
		ftr.commit();
		log.info("fragment refresh edildi");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_FIRST_USER triggers a reload; RESULT_OK, RESULT_CANCELED and any other code
		// leave the list as it is.
		if(resultCode == Activity.RESULT_FIRST_USER) {
			log.info("onActivityResult");
			refreshFragment();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id the adapter reports for the long-pressed item, and it is used as
		// the alarm ID.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Item IDs 0 and 1 are the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 0: {
			/* update */
			int alarmId = (int) info.id;
			// passwordVerified is passed along so the dialog receives whether the user got past
			// the password prompt.
			AlarmSaveDialog dialog = AlarmSaveDialog.newInstanceForAlarm(alarmId, passwordVerified);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			dialog.setTargetFragment(this, 0);
			dialog.show(ft, null);
		}
			break;
			
		case 1: {
			/* delete */
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// Only the Yes button deletes; No reaches the default branch and nothing
					// changes.
					case DialogInterface.BUTTON_POSITIVE: {
						
						/* delete the alarm and refresh the screen */
						int alarmId = (int) info.id;
						DatabaseManager databaseManager = new DatabaseManager(getActivity());
						databaseManager.deleteAlarm(alarmId);
						refreshFragment();
					}
						break;
						
					default:
						break;
					}
				}
			};
			
			new AlertDialog.Builder(getActivity())
			.setMessage(R.string.msgSureToDelete)
			.setPositiveButton(R.string.yes, listener)
			.setNegativeButton(R.string.no, listener)
			.show();
		}
			break;

		default:
			break;
		}
		// Handled items still return the superclass result rather than true.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		log.debug("onCreateContextMenu");
		
		// Only the alarm list gets Update (ID 0) and Delete (ID 1), under an empty header title.
		if (v.getId() == R.id.lvAlarms) {
			menu.setHeaderTitle("");
			
			menu.add(0, 0, 0, R.string.actUpdate);
			menu.add(0, 1, 0, R.string.actDelete);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		context = getActivity();
		final DatabaseManager databaseManager = new DatabaseManager(context);
		View rootView = null;
		
		// The prompt appears over the list, which is still built below whether or not the password
		// has been entered.
		if (passwordVerified == false) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.enteringPassword);
			final EditText text = new EditText(context);
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			final Button stopButton = new Button(context);
			stopButton.setText(R.string.stopAlarmSound);
			stopButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlarmController.stopAlarmSound();
					stopButton.setVisibility(View.GONE);
				}
			});
			
			// The stop button shows only while an alarm sound is playing, and it hides itself
			// after stopping the sound.
			stopButton.setVisibility(AlarmController.isAlarmPlaying() ? View.VISIBLE : View.GONE);
			
			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(text);
			layout.addView(stopButton);
			
			builder.setView(layout);
			builder.setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					String enteredPassword = text.getText().toString();
					if (checkPassword(context, enteredPassword) == true) {
						passwordVerified = true;
					} else {
						Toast.makeText(context, "Şifre hatalı!", Toast.LENGTH_SHORT).show();
					}
					// Right and wrong passwords both end in cancel, so the cancel listener decides
					// the outcome: a wrong entry closes the screen after the toast.
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					log.debug("canceled!");
					// Back press, the Cancel button and a wrong password all arrive here. The
					// screen stays open only if passwordVerified was set before the cancel.
					if (passwordVerified == false) {
						ScreenManager.closeScreen(AlarmFragment.this);
					}					
				}
			});
			builder.show();
		}
		
		List<DeviceSettings> alarms = databaseManager.getAllAlarms();
		rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
		final Button ibtnNewAlarm = (Button) rootView.findViewById(R.id.ibtnNewAlarm);
		final ListView listView = (ListView) rootView.findViewById(R.id.lvAlarms);
		final TextView tvChangePassword = (TextView) rootView.findViewById(R.id.tvChangePwd);
		// Alarm ID 0 opens the save dialog for a new alarm, while the context menu passes the
		// selected row's ID.
		ibtnNewAlarm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				/* diyalogu goster */
				AlarmSaveDialog dialog = AlarmSaveDialog.newInstanceForAlarm(0, passwordVerified);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				dialog.setTargetFragment(AlarmFragment.this, 0);
				dialog.show(ft, null);
			}
		});
		
		tvChangePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChangePasswordDialog();
			}
		});
		
		setPageTitle(rootView);
		adapter = new AlarmAdapter(getActivity(), alarms);
		listView.setAdapter(adapter);
		// Registering the list makes a long press call onCreateContextMenu with the lvAlarms view.
		registerForContextMenu(listView);
		
		// AlarmController gets the freshly loaded list on every view creation, including each
		// refresh.
		AlarmController.init(getActivity(), alarms);
		
		return rootView;
	}
}
