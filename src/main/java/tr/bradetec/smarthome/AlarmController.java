/*
 * Matches incoming group-address values against a static list of alarm rules. A match either rings
 * a door bell, or notifies, vibrates, shows a toast, starts a scenario and plays a looping alarm
 * sound. init supplies the context and rules; checkAlarms does nothing until a context exists, and
 * reloads rules from the database on first use or after resetAlarmsLoaded. The looping sound runs
 * until stopAlarmSound, and alarmPlaying keeps a second one from starting meanwhile. All state is
 * static and shared by every caller.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.List;

import knx.model.DeviceSettings;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.ScenarioListFragment;

public class AlarmController {
	private static final PrefixedLogger logger = new PrefixedLogger("MyAlarmManager");


	private static MediaPlayer alarmPlayer = null;
	private static MediaPlayer doorBellPlayer = null;
	private static boolean alarmsLoaded = false;
	
	private static Context context = null;
	private static List<DeviceSettings> alarms = null;
	private static boolean alarmPlaying = false;

	/**
	 * Makes the next checkAlarms call reload the rules from the database.
	 */
	public static void resetAlarmsLoaded(){
		alarmsLoaded = false;
	}
	/**
	 * Only one looping alarm player exists at a time; triggers arriving while it plays are just
	 * logged.
	 */
	private static void playAlarmSound(Context context) {
		if (AlarmController.alarmPlaying) {
			logger.debug("alarm is already playing");
		} else {
			logger.debug("starting alarm sound");
			try {
				AlarmController.alarmPlaying = true;
				AlarmController.alarmPlayer = MediaPlayer.create(context, R.raw.alarm);
				AlarmController.alarmPlayer.setVolume(1.0f, 1.0f);

				AlarmController.alarmPlayer.start();

				AlarmController.alarmPlayer.setLooping(true);
			} catch (Exception ex) {
				logger.error("error playing alarm sound " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
	public static void init(Context ctx, List<DeviceSettings> alarmList){
		context = ctx;
		alarms = alarmList;
		alarmsLoaded = true;
	}
	/**
	 * Every priority-1 rule whose group-address name equals the address is evaluated and fires on
	 * its own, so one value can trigger several rules.
	 */
	public static void checkAlarms(String address, String value) {
		if (address == null || value == null) {
			return;
		}
		if(context == null){
			return;
		}

		if (!alarmsLoaded) {
			alarmsLoaded = true;
			alarms = new DatabaseManager(context).getAllAlarms();
		}

		if (alarms == null) {
			return;
		}
		
		for (int i = 0; i < alarms.size(); i++) {
			final DeviceSettings ds = alarms.get(i);
			// onceliga bakiyoruz
			if (ds.getPriority() == 1) { // normal
				if (ds.getGaName() != null) {
					if (ds.getGaName().equals(address)) {
						

						boolean shouldTrigger = false;
						try {
							String alarmValue = ds.getGaValue();

							if (alarmValue != null) {
								// ">N" and "<N" compare a percentage of the hex value: "80" is
								// 128, 128 / 2.55 = 50.19, truncated to 50, so ">50" fires and
								// "<49" does not. Other rule values must equal the received text
								// exactly, and a parse failure leaves shouldTrigger false.
								if (alarmValue.startsWith(">")) {
									int minValue = Integer.parseInt(alarmValue.substring(1));
									int percent = (int) ((Integer.parseInt(value, 16)) / 2.55);
									shouldTrigger = percent >= minValue;
								} else if (alarmValue.startsWith("<")) {
									int maxValue = Integer.parseInt(alarmValue.substring(1));
									int percent = (int) ((Integer.parseInt(value, 16)) / 2.55);
									shouldTrigger = percent <= maxValue;

								} else {
									shouldTrigger = alarmValue.equals(value);
								}
							}

						} catch (Exception ex) {
							logger.logException("error on checking alarm values", ex);
						}

						if (shouldTrigger) {
							// alarm var!
							if (ds.isDoor()) {
								playDoorBell(context);
							} else {
								boolean continuousAlarm = ds.isCancelAlarm();
								if (ds.isNotification()) {
									NotificationHelper.getInstance().showAlarmNotification(context, ds, continuousAlarm);
								}
								if (ds.isVibration()) {
									Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
									// Vibrate for 1000 milliseconds
									v.vibrate(1000);
								}
								// The cast needs the stored context to be an Activity; otherwise
								// the exception is logged and the scenario and sound steps still
								// run.
								try {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, ds.getGroupAddress() + " alarm ger\u00e7ekle\u015fti!", Toast.LENGTH_LONG).show();
										}
									});
								} catch (Exception ex) {
									logger.logExceptionDetails("error on showing toast text: " + ex.getMessage(), ex, true);
								}

								// sahne acilmasi gerekiyor mu?
								int sceneNumber = ds.getSceneId();
								if (sceneNumber > 0) {
									ScenarioListFragment.triggerScenario(context, sceneNumber);
								}

								// Cancellable rules start the looping sound, which continues until
								// stopAlarmSound.
								if (continuousAlarm) {
									AlarmController.playAlarmSound(context);
								}
							}
						}
					}
				}
			}
			
		}
		
	}

	public static void stopAlarmSound() {
		try {
			logger.debug("stopping alarm sound");
			alarmPlaying = false;
			if (alarmPlayer != null) {
				alarmPlayer.release();
			}
		} catch (Exception ex) {
			logger.error("error stopping alarm sound " + ex.getMessage());
		}
	}

	/**
	 * Releasing the previous player first makes a new ring restart the bell instead of overlapping
	 * it; the bell plays once, without looping.
	 */
	private static void playDoorBell(Context context) {
		try {
			logger.debug("stopping door bell");
			if (doorBellPlayer != null) {
				doorBellPlayer.release();
			}
		} catch (Exception ex) {
			logger.error("error stopping door bell " + ex.getMessage());
		}
		try {
			logger.debug("starting door bell");

			doorBellPlayer = MediaPlayer.create(context, R.raw.door_bell);
			doorBellPlayer.setVolume(1.0f, 1.0f);
			doorBellPlayer.setLooping(false);

			doorBellPlayer.start();
		} catch (Exception ex) {
			logger.error("error playing door bell " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static boolean isAlarmPlaying() {
		return alarmPlaying;
	}

}
