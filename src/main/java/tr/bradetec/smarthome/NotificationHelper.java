/*
 * Posts the app's three kinds of system notifications (alarm, scheduled task and incoming message)
 * from a single shared instance. Each method builds an auto-cancelling notification whose tap
 * opens MenuActivity on a given screen, with MenuActivity's parent stack behind it. Each kind is
 * posted under its own tag. A notification is identified by tag plus id, so alarms replace each
 * other only when their channels match, while each new task or message notification replaces the
 * previous one of its kind.
 */
package tr.bradetec.smarthome;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import knx.model.DeviceSettings;
import knx.model.ObjectDetails;

public class NotificationHelper {

	/**
	 * The constructor is private, so callers go through getInstance, which returns the one eagerly
	 * created instance.
	 */
	private NotificationHelper() {}
	
	private static NotificationHelper instance=new NotificationHelper();
	
	public static NotificationHelper getInstance() {
		return instance;
	}

	public void showAlarmNotification(Context context,DeviceSettings deviceSettings,boolean continuous) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.alarm);
		builder.setContentTitle(context.getString(R.string.msgAlarmOccured));
		// The text is the alarm's group address, and the sound is the default notification tone on
		// the notification stream.
		builder.setContentText(deviceSettings.getGroupAddress());
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
		
		Intent intent = new Intent(context, MenuActivity.class);
		// screen_id names the screen to open. All three methods set these same two extras, each
		// with a different screen.
		intent.putExtra("screen_id", "MENU_ALARMS");
		intent.putExtra("NOTIFICATION", true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addParentStack(MenuActivity.class);
	    stackBuilder.addNextIntent(intent);
		// deviceSettings.getChannel() is both the request code and the notification id. Alarms with
		// different values therefore keep separate notifications and pending intents.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(deviceSettings.getChannel(),PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification n = builder.build();
		
		// A continuous alarm's notification cannot be removed with "clear all".
		if (continuous) {
			n.flags |= Notification.FLAG_NO_CLEAR;
		}
		notificationManger.notify("ALARM",deviceSettings.getChannel(), n);
	}

	public void showScheduledTaskNotification(Context context,ObjectDetails selectedTask) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.scheduled_task);
		builder.setContentTitle(context.getString(R.string.msgTaskTriggered));
		// Shows the task name, the localized "next" label, a colon and the value of getUnit().
		builder.setContentText(selectedTask.getName()+" "+context.getString(R.string.next)+":"+selectedTask.getUnit());
		
		Intent intent = new Intent(context, MenuActivity.class);
		intent.putExtra("screen_id", "MENU_SCHEDULED_TASKS");
		intent.putExtra("NOTIFICATION", true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addParentStack(MenuActivity.class);
	    stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT means each new task notification reuses one
		// pending intent and refreshes its extras. Unlike alarms and messages, no sound is set.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = builder.build();
		notificationManger.notify("TASK",0, n);
	}

	public void showMessageNotification(Context context,String sender,String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.incoming_message_24);
		builder.setContentTitle(context.getString(R.string.msgMessageReceived));
		builder.setContentText(message);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
		
		Intent intent = new Intent(context, MenuActivity.class);
		intent.putExtra("screen_id", "MENU_MESSAGES");
		intent.putExtra("NOTIFICATION", true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addParentStack(MenuActivity.class);
	    stackBuilder.addNextIntent(intent);
		// Request code -1, which neither the task notification (0) nor an alarm (its id) uses, keeps
		// this pending intent apart from theirs.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(-1,PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = builder.build();
		// Tag "MESSAGE" keeps id 0 apart from the task notification's id 0 under tag "TASK".
		notificationManger.notify("MESSAGE",0, n);
	}

}
