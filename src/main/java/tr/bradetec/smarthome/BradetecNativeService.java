/*
 * Runs as the app's background SIP service. On creation it prepares wake locks and starts a
 * one-second timer. On each start it reloads alarms and KNX links and registers receivers for
 * connectivity and SIP events. The SIP receiver turns invite events into ring tones, the intercom
 * video-call screen and keyguard changes, and turns registration events into the library power
 * lock. ControlTask shares tickCount and sipManager with the service and uses the tick count to
 * rerun the KNX read/write task, re-register the SIP account and reconnect the IM client at
 * staggered intervals. onDestroy unregisters the receivers, releases held wake locks, cancels the
 * timer and stops the SIP manager.
 */
package tr.bradetec.smarthome;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnNativeService;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMsrpEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;

import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.receiver.NetworkStateReceiver;
import tr.bradetec.smarthome.sip.SipManager;

public class BradetecNativeService extends NgnNativeService {
	private static final PrefixedLogger log = new PrefixedLogger(BradetecNativeService.class.getSimpleName());

	/**
	 * screenWakeLock is created once in onCreate and acquired only briefly for an incoming
	 * audio/video call; dimWakeLock exists only when the prevent-sleep setting is on, and it is
	 * held until onDestroy.
	 */
	private PowerManager.WakeLock screenWakeLock, dimWakeLock;
	private BroadcastReceiver sipEventReceiver;
	/**
	 * The INCOMING case disables the keyguard through this lock, and the TERMWAIT/TERMINATED case
	 * re-enables it through the same object.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	private Timer timer = null;
	/**
	 * Counts timer ticks after the skipped first run; ControlTask compares it against the three
	 * intervals below.
	 */
	private int tickCount = 0;

	/**
	 * The intervals are in timer ticks, one second apart, so KNX runs every 60 s, SIP every 65 s
	 * and IM every 70 s. Because the checks form an else-if chain, a tick divisible by more than
	 * one interval runs only the first match: tick 780 is divisible by 60 and 65 but runs only the
	 * KNX check.
	 */
	private int knxCheckInterval = 60, sipCheckInterval = 65, imCheckInterval = 70;

	private NetworkStateReceiver networkReceiver = null;
	/**
	 * This field starts as the shared singleton, and ControlTask reassigns it from getInstance
	 * before each registration.
	 */
	private SipManager sipManager = SipManager.getInstance();

	@Override
	public void onCreate() {
		super.onCreate();

		log.debug("onCreate()");

		PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		if (powerManager != null) {
			if (screenWakeLock == null)
				screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "BradetecNativeService");
		}
		if (powerManager != null && AppSettings.isPreventSleep(this)) {
			dimWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BradetecNativeService");
			dimWakeLock.acquire();
		}

		SmartHomeUtils.onNetworkChanged(this);

