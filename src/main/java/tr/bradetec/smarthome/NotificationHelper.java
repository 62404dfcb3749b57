package tr.bradetec.smarthome;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.a.t;
import android.support.v4.a.z;

import knx.model.DeviceSettings;
import knx.model.ObjectDetails;

/**
 * A single shared instance. Each method builds one notification that opens MenuActivity on the
 * screen named by the "screen_id" extra.
 */
public class NotificationHelper {

	private NotificationHelper() {}
	
	private static NotificationHelper instance=new NotificationHelper();
	
	public static NotificationHelper getInstance() {
		return instance;
	}

	public void showAlarmNotification(Context context,DeviceSettings deviceSettings,boolean continuous) {
		t.d builder = new t.d(context);
		builder.a(true);
		builder.a(R.drawable.alarm);
		builder.a(context.getString(R.string.msgAlarmOccured));
		builder.b(deviceSettings.getGroupAddress());
		builder.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 5);
		
		Intent intent = new Intent(context, MenuActivity.class);
		intent.putExtra("screen_id", "MENU_ALARMS");
		intent.putExtra("NOTIFICATION", true);

		z stackBuilder = z.a(context);
	    stackBuilder.a(MenuActivity.class);
	    stackBuilder.a(intent);
		// deviceSettings.getChannel() is both the request code and the notification id. Alarms with
		// different values therefore keep separate notifications and pending intents.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent.
		PendingIntent resultPendingIntent = stackBuilder.a(deviceSettings.getChannel(),PendingIntent.FLAG_UPDATE_CURRENT);
		builder.a(resultPendingIntent);
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification n = builder.a();
		
		// A continuous alarm's notification cannot be removed with "clear all".
		if (continuous) {
			n.flags |= Notification.FLAG_NO_CLEAR;
		}
		notificationManger.notify("ALARM",deviceSettings.getChannel(), n);
	}

	public void showScheduledTaskNotification(Context context,ObjectDetails selectedTask) {
		t.d builder = new t.d(context);
		builder.a(true);
		builder.a(R.drawable.scheduled_task);
		builder.a(context.getString(R.string.msgTaskTriggered));
		builder.b(selectedTask.getName()+" "+context.getString(R.string.next)+":"+selectedTask.getUnit());
		
		Intent intent = new Intent(context, MenuActivity.class);
		intent.putExtra("screen_id", "MENU_SCHEDULED_TASKS");
		intent.putExtra("NOTIFICATION", true);

		z stackBuilder = z.a(context);
	    stackBuilder.a(MenuActivity.class);
	    stackBuilder.a(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every task
		// notification.
		PendingIntent resultPendingIntent = stackBuilder.a(0,PendingIntent.FLAG_UPDATE_CURRENT);
		builder.a(resultPendingIntent);
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = builder.a();
		// The fixed tag "TASK" and id 0 mean a newer task notification replaces the previous one.
		notificationManger.notify("TASK",0, n);
	}

	public void showMessageNotification(Context context,String sender,String message) {
		t.d builder = new t.d(context);
		builder.a(true);
		builder.a(R.drawable.incoming_message_24);
		builder.a(context.getString(R.string.msgMessageReceived));
		builder.b(message);
		builder.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 5);
		
		Intent intent = new Intent(context, MenuActivity.class);
		intent.putExtra("screen_id", "MENU_MESSAGES");
		intent.putExtra("NOTIFICATION", true);

		z stackBuilder = z.a(context);
	    stackBuilder.a(MenuActivity.class);
	    stackBuilder.a(intent);
		// Request code -1, which neither the task notification (0) nor an alarm (its id) uses, keeps
		// this pending intent apart from theirs.
		PendingIntent resultPendingIntent = stackBuilder.a(-1,PendingIntent.FLAG_UPDATE_CURRENT);
		builder.a(resultPendingIntent);
		NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = builder.a();
		// Tag "MESSAGE" and id 0 keep only the latest message notification.
		notificationManger.notify("MESSAGE",0, n);
	}

}
