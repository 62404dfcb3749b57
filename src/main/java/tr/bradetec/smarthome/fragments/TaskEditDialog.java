/*
 * Builds the form for one scheduled task, fills it from an existing record in edit mode, and turns
 * the form back into an ObjectDetails on save. onCreateDialog reads the arguments first, which
 * sets knxerTask, editMode, task and linkedTask. Every later step (KNXer spinner, action summary,
 * default time, period, week days, scenario list) reads those fields, so that order must hold.
 * Form state lives in fields: calendar holds the start, dayFlags holds the weekday choice, and the
 * spinners hold the period, scenario and KNXer positions. save() encodes these into task fields,
 * reports to the target fragment and dismisses.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import knx.model.ObjectDetails;
import knx.model.SceneItem;
import knx.model.KeyValueUtil;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScheduledTask;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.adapter.ScheduledTaskAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxHomeServerClient;

/**
 * Dialog for creating or editing a scheduled task. Local tasks are stored through DatabaseManager
 * and get a ScheduledTaskFragment alarm. KNXer tasks are saved with ScheduledTask.saveTask on the gateway
 * picked in the spinner. editMode is set only when the arguments carry positive ids.
 */
public class TaskEditDialog extends DialogFragment {
    private static final PrefixedLogger LOG = new PrefixedLogger("ScheduledTaskSaveDialog");

    private Context context;
    private Spinner knxerSpinner;
    private Spinner scenarioSpinner;
    private EditText descriptionInput;
    private TextView startDateView;
    private TextView startTimeView;
    private Spinner periodSpinner;
    private TextView periodDaysView;
    private Button saveButton;
    private Button cancelButton;
    private LinearLayout knxerLayout;
    private TextView triggerDescView;
    /**
     * Labels for the weekday picker, shown position for position alongside dayFlags.
     */
    private String[] dayNamesShort;
    /**
     * One flag per weekday index 0 to 6; the weekday dialog changes it in place, and save() writes
     * the true indexes as a comma list into the icon field.
     */
    private boolean[] dayFlags;
    /**
     * Record being edited; null for a new local task until save() creates it; for a KNXer edit it
     * is the same object as linkedTask.
     */
    private ObjectDetails task = null;
    /**
     * Start date and time chosen in the form; save() zeroes its seconds before storing and
     * scheduling.
     */
    private Calendar calendar;
    private List<GatewayInfo> knxers;
    /**
     * Scenario choices in spinner order; save() indexes it with the spinner position, so the two
     * must stay aligned.
     */
    private List<SceneItem> scenarios = null;
    private boolean knxerTask = false;
    /**
     * The gateway task loaded for a KNXer edit, or the one save() creates for a new KNXer task.
     */
    private ScheduledTask linkedTask = null;
    /**
     * True only when the arguments carried a positive task id, or, for KNXer tasks, both a
     * positive link id and task id.
     */
    private boolean editMode = false;

    /**
     * A taskId above 0 makes onCreateDialog load that local task for editing; 0 or less opens an
     * empty form for a new task.
     */
    public static TaskEditDialog newInstance(int taskId) {
        TaskEditDialog f = new TaskEditDialog();

        Bundle args = new Bundle();
        args.putInt("taskID", taskId);
        f.setArguments(args);

        return f;
    }

    /**
     *
     * @param linkID KNX controller id
     * @param taskID KNXer task id
     * @return KNXer dialog
     */
    public static TaskEditDialog newKnxerInstance(int linkID, int taskID) {
        TaskEditDialog f = new TaskEditDialog();

        Bundle args = new Bundle();
        args.putInt("linkID", linkID);
        args.putInt("ID", taskID);
        // This flag sends onCreateDialog down the gateway branch; edit mode there needs both ids
        // to be positive.
        args.putBoolean("knxerTask", true);
        f.setArguments(args);

        return f;
    }

