/*
 * Shows a single-button widget whose tap broadcasts ACTION_OPEN_DOOR back to this provider, which
 * then starts an OpenDoorTask; no per-widget state is stored.
 */
package tr.bradetec.smarthome;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import tr.bradetec.smarthome.tasks.OpenDoorTask;

public class WidgetProviderOpenDoor extends AppWidgetProvider {
	private static final PrefixedLogger log = new PrefixedLogger(WidgetProviderOpenDoor.class.getSimpleName());

	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		// Any other action is only handled by super.
		if (intent.getAction().equals("ACTION_OPEN_DOOR")) {
			log.debug("ONRECEIVE ACTION_OPEN_DOOR");
			new OpenDoorTask(context).execute();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Get all ids
		ComponentName thisWidget = new ComponentName(context, WidgetProviderOpenDoor.class);
		// Loops over every widget of this provider, not only the ids passed in; the widget id as
		// request code keeps each PendingIntent distinct.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			log.debug("ONUPDATE widgetID="+widgetId);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_open_door);

			Intent intent = new Intent(context, WidgetProviderOpenDoor.class);
			intent.setAction("ACTION_OPEN_DOOR");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.btnOpenDoor, pendingIntent);

			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

}
