/*
 * Shows scheduled tasks as list rows with next run date and time, repeat period, week days, a
 * description and an enable switch. The items are ObjectDetails whose generic fields carry
 * schedule data: unit holds the next run date, format the repeat kind, count the interval, icon a
 * comma-separated list of week day indexes and order the enabled flag. updateItems replaces the
 * list on the UI thread with the given items followed by all ScheduledTask entries, which are
 * drawn without a switch but with their link name, actions and a section header. Toggling the
 * switch writes the item back through DatabaseManager.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.ObjectDetails;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScheduledTask;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.database.DatabaseManager;

public class ScheduledTaskAdapter extends BaseAdapter {
	private static String TAG = "SceduledTaskAdapter";
	private static PrefixedLogger log = new PrefixedLogger(TAG);
	
	/**
	 * The constructor copies the given entries into this list, so later changes to the caller's
	 * list do not reach the adapter.
	 */
	private List<ObjectDetails> items = new ArrayList<ObjectDetails>();
	private Context context;

	public ScheduledTaskAdapter(Context context, List<ObjectDetails> items) {
		this.context = context;
		this.items.addAll(items);
	}

	private void bindScheduleTexts(TextView tvNextDate, TextView tvNextTime, TextView tvPeriodDesc, Date nextExec, ObjectDetails objectDetails) {
		Date now = new Date();
		int count = objectDetails.getCount();
		String format = objectDetails.getFormat();
		
		String showStr = new SimpleDateFormat("HH:mm").format(nextExec);

		Calendar calendarNextExec = Calendar.getInstance();
		Calendar calendarNow = Calendar.getInstance();
		Calendar calendarTomorrow = Calendar.getInstance();
		calendarNextExec.setTime(nextExec);
		calendarNow.setTime(now);
		// Exactly 24 hours after now; only its day of month is used, to recognise tomorrow's date.
		calendarTomorrow.setTimeInMillis(calendarNow.getTimeInMillis() + 1000 * 86400);

		String strPeriod;
		String scheduleNextStr;
		// On today's or tomorrow's date "today" or "tomorrow" is shown, otherwise
		// the date of the next execution.
		long diff = (calendarNextExec.getTimeInMillis() - calendarNow.getTimeInMillis());
		// Only the day of month is compared. Example: now is 22:00 on the 5th; a run at 08:00 on
		// the 6th is 10 hours away with a different day, so "tomorrow"; a run at 23:00 on the 6th
		// is 25 hours away and matches tomorrow's day, so also "tomorrow". A run in the past gives
		// a negative diff and shows its full date.
		if (diff >= 0 && diff < 1000 * 86400) {
			if (calendarNextExec.get(Calendar.DAY_OF_MONTH) == calendarNow.get(Calendar.DAY_OF_MONTH))
				scheduleNextStr = context.getString(R.string.today);
			else
				scheduleNextStr = context.getString(R.string.tomorrow);
		} else if (diff >= 0 && diff < 1000 * 86400 * 2 && calendarNextExec.get(Calendar.DAY_OF_MONTH) == calendarTomorrow.get(Calendar.DAY_OF_MONTH)) {
			scheduleNextStr = context.getString(R.string.tomorrow);
		} else {
			scheduleNextStr = new SimpleDateFormat("dd.MM.yyyy").format(calendarNextExec.getTime());
		}
		
		// A count above 1 picks the "every X" strings with count as the argument, so DAILY with
		// count 3 gives everyXday filled with 3; a count of 1 or less picks the single-period
		// wording. Any other format, such as NO_REPEAT, gives noRepetation in both branches.
		if (count > 1) {
			if (format.equals("HOURLY")) {
				strPeriod = context.getString(R.string.everyXhour, count);
			} else if (format.equals("DAILY")) {
				strPeriod = context.getString(R.string.everyXday, count);
			} else if (format.equals("MONTHLY")) {
				strPeriod = context.getString(R.string.everyXmonth, count);
			} else {
				strPeriod = context.getString(R.string.noRepetation);
			}
		} else {
			if (format.equals("HOURLY")) {
				strPeriod = context.getString(R.string.everyHour);
			} else if (format.equals("DAILY")) {
				strPeriod = context.getString(R.string.everyday);
			} else if (format.equals("MONTHLY")) {
				strPeriod = context.getString(R.string.everyMonth);
			} else {
				strPeriod = context.getString(R.string.noRepetation);
			}
		}

		tvNextDate.setText(scheduleNextStr);
		tvNextTime.setText(showStr);
		tvPeriodDesc.setText(strPeriod);
	}
	
	/**
	 * Turns a comma-separated list of day indexes 0 to 6 into a seven-slot flag array and a label
	 * built from dayNamesShort. Example: "1,3" sets slots 1 and 3 and the label joins names 1 and
	 * 3 with ", ". All seven set gives allWeekDays; none, including a null or empty string, gives
	 * noneWeekDays followed by "!". Entries are matched as exact strings, so " 1" or "7" sets no
	 * slot. tvDays may be null to get only the array.
	 */
	public static boolean[] parseWeekDays(Context context, TextView tvDays, String strDays) {
		String[] days = null;
		if (strDays != null && !strDays.isEmpty()) {
			days = strDays.split("\\,");
		}
			
		boolean result = true;
		boolean[] weekDays = new boolean[7];
		String daysName = "";
		String[] dayNames = context.getResources().getStringArray(R.array.dayNamesShort);
		for (int i = 0; i < 7; i++) {
			if (days == null)
				weekDays[i] = false;
			else
				weekDays[i] = Arrays.asList(days).contains(String.valueOf(i));
			if (!weekDays[i]) {
				result = false;
			} else {
				if (daysName.length() > 0)
					daysName += ", ";
				daysName += dayNames[i];
			}
		}
		if (result)
			daysName = context.getString(R.string.allWeekDays);
		else if (daysName.length() == 0)
			daysName = context.getString(R.string.noneWeekDays) + "!";

		if (tvDays != null)
			tvDays.setText(daysName);
		
		return weekDays;
	}

	/**
	 * The swap runs on the UI thread because the list is read while rows are drawn. Gateway tasks
	 * are appended after newItems, which the header check in getView relies on to find the first
	 * of them.
	 */
	public void updateItems(Activity activity, final List<ObjectDetails> newItems) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.clear();
				items.addAll(newItems);
				items.addAll(ScheduledTask.getAllTasks());
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row instead of reusing convertView, so visibility changes made
		// for one row (hidden views, the header, the hidden switch) never carry over to another.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout._scheduled_task_list_item, null);

		TextView tvNextDate = (TextView) convertView.findViewById(R.id.tvNextDate);
		TextView tvNextTime = (TextView) convertView.findViewById(R.id.tvNextTime);
		TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
		TextView tvPeriodDesc = (TextView) convertView.findViewById(R.id.tvPeriodDesc);
		TextView tvPeriodDays = (TextView) convertView.findViewById(R.id.tvPeriodDays);
		Switch swEnabled = (Switch) convertView.findViewById(R.id.swtEnabled);

		final ObjectDetails objectDetails = items.get(position);
		Date nextExec = SmartHomeUtils.parseDate(objectDetails.getUnit());
		// Only periodic schedules show the week day line; for NO_REPEAT it is hidden.
		boolean periodic = !objectDetails.getFormat().equals("NO_REPEAT");

		bindScheduleTexts(tvNextDate, tvNextTime, tvPeriodDesc, nextExec, objectDetails);

		if (periodic)
			parseWeekDays(context, tvPeriodDays, objectDetails.getIcon());
		else
			tvPeriodDays.setVisibility(View.GONE);
		
		// An order of 1 means enabled; any other value shows the switch off.
		swEnabled.setChecked(objectDetails.getOrder() == 1);

		tvDescription.setText(objectDetails.getName());

		// The listener is attached after setChecked on a freshly inflated switch, so setting the
		// initial state does not trigger a save.
		swEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The in-memory item is updated as well, so the next bind of this row shows the
				// new state.
				objectDetails.setOrder(isChecked ? 1 : 0);
				final DatabaseManager dbMan = new DatabaseManager(context);

				dbMan.saveScheduledTask(objectDetails);
			}
		});

		LinearLayout layDesc = (LinearLayout) convertView.findViewById(R.id.llDesc);
		layDesc.setTag(Integer.valueOf(objectDetails.getId()));
		layDesc.setLongClickable(true);

		// hide empty text views, grey out the others if schedule is disabled
		for (int i = 0; i < layDesc.getChildCount(); i++) {
			// Only direct TextView children of llDesc are hidden or greyed; other child views are
			// left as they are.
			if (layDesc.getChildAt(i) instanceof TextView) {
				TextView tv = (TextView) layDesc.getChildAt(i);
				String tvText = tv.getText().toString();
				if (tvText.isEmpty())
					tv.setVisibility(View.GONE);
				else
					tv.setEnabled(objectDetails.getOrder() == 1);
			}
		}
		
		if (objectDetails instanceof ScheduledTask) {
			ScheduledTask task = (ScheduledTask) objectDetails;
			
			swEnabled.setVisibility(View.GONE);

			TextView tvKNXerDesc = (TextView) convertView.findViewById(R.id.tvKNXerDesc);
			TextView tvTriggerDesc = (TextView) convertView.findViewById(R.id.tvTriggerDesc);

			tvKNXerDesc.setText(task.link.getName());
			tvKNXerDesc.setVisibility(View.VISIBLE);

			String actions = "";
			// Actions are listed as "name - target" joined by ", ", so two actions give "a - t1, b
			// - t2".
			for (ScheduledTask.Action action : task.actions) {
				if (actions.length() > 0)
					actions += ", ";
				actions += action.name + " - " + action.target;
			}
			
			tvTriggerDesc.setText(actions);
			tvTriggerDesc.setVisibility(View.VISIBLE);
			
			// the first gateway task row carries the section header
			if (position == 0 || !(items.get(position - 1) instanceof ScheduledTask)) {
				log.debug("mKNXerHeaderShown OK");
				LinearLayout llHeader = (LinearLayout) convertView.findViewById(R.id.layKNXerHeader);
				llHeader.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

}
