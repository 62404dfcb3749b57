package tr.bradetec.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import knx.model.KeyValueUtil;
import knx.model.ObjectDetails;
import tr.bradetec.smarthome.NotificationHelper;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.ScenarioListFragment;
import tr.bradetec.smarthome.fragments.ScheduledTaskFragment;

/**
 * Receives the alarm that ScheduledTaskFragment.scheduleAlarm sets for a local task (extra
 * "taskID"). A periodic task first gets its StartTime moved to the next run in the future, is
 * saved and scheduled again, also while disabled, so switching it on later keeps it running. An
 * enabled task then triggers its scenario (on a checked weekday, digit 0 = Sunday, when periodic)
 * and shows the task notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final PrefixedLogger log = new PrefixedLogger(AlarmReceiver.class.getSimpleName());

	@Override
	public void onReceive(Context context, Intent intent) {
		DatabaseManager dm = new DatabaseManager(context);
		ObjectDetails task = dm.getScheduledTask(intent.getIntExtra("taskID", 0));
		log.debug("onReceive taskID=" + task.getId());
		// A deleted task comes back as an empty object with id 0.
		if (task.getId() == 0)
			return;

		String f = task.getFormat();
		int field = "HOURLY".equals(f) ? Calendar.HOUR_OF_DAY : "DAILY".equals(f) ? Calendar.DAY_OF_MONTH
				: "MONTHLY".equals(f) ? Calendar.MONTH : -1;
		Calendar now = Calendar.getInstance();
		if (field >= 0) {
			Calendar next = Calendar.getInstance();
			next.setTime(SmartHomeUtils.parseDate(task.getUnit()));
			while (!next.after(now))
				next.add(field, Math.max(task.getCount(), 1));
			task.setUnit(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(next.getTime()));
			dm.saveScheduledTask(task);
			ScheduledTaskFragment.scheduleAlarm(context, task, next);
		}

		if (task.getOrder() == 1 && (field < 0 || task.getIcon().contains("" + (now.get(Calendar.DAY_OF_WEEK) - 1)))) {
			try {
				ScenarioListFragment.triggerScenario(context,
						Integer.parseInt(KeyValueUtil.getValue(task.getDatapoint(), "SCENARIO_ID")));
			} catch (Exception e) {
				log.logException("cannot trigger task " + task.getId(), e);
			}
			NotificationHelper.getInstance().showScheduledTaskNotification(context, task);
		}
	}
}
