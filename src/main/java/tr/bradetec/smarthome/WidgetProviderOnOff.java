/*
 * Drives a home-screen widget with on and off buttons bound to one device. saveDeviceId stores the
 * device id per widget id in private preferences. onUpdate reads the id back for every widget of
 * this provider and builds its views, putting the id into each button's broadcast. When a button
 * broadcast arrives, onReceive loads the device and picks the ONOFF data point or, failing that,
 * DIM. It then starts a background task that writes the value.
 */
package tr.bradetec.smarthome;

import knx.model.ComponentConfig;
import knx.model.ObjectBinding;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;

public class WidgetProviderOnOff extends AppWidgetProvider {
	private static final PrefixedLogger log = new PrefixedLogger(WidgetProviderOnOff.class.getSimpleName());

	private static final String SHARED_PREF_NAME = "tr.bradetec.smarthome.widgetonoff";

	/**
	 * The key is built from the widget id, e.g. widget 7 gives "deviceID7"; commit writes
	 * synchronously.
	 */
	public static void saveDeviceId(Context context, int appWidgetId, int id){
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("deviceID"+appWidgetId, id);
		editor.commit();
	}

	/**
	 * Returns 0 when nothing is stored; callers treat 0 as no device.
	 */
	public static int getDeviceId(Context context, int appWidgetId){
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		return sharedPref.getInt("deviceID"+appWidgetId, 0);
	}

	/**
	 * A null manager means the default instance, and a null id array means every widget of this
	 * provider is looked up. With a null device the name label keeps its layout text and no
	 * deviceID extra is added, so a tap ends at the warning in onReceive.
	 */
	public static void updateWidget(Context context, ComponentConfig di, AppWidgetManager appWidgetManagerIn, int appWidgetId, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = appWidgetManagerIn != null ? appWidgetManagerIn : AppWidgetManager.getInstance(context);
		if(appWidgetIds == null) {
			ComponentName thisWidget = new ComponentName(context, WidgetProviderOnOff.class);
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_on_off);
		if (di != null) {
			views.setTextViewText(R.id.tvDeviceName, di.getDataPoint());
		}
		// ON button
		Intent onIntent = new Intent(context, WidgetProviderOnOff.class);
		onIntent.setAction("ACTION_ON");
		onIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		if (appWidgetIds != null){
			onIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		}
		if (di != null){
			onIntent.putExtra("deviceID", di.getId());
		}
		// The widget id as request code gives each widget its own PendingIntent; ON and OFF share
		// that code but differ by action, so they stay distinct. FLAG_UPDATE_CURRENT replaces the
		// extras of an existing one.
		PendingIntent onPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnLampOn, onPendingIntent);
		// OFF button
		Intent offIntent = new Intent(context, WidgetProviderOnOff.class);
		offIntent.setAction("ACTION_OFF");
		offIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		if (appWidgetIds != null){
			offIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		}
		if (di != null){
			offIntent.putExtra("deviceID", di.getId());
		}
		PendingIntent offPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnLampOff, offPendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		log.debug("ENABLED");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super dispatches the standard widget broadcasts, so onUpdate and onEnabled still run;
		// every broadcast then also goes through the code below.
		super.onReceive(context, intent);
		ComponentConfig di = null;
		DatabaseManager dm = null;
		// Only broadcasts carrying a positive deviceID extra load a device; others, such as system
		// updates, end at the warning.
		if (intent.getExtras() != null){
			int deviceId = intent.getExtras().getInt("deviceID", 0);
			if(deviceId > 0) {
				dm = new DatabaseManager(context);
				di = dm.getDevice(deviceId);
			}
		}
		if(di == null){
			log.warn("deviceInfo is null");
		}
		else {
			String val = null;
			String datapoint = "ONOFF";
			if (intent.getAction().equals("ACTION_ON")) {
				log.debug("ONRECEIVE ACTION_ON deviceID=" + di.getId());
				// check onoff
				String shortAddress = di.getFallbackValue("ONOFF");
				// ONOFF takes precedence; a device with only a DIM address gets a percentage
				// instead.
				if(shortAddress != null && !shortAddress.isEmpty()){
					datapoint = "ONOFF";
					val = "01";
				}
				else {
					// check dim
					shortAddress = di.getFallbackValue("DIM");
					if(shortAddress != null && !shortAddress.isEmpty()){
						datapoint = "DIM";
						val = "100"; // a percentage, as toKnxValue takes it
					}
				}
			} else if (intent.getAction().equals("ACTION_OFF")) {
				log.debug("ONRECEIVE ACTION_OFF deviceID=" + di.getId());
				// check onoff
				String shortAddress = di.getFallbackValue("ONOFF");
				if(shortAddress != null && !shortAddress.isEmpty()){
					datapoint = "ONOFF";
					// Off writes "00" to whichever data point is found first.
					val = "00";
				}
				else {
					// check dim
					shortAddress = di.getFallbackValue("DIM");
					if(shortAddress != null && !shortAddress.isEmpty()){
						datapoint = "DIM";
						val = "00";
					}
				}
			}
			// val stays null when neither data point has an address, as well as for an unknown
			// action.
			if (val == null){
				log.warn("val is null, that means intent action is unknown!");
			}
			else {
				ObjectBinding binding = new ObjectBinding(di, false, datapoint, val);
				// dm is non-null here, because di can only be set right after dm is created.
				binding.setOwner(dm.getKnxLink(di.getKnxLinkId()));
				List<ObjectBinding> paramBindings = new ArrayList<>();
				paramBindings.add(binding);
				InitReadWriteKnxTask knxTask = new InitReadWriteKnxTask(context, null);
				knxTask.setWriteItems(paramBindings);
				knxTask.execute();
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every widget of this provider is refreshed, not only the ids passed in, while the passed
		// ids go into the button extras.
		ComponentName thisWidget = new ComponentName(context, WidgetProviderOnOff.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		DatabaseManager dm = new DatabaseManager(context);
		for (int widgetId : allWidgetIds) {
			ComponentConfig di = null;
			int deviceId = getDeviceId(context, widgetId);
			if(deviceId > 0) {
				di = dm.getDevice(deviceId);
			}
			log.debug("ON_UPDATE widgetid="+widgetId+", deviceID="+deviceId);
			updateWidget(context, di, appWidgetManager, widgetId, appWidgetIds);
		}
	}

}