    /**
     * Fills the KNXer spinner from getKnxLinks(true) and preselects the link of linkedTask. New
     * tasks start on the first entry. With no links at all it returns before any adapter is set.
     * It reads linkedTask, knxerTask and editMode, so it must run after the arguments are parsed.
     */
    private void loadKnxers() {
        DatabaseManager dm = new DatabaseManager(context);
        knxers = dm.getKnxLinks(true);
        if (knxers == null || knxers.size() == 0) return;

        String[] knxerNames = new String[knxers.size()];
        int knxerTypeSelection = 0;
        for (int i = 0; i < knxers.size(); i++) {
            knxerNames[i] = knxers.get(i).getName();
            // linkedTask is only set in edit mode here; links are matched by id, and if several
            // match, the last one wins.
            if (linkedTask != null && knxers.get(i).getId() == linkedTask.link.getId()) {
                knxerTypeSelection = i;
            }
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, knxerNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        knxerSpinner.setAdapter(adapter);
        if (knxerTypeSelection >= 0 && knxerTypeSelection < knxerNames.length)
            knxerSpinner.setSelection(knxerTypeSelection);
        else
            knxerSpinner.setEnabled(false);

        knxerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // getChildAt(0) is the view showing the current choice; it is repainted black on
                // every selection.
                TextView txtSel = (TextView) knxerSpinner.getChildAt(0);
                if (txtSel != null) {
                    txtSel.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // An existing KNXer task stays on its KNXer
        if (knxerTask && editMode)
            knxerSpinner.setEnabled(false);
    }

    /**
     * Previews what a scenario would send: for each binding from buildActions, one "group address
     * - KNX value" pair, joined with ", ". An empty binding list clears the text.
     */
    private void showScenarioSummary(SceneItem scenario) {
        List<ObjectBinding> bindings = ScenarioListFragment.buildActions(context, scenario);
        String desc = "";
        for (ObjectBinding binding:bindings) {
            if (desc.length() > 0)
                desc += ", ";
            desc += binding.getGroupAddress() + " - " + KnxHomeServerClient.toKnxValue(binding.getDatapointType(), binding.getWriteValue());
        }
        triggerDescView.setText(desc);
    }

    /**
     * Same joined format as the scenario preview, built from the task's stored actions as name
     * then target.
     */
    private void showKnxerSummary(List<ScheduledTask.Action> actions) {
        String desc = "";
        for (ScheduledTask.Action action:actions) {
            if (desc.length() > 0)
                desc += ", ";
            desc += action.name + " - " + action.target;
        }
        triggerDescView.setText(desc);
    }

    /**
     * Fills the scenario spinner from all stored scenarios. In KNXer edit mode it first inserts a
     * placeholder with id 0 at index 0; choosing that placeholder makes save() keep the task's
     * current actions.
     */
    private void loadScenarios() {
        DatabaseManager dm = new DatabaseManager(context);
        scenarios = dm.getAllScenarios();

        if (editMode && knxerTask) {
            SceneItem item = new SceneItem();
            item.setId(0);
            item.setName("Değiştirme");
            scenarios.add(0, item);
        }

        if (scenarios == null || scenarios.size() == 0) return;

        // In local edit mode the preselected id is read from the "SCENARIO_ID=<id>;" datapoint
        // that save() writes; a missing or non-numeric value is logged and leaves 0. In KNXer edit
        // mode the 0 matches the placeholder.
        int scenarioID = 0;
        try {
            if(editMode && !knxerTask)
                scenarioID = Integer.parseInt(KeyValueUtil.getValue(task.getDatapoint(), "SCENARIO_ID"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] scenarioNames = new String[scenarios.size()];
        int scenarioSelection = 0;
        for (int i = 0; i < scenarios.size(); i++) {
            scenarioNames[i] = scenarios.get(i).getName();
            // The last scenario whose id equals scenarioID is selected; with no match, index 0
            // stays selected.
            if (scenarios.get(i).getId() == scenarioID)
                scenarioSelection = i;
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, scenarioNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scenarioSpinner.setAdapter(adapter);
        if (scenarioSelection >= 0 && scenarioSelection < scenarioNames.length)
            scenarioSpinner.setSelection(scenarioSelection);
        else
            scenarioSpinner.setEnabled(false);

        scenarioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // set color of the text in the spinner
                TextView txtSel = (TextView) scenarioSpinner.getChildAt(0);
                if (txtSel != null) {
                    txtSel.setTextColor(getResources().getColor(R.color.black));
                }
                // Only KNXer tasks get the action summary. The edit-mode placeholder shows the
                // existing actions, and any other entry previews the bindings that save() would
                // apply.
                if (knxerTask) {
                    SceneItem scenario = scenarios.get(i);
                    if(editMode && scenario.getId() == 0)
                        showKnxerSummary(linkedTask.actions);
                    else
                        showScenarioSummary(scenario);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Renders calendar as a long date and a 24-hour "HH:mm" time; it is called after every change
     * to calendar.
     */
    private void updateDateTimeViews() {
        SimpleDateFormat fdate = new SimpleDateFormat("dd MMMM yyyy");
        startDateView.setText(fdate.format(calendar.getTime()));

        //noinspection SpellCheckingInspection
        SimpleDateFormat ftime = new SimpleDateFormat("HH:mm");
        startTimeView.setText(ftime.format(calendar.getTime()));
    }

    /**
     * Kaydet butonuna tıklandığında çalışır.
     */
    private void save() {
        boolean isNew = false;
        // A new task gets the fixed group address TRIGGER_SCENARIO; an edited task keeps its own.
        if (task == null) {
            isNew = true;
            task = new ObjectDetails();
            task.setGroupAddress("TRIGGER_SCENARIO");
        }
        task.setOrder(1);
        task.setName(descriptionInput.getText().toString());
        // Zeroing seconds keeps calendar, which is later passed to scheduleAlarm, in line with the
        // minute-precision "yyyy-MM-dd HH:mm" string stored in unit.
        calendar.set(Calendar.SECOND, 0);

        SimpleDateFormat fdate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        task.setUnit(fdate.format(calendar.getTime()));

        // Spinner position maps to format and count: 0 is NO_REPEAT; 1 to 5 are HOURLY with counts
        // 1, 2, 3, 6 and 12; 6 is DAILY 1; 7 is MONTHLY 1. onCreateDialog reverses this mapping.
        // Position 0 leaves count as it was.
        if (periodSpinner.getSelectedItemPosition() == 0) {
            task.setFormat("NO_REPEAT");
        } else if (periodSpinner.getSelectedItemPosition() == 1) {
            task.setFormat("HOURLY");
            task.setCount(1);
        } else if (periodSpinner.getSelectedItemPosition() == 2) {
            task.setFormat("HOURLY");
            task.setCount(2);
        } else if (periodSpinner.getSelectedItemPosition() == 3) {
            task.setFormat("HOURLY");
            task.setCount(3);
        } else if (periodSpinner.getSelectedItemPosition() == 4) {
            task.setFormat("HOURLY");
            task.setCount(6);
        } else if (periodSpinner.getSelectedItemPosition() == 5) {
            task.setFormat("HOURLY");
            task.setCount(12);
        } else if (periodSpinner.getSelectedItemPosition() == 6) {
            task.setFormat("DAILY");
            task.setCount(1);
        } else if (periodSpinner.getSelectedItemPosition() == 7) {
            task.setFormat("MONTHLY");
            task.setCount(1);
        }
        // For example, a selected scenario with id 5 stores "SCENARIO_ID=5;". An empty list stores
        // id 0, as does the KNXer edit placeholder.
        String datapoint = scenarios.size() > 0 ? "SCENARIO_ID=" + scenarios.get(scenarioSpinner.getSelectedItemPosition()).getId() + ";"
                : "SCENARIO_ID=" + 0 + ";";
        task.setDatapoint(datapoint);

        // Joins the true indexes; flags at 0, 2 and 6 give "0,2,6", and no true flag gives an
        // empty string.
        String days = "";
        for (int i = 0; i < 7; i++) {
            if (dayFlags[i]) {
                if (days.length() > 0)
                    days += ",";
                days += i;
            }
        }
        task.setIcon(days);

        Intent intent = null;
        if (knxerTask) {
            GatewayInfo link = knxers.get(knxerSpinner.getSelectedItemPosition());
            SceneItem activeScenario = scenarios.size() > 0 ? scenarios.get(scenarioSpinner.getSelectedItemPosition()) : null;
            // A new KNXer task is bound to the link chosen in the spinner. In edit mode linkedTask
            // keeps its own link, which the disabled spinner also shows.
            if (!editMode) {
                // Create new task
                linkedTask = new ScheduledTask("");
                linkedTask.link = link;
            }
            // An empty description is replaced by a default label before the form values are
            // passed to loadFromMessage.
            if (task.getName() == null || task.getName().isEmpty()) task.setName("görev");
            linkedTask.loadFromMessage(task);

            // A real scenario replaces all actions with its bindings. The id 0 placeholder, or no
            // scenario at all, keeps the existing actions.
            if (activeScenario != null && activeScenario.getId() != 0) {
                linkedTask.actions.clear();
                for (ObjectBinding binding : ScenarioListFragment.buildActions(context, activeScenario)) {
                    // Each binding becomes an action from its group address, datapoint type code
                    // and KNX-formatted write value. Action is an inner class, so a throwaway
                    // ScheduledTask is created to enclose it.
                    ScheduledTask.Action action = (new ScheduledTask("")). new Action(
                            binding.getGroupAddress(), binding.getDatapointType().getCode(),
                            KnxHomeServerClient.toKnxValue(binding.getDatapointType(), binding.getWriteValue()), 0);
                    linkedTask.actions.add(action);
                }
            }
            // The task label is set to the chosen link's user on every save, new or edited.
            linkedTask.label = link.getUser();

            ScheduledTask.saveTask(link, linkedTask);

            // Only the KNXer branch returns an intent, carrying the link id; the local branch
            // leaves intent null.
            intent = new Intent();
            intent.putExtra("linkID", link.getId());
        } else {
            DatabaseManager dm = new DatabaseManager(context);
            // saveScheduledTask returns the id. A new task takes that id, while an edited task
            // keeps its own and has its old alarm cancelled before scheduleAlarm sets one from
            // calendar.
            int taskID = dm.saveScheduledTask(task);

            if (isNew)
                task.setId(taskID);
            else
                ScheduledTaskFragment.cancelAlarm(context, task.getId());

            ScheduledTaskFragment.scheduleAlarm(context, task, calendar);
        }

        // The caller must have set a target fragment; it receives its request code with
        // RESULT_FIRST_USER whether the task is local or KNXer.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, intent);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        dayNamesShort = context.getResources().getStringArray(R.array.dayNamesShort);
        // The arguments decide knxerTask, editMode, task and linkedTask before any view is filled,
        // because every loader below reads them.
        knxerTask = getArguments().getBoolean("knxerTask", false);
        if(knxerTask) {
            int linkId = getArguments().getInt("linkID", 0);
            int taskId = getArguments().getInt("ID", 0);
            // A KNXer edit needs both ids positive; the task is looked up by link id and string
            // id. linkedTask is assigned to task, so one object serves both the shared form code
            // and the gateway save.
            if(linkId > 0 && taskId > 0) {
                linkedTask = ScheduledTask.findTask(linkId, "" + taskId);
                linkedTask.fillMessage(taskId);
                task = linkedTask;
                editMode = true;
            }
        } else {
            int taskID = getArguments().getInt("taskID", 0);
            if (taskID > 0) {
                DatabaseManager dm = new DatabaseManager(context);
                task = dm.getScheduledTask(taskID); // Edit mode
                editMode = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout._dialog_scheduled_task_save, null);
        builder.setView(rootView);

        descriptionInput = (EditText) rootView.findViewById(R.id.txtTaskDescription);
        startDateView = (TextView) rootView.findViewById(R.id.tvStartDate);
        startTimeView = (TextView) rootView.findViewById(R.id.tvStartTime);
        periodSpinner = (Spinner) rootView.findViewById(R.id.cmbPeriodType);
        periodDaysView = (TextView) rootView.findViewById(R.id.tvPeriodDays);
        scenarioSpinner = (Spinner) rootView.findViewById(R.id.cmbScenarios);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        saveButton = (Button) rootView.findViewById(R.id.btnSave);

        knxerLayout = (LinearLayout) rootView.findViewById(R.id.layChooseKNXer);
        knxerSpinner = (Spinner) rootView.findViewById(R.id.cmbKNXers);
        triggerDescView = (TextView) rootView.findViewById(R.id.tvTriggerDesc);
        // The KNXer rows are shown only for KNXer tasks; in edit mode the summary starts from the
        // stored actions before the spinners load.
        if (knxerTask) {
            knxerLayout.setVisibility(View.VISIBLE);
            triggerDescView.setVisibility(View.VISIBLE);
            if (editMode)
                showKnxerSummary(linkedTask.actions);
            loadKnxers();
        }

        // The default start is the next quarter hour, 16 to 30 minutes ahead: at 10:07, d is 7 and
        // 23 minutes are added, giving 10:30; at 10:45, d is 0 and 30 minutes are added, giving
        // 11:15; at 10:50, 25 minutes are added, giving 11:15.
        calendar = Calendar.getInstance();
        int mins = calendar.get(Calendar.MINUTE);
        int d = (mins % 15);
        calendar.add(Calendar.MINUTE, d == 0 ? 30 : (30 - d));
        calendar.set(Calendar.SECOND, 0);

        if (editMode) {
            descriptionInput.setText(task.getName());
            // In edit mode the stored start replaces the rounded default.
            Date time = SmartHomeUtils.parseDate(task.getUnit());
            calendar.setTime(time);
            // Reverses the period mapping used in save(); a count outside the listed values leaves
            // the spinner on its default position.
            if (task.getFormat().equals("HOURLY")) {
                if (task.getCount() == 1)
                    periodSpinner.setSelection(1);
                else if (task.getCount() == 2)
                    periodSpinner.setSelection(2);
                else if (task.getCount() == 3)
                    periodSpinner.setSelection(3);
                else if (task.getCount() == 6)
                    periodSpinner.setSelection(4);
                else if (task.getCount() == 12)
                    periodSpinner.setSelection(5);

            } else if (task.getFormat().equals("DAILY")) {
                if (task.getCount() == 1)
                    periodSpinner.setSelection(6);
            } else if (task.getFormat().equals("MONTHLY")) {
                if (task.getCount() == 1)
                    periodSpinner.setSelection(7);
            }
            // The weekday row is hidden when the task does not repeat.
            periodDaysView.setVisibility(periodSpinner.getSelectedItemPosition() == 0 ? View.GONE : View.VISIBLE);
        }
        // Shows the settled calendar. parseWeekDays, below, both returns the flags and writes the
        // day label into periodDaysView; new tasks start with all seven days.
        updateDateTimeViews();

        // parse days string and show the selected days
        if (editMode)
            dayFlags = ScheduledTaskAdapter.parseWeekDays(context, periodDaysView, task.getIcon());
        else
            dayFlags = ScheduledTaskAdapter.parseWeekDays(context, periodDaysView, "0,1,2,3,4,5,6");

        // Runs last because it reads editMode, knxerTask, task and linkedTask, which are all
        // settled by now.
        loadScenarios();

        periodDaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle(R.string.weekDays)
                        .setMultiChoiceItems(dayNamesShort, dayFlags, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // The dialog has already written the toggle into dayFlags. If no
                                // flag remains true, the tapped item is checked again, so at least
                                // one day always stays chosen.
                                boolean result = false;
                                for (int i = 0; i < dayFlags.length; i++) {
                                    if (result || dayFlags[i])
                                        result = true;
                                }
                                if (!result) {
                                    ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                                    dayFlags[which] = true;
                                }
                            }
                        })
                        .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rebuilds the same comma list as save(), but only to refresh the
                                // label; dayFlags was already changed by the toggles.
                                String days = "";
                                for (int i = 0; i < dayFlags.length; i++) {
                                    if (dayFlags[i]) {
                                        if (days.length() > 0)
                                            days += ",";
                                        days += i;
                                    }
                                }
                                ScheduledTaskAdapter.parseWeekDays(context, periodDaysView, days);
                            }
                        })
                        .setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();

                alert.show();
            }
        });

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The weekday row is shown for any repeating period.
                periodDaysView.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                // set color of the text in the spinner
                TextView txtSel = (TextView) periodSpinner.getChildAt(0);
                if (txtSel != null) {
                    txtSel.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based like Calendar's, so it is passed
                        // straight through; the time of day is kept.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        updateDateTimeViews();
                    }
                };

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dlg = new DatePickerDialog(context, callback, year, month, day);
                // Shows only the spinner-style picker, without the calendar grid.
                dlg.getDatePicker().setCalendarViewShown(false);   // hide the calendar view
                dlg.show();
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // The date is kept; only hour and minute change, and the picker below runs
                        // in 24-hour mode.
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        updateDateTimeViews();
                    }
                };

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                new TimePickerDialog(context, callback, hour, minute, true).show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return builder.create();
    }
}
