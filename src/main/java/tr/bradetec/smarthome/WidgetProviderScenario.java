/*
 * Runs a widget that triggers one stored scenario, in the same pattern as the on/off widget.
 * saveScenarioId keeps the chosen scenario id per widget id in private preferences. onUpdate and
 * updateWidget label each widget's button with the scenario name and attach a TRIGGER_SCENARIO
 * broadcast carrying the id. onReceive looks the scenario up again and passes its id to
 * ScenarioListFragment.triggerScenario.
 */
package tr.bradetec.smarthome;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import knx.model.SceneItem;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.fragments.ScenarioListFragment;

public class WidgetProviderScenario extends AppWidgetProvider {
	private static final PrefixedLogger log = new PrefixedLogger(WidgetProviderScenario.class.getSimpleName());

	private static final String SHARED_PREF_NAME = "tr.bradetec.smarthome.widgetscenario";

	/**
	 * The key is built from the widget id, e.g. widget 7 gives "scenarioID7"; commit is
	 * synchronous, so the value is stored before the widget is redrawn.
	 */
	public static void saveScenarioId(Context context, int appWidgetId, int id){
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("scenarioID"+appWidgetId, id);
		editor.commit();
	}

	/**
	 * Returns 0 when no scenario has been chosen for the widget.
	 */
	public static int getScenarioId(Context context, int appWidgetId){
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		return sharedPref.getInt("scenarioID"+appWidgetId, 0);
	}

	/**
	 * A null manager or id array is filled in here. With a null scenario the button keeps its
	 * layout text and carries no scenarioID, so a tap ends at the warning in onReceive.
	 */
	public static void updateWidget(Context context, SceneItem si, AppWidgetManager appWidgetManagerIn, int appWidgetId, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = appWidgetManagerIn != null ? appWidgetManagerIn : AppWidgetManager.getInstance(context);
		if(appWidgetIds == null) {
			ComponentName thisWidget = new ComponentName(context, WidgetProviderScenario.class);
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_scenario);
		if (si != null) {
			views.setTextViewText(R.id.btnScenarios, si.getName());
		}
		Intent intent = new Intent(context, WidgetProviderScenario.class);
		intent.setAction("TRIGGER_SCENARIO");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		if (appWidgetIds != null){
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		}
		if (si != null){
			intent.putExtra("scenarioID", si.getId());
		}
		// The widget id as request code separates the widgets' PendingIntents; FLAG_UPDATE_CURRENT
		// refreshes the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnScenarios, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		log.debug("ENABLED");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		SceneItem si = null;
		if (intent.getExtras() != null){
			// Broadcasts without a positive scenarioID extra, such as system widget updates, end
			// at the warning.
			int scenarioId = intent.getExtras().getInt("scenarioID", 0);
			if(scenarioId > 0) {
				DatabaseManager dm = new DatabaseManager(context);
				si = dm.getScenario(scenarioId);
			}
		}
		if(si == null){
			log.warn("scenarioInfo is null");
		}
		else {
			if (intent.getAction().equals("TRIGGER_SCENARIO")) {
				log.debug("ONRECEIVE TRIGGER scenarioID=" + si.getId());
				ScenarioListFragment.triggerScenario(context, si.getId());
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, WidgetProviderScenario.class);
		// Refreshes every widget of this provider, not only the ids passed in.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		DatabaseManager dm = new DatabaseManager(context);
		for (int widgetId : allWidgetIds) {
			SceneItem si = null;
			int scenarioId = getScenarioId(context, widgetId);
			if(scenarioId > 0) {
				si = dm.getScenario(scenarioId);
			}
			log.debug("ON_UPDATE widgetid="+widgetId+", scenarioID="+scenarioId);
			updateWidget(context, si, appWidgetManager, widgetId, appWidgetIds);
		}
	}

}