		if (timer != null) {
			timer.cancel();
		} else {
			timer = new Timer();
		}
		// The task starts with zero delay and a 1000 ms period; ControlTask drops its immediate
		// first run, so counting starts one second later.
		timer.scheduleAtFixedRate(new ControlTask(), 0, 1000);
	}

	@Override
	public void onDestroy() {
		log.debug("onDestroy()");
		if (networkReceiver != null) {
			// Both receivers are unregistered before super.onDestroy, so neither outlives the
			// service.
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		if (sipEventReceiver != null) {
			unregisterReceiver(sipEventReceiver);
			sipEventReceiver = null;
		}
		if (screenWakeLock != null) {
			if (screenWakeLock.isHeld()) {
				screenWakeLock.release();
				screenWakeLock = null;
			}
		}
		if (dimWakeLock != null) {
			try {
				if (dimWakeLock.isHeld()) {
					dimWakeLock.release();
					dimWakeLock = null;
				}
			} catch (Exception e) {
			}
		}
		if (timer != null)
			timer.cancel();
		// The timer is cancelled before SipManager is stopped, so no later tick calls start and
		// registerAccount again.
		SipManager.getInstance().stop();
		super.onDestroy();
	}

	/**
	 * Each start inits alarms, launches a KNX read/write task and registers the connectivity and
	 * SIP receivers in place of those of an earlier start.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		log.debug("onStart(" + startId + ")");
		SmartHomeUtils.onNetworkChanged(this);
		// Each start reads alarms and KNX links fresh from the database.
		DatabaseManager dbm = new DatabaseManager(this);
		AlarmController.init(BradetecNativeService.this, dbm.getAllAlarms());
		new InitReadWriteKnxTask(this, dbm.getAllKnxLinks()).execute();

		//register for connectivity change events
		final IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Unregistering the receiver from an earlier start first keeps only one of each receiver
		// registered across repeated starts.
		if (networkReceiver != null)
			unregisterReceiver(networkReceiver);
		networkReceiver = new NetworkStateReceiver();
		try {
			registerReceiver(networkReceiver, connectivityFilter);
		} catch (Exception e) {
			log.logException("error on registerReceiver of mNetworkStateReceiver", e);
		}
		// Register broadcast receiver for SIP/IMS events
		if (sipEventReceiver != null)
			unregisterReceiver(sipEventReceiver);
		sipEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				/* Registration Events */
				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					// Event data arrives as a Parcelable under EXTRA_EMBEDDED; an intent without
					// it is logged and dropped.
					NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						log.error("Invalid event args");
						return;
					}
					NgnRegistrationEventTypes eventType = args.getEventType();
					log.debug("Registeration event=" + eventType.toString());
					// The power lock follows the registration state that SipManager reports, not
					// the event type, which is only logged.
					if (sipManager.isRegistered()) {
						NgnApplication.acquirePowerLock();
					} else {
						NgnApplication.releasePowerLock();
					}

				}
				/* Messaging Events */
				else if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
					// not handled
				} else if (NgnMsrpEventArgs.ACTION_MSRP_EVENT.equals(action)) {
					// not handled
				} else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
					// get the InViteEventArgs from the Intent
					NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						log.error("Invalid event args");
						return;
					}

					final NgnMediaType mediaType = args.getMediaType();

					// handle invite event types
					switch (args.getEventType()) {
						// Both end states stop the tones and re-enable a keyguard that was
						// disabled for the call.
						case TERMWAIT:
						case TERMINATED:
							//stop player
							sipManager.stopRingBackTone();
							sipManager.stopRingTone();
							if (keyguardLock != null)
								keyguardLock.reenableKeyguard();
							break;
						case INCOMING:
							// Only audio/video invites ring and open the call screen; other media
							// types are only logged.
							if (NgnMediaType.isAudioVideoType(mediaType)) {
								log.info("incoming AudioVideo call detected on service. mediaType=" + mediaType);
								// get associated media session session
								final NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
								if (avSession == null) {
									log.error(String.format("Failed to find session with id=%d", args.getSessionId()));
									break;
								}

								// increments the number of references to this object
								avSession.incRef();

								// set context
								avSession.setContext(context);

								Bundle screenArgs = new Bundle();
								// The call screen receives the session id as a string and
								// app_to_front set to true.
								screenArgs.putString("sessionId", "" + avSession.getId());
								screenArgs.putBoolean("app_to_front", true);
								ScreenManager screenManager = ScreenManager.getInstance();
								// An orientation of 0 means none is set yet, so it is taken from
								// the current configuration: landscape, otherwise portrait.
								if (screenManager.getOrientation() == 0) {
									int currentOrientation = getResources().getConfiguration().orientation;

									boolean isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
									screenManager.setOrientation(isLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
								}
								screenManager.showFragmentOrActivity(context, "SCREEN_INTERCOM_VIDEO_CALL", screenArgs);

								if (screenWakeLock != null && !screenWakeLock.isHeld()) {
									// The 10 ms timeout only wakes the screen through
									// ACQUIRE_CAUSES_WAKEUP; the lock then releases itself.
									screenWakeLock.acquire(10);
								}

								// Turns off the keyguard so the call screen can show on a locked
								// device, until the call ends.
								KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
								if (keyguardLock == null)
									keyguardLock = keyguardManager.newKeyguardLock("TAG");
								keyguardLock.disableKeyguard();

								sipManager.startRingTone();
							} else {
								log.warn("incoming call unknown media type(" + mediaType.name() + ") on service");
							}
							break;
						case RINGING:
							// The RINGING case starts the ringback tone; CONNECTED and EARLY_MEDIA
							// stop both tones.
							sipManager.startRingBackTone();
							break;
						case CONNECTED:
						case EARLY_MEDIA:
							sipManager.stopRingBackTone();
							sipManager.stopRingTone();
							break;
						default:
							break;
					}
				}
			}
		};

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
		try {
			registerReceiver(sipEventReceiver, intentFilter);
		} catch (Exception e) {
			log.logException("error on registerReceiver of mSipBroadcastReceiver", e);
		}

	}

	class ControlTask extends TimerTask {
		/**
		 * The flag belongs to each task instance, so a new ControlTask drops its own zero-delay
		 * first run.
		 */
		boolean firstTickSkipped = false;

		@Override
		public void run() {
			// the first tick is skipped
			if (!firstTickSkipped) {
				firstTickSkipped = true;
				return;
			}
			// Wrapping to 0 before the increment keeps tickCount positive, so the modulo checks
			// never see a negative count; after the wrap the next value is 1.
			if (tickCount == Integer.MAX_VALUE)
				tickCount = 0;
			tickCount++;
			if (tickCount % knxCheckInterval == 0) {
				log.debug("timer knx connection control " + tickCount);
				DatabaseManager dbm = new DatabaseManager(BradetecNativeService.this);
				// This is the same KNX task that onStart runs, with links reloaded so database
				// edits take effect.
				new InitReadWriteKnxTask(BradetecNativeService.this, dbm.getAllKnxLinks()).execute();
			} else if (tickCount % sipCheckInterval == 0) {
				log.debug("timer sip registerer " + tickCount);
				sipManager = SipManager.getInstance();
				// Each SIP tick calls start and registerAccount again, whatever the current
				// registration state.
				sipManager.start();
				sipManager.registerAccount(BradetecNativeService.this);

			} else if (tickCount % imCheckInterval == 0) {
				log.debug("timer IM client " + tickCount);
				ImSocketClient imClient = ImSocketClient.getInstance();
				// The IM client reconnects only when it is down and was not disconnected by hand.
				if (!imClient.isConnected() && !imClient.isManualDisconnect()) {
					imClient.connect(BradetecNativeService.this);
				}
			}
		}

	}

}
