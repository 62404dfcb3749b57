/*
 * Lists scheduled tasks from two sources: rows kept in the local database, and ScheduledTask
 * entries held for each KNX gateway link. When the view is built, one TSKGET request goes to every
 * gateway, and each gateway's progress entry in items is updated by KnxCallback until
 * refreshKnxerStatus can settle the header. Edits go through a TaskEditDialog that targets this
 * fragment; when it returns, onActivityResult reloads the list and, if it names a gateway, pushes
 * that gateway's full list back with TSKSAVE. The static scheduleAlarm and cancelAlarm methods
 * manage AlarmManager broadcasts to AlarmReceiver, keyed by task id. onCreateView must run before
 * any other instance method, because it sets the views, the database and the gateway list they all
 * use.
 */
package tr.bradetec.smarthome.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import knx.model.GatewayInfo;
import knx.model.ObjectDetails;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScheduledTask;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.adapter.ScheduledTaskAdapter;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxCommListener;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.knx.KnxMessage;
import tr.bradetec.smarthome.receiver.AlarmReceiver;

public class ScheduledTaskFragment extends BaseFragment {
    /**
     * Gateways from database.getKnxLinks(true). Its size decides whether the add button opens the
     * local dialog directly or shows a popup, and onActivityResult looks gateways up in it by id.
     */
    private List<GatewayInfo> knxLinks;
    private ScheduledTaskAdapter adapter;
    /**
     * Local database rows. Gateway task lists are handed to ScheduledTask.setTasks instead of
     * being stored here, and the adapter is refreshed from this list afterwards.
     */
    private List<ObjectDetails> tasks;
    private Button addButton;
    private DatabaseManager database;
    private LinearLayout header;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * One progress entry per gateway, matched to callback keys by label. Its finished and
     * succeeded flags are what refreshKnxerStatus reads.
     */
    private List<CallItemHolder> items = new ArrayList<CallItemHolder>();
    /**
     * Becomes true on the first TSKGET reply from any gateway and is not reset in this class. It
     * enables the popup entry for adding a task on a gateway.
     */
    private boolean knxDownloaded = false;
    private final static PrefixedLogger log = new PrefixedLogger(
            "ScheduledTaskFragment");

    /**
     * Attaches an empty argument Bundle, so getArguments() returns non-null for fragments built
     * here.
     */
    public static ScheduledTaskFragment newInstance() {
        ScheduledTaskFragment frag = new ScheduledTaskFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Only RESULT_FIRST_USER is handled. The linkID extra defaults to 0, so a missing or zero id
     * means a local-only change and the method just reloads. For example, linkID 3 with a gateway
     * of id 3 in knxLinks reloads and then resends that gateway's task list. An id matching no
     * gateway only reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_FIRST_USER) {
            log.debug("onActivityResult");
            reloadTasks();
            if (intent != null) {
                int linkId = intent.getIntExtra("linkID", 0);
                if (linkId > 0) {
                    for (GatewayInfo link : knxLinks) {
                        if (link.getId() == linkId) {
                            saveTask(link);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the header with the saving text and sends a single TSKSAVE to one gateway. Its param1
     * carries every task currently held for that link, not just the changed one, and KnxCallback
     * reports the outcome.
     */
    private void saveTask(GatewayInfo link) {
        header.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.savingToKnxer);
        String key = KnxCommManager.buildKey(link);
        // Other gateways' entries stay finished from the download, so resetting this gateway's
        // entries makes refreshKnxerStatus wait for this reply before it hides the header or shows
        // an error.
        for (CallItemHolder item : items) {
            if (item.label.equals(key)) {
                item.finished = false;
                item.succeeded = false;
            }
        }

        KnxMessage message = new KnxMessage();
        message.command = "TSKSAVE";
        message.param1 = ScheduledTask.serializeTasks(link);

        List<KnxMessage> commands = new ArrayList<KnxMessage>();
        commands.add(message);
        List<GatewayInfo> links = new ArrayList<GatewayInfo>();
        links.add(link);

        InitReadWriteKnxTask task = new InitReadWriteKnxTask(getActivity(), links);
        task.setCommands(commands);
        task.setConnectionInfo(new KnxCallback());
        task.setDelay(1000);
        task.execute();
    }

    /**
     * Menu ids 0 (edit) and 1 (delete) match those added in onCreateContextMenu. A gateway task is
     * identified by its link id plus its taskId string, which must parse as an int. A local task
     * is identified by the adapter row id.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                .getMenuInfo();
        switch (menuItem.getItemId()) {
            case 0: {
                ObjectDetails details = (ObjectDetails) adapter.getItem(info.position);
                TaskEditDialog dialog = null;

                if (details instanceof ScheduledTask) {
                    ScheduledTask task = (ScheduledTask) details;
                    dialog = TaskEditDialog.newKnxerInstance(
                            task.link.getId(),
                            Integer.parseInt(task.taskId));
                } else {
                    dialog = TaskEditDialog.newInstance((int) info.id);
                }
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                // Setting the target fragment is how the dialog's result reaches onActivityResult
                // here.
                dialog.setTargetFragment(this, 0);
                dialog.show(transaction, null);
                break;
            }

            case 1: {
                // Both buttons share this listener, but only the positive button acts. The row is
                // read from the adapter again when the button is clicked.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ObjectDetails objectDetails = (ObjectDetails) adapter.getItem(info.position);
                                // A gateway task is removed from the link's in-memory list, and
                                // then the whole remaining list is sent to the gateway. A local
                                // task has its alarm cancelled before its row is deleted, and the
                                // same id serves as the PendingIntent request code.
                                if (objectDetails instanceof ScheduledTask) {
                                    ScheduledTask task = (ScheduledTask) objectDetails;
                                    ScheduledTask.removeTask(task.link, task.taskId);
                                    saveTask(task.link);
                                    adapter.updateItems(getActivity(), tasks);
                                } else {
                                    int taskId = (int) info.id;
                                    cancelAlarm(getActivity(), taskId);
                                    DatabaseManager db = new DatabaseManager(
                                            getActivity());
                                    db.deleteScheduledTask(taskId);
                                    reloadTasks();
                                }
                                break;
                        }
                    }

                };
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setMessage(R.string.msgSureToDelete)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener)
                        .show();
                break;
            }
        }
        // Returns the superclass result whichever item was handled.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Re-reads every local row and rebuilds the adapter. Gateway tasks held by ScheduledTask are
     * not fetched again.
     */
    private void reloadTasks() {
        tasks = database.getAllScheduledTasks();
        adapter.updateItems(getActivity(), tasks);
        log.debug("fragment refresh, notify adapter.");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        log.debug("onCreateContextMenu");
        // The menu is only built for the task list. The item ids 0 and 1 are what
        // onContextItemSelected switches on.
        if (v.getId() == R.id.lvAlarms) {
            menu.setHeaderTitle("");
            menu.add(0, 0, 0, R.string.actUpdate);
            menu.add(0, 1, 0, R.string.actDelete);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scheduled_task, container, false);

        addButton = (Button) view.findViewById(R.id.ibtnNewAlarm);
        ListView listView = (ListView) view.findViewById(R.id.lvAlarms);
        header = (LinearLayout) view.findViewById(R.id.layHeader);
        progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        statusText = (TextView) view.findViewById(R.id.tvLoadStatus);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no gateways, the local dialog opens straight away; id 0 asks for a new
                // task. Otherwise a popup offers gateway or local creation.
                if (knxLinks.size() == 0) {
                    TaskEditDialog dialog = TaskEditDialog.newInstance(0);
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    dialog.setTargetFragment(ScheduledTaskFragment.this, 0);
                    dialog.show(transaction, null);
                } else {
                    PopupMenu popup;
                    // Only API 19 and later offer the PopupMenu constructor that takes a gravity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        popup = new PopupMenu(getActivity(), addButton,
                                Gravity.CENTER_HORIZONTAL);
                    else
                        popup = new PopupMenu(getActivity(), addButton);

                    // Stays disabled until a TSKGET reply has arrived, so a new gateway task is
                    // never edited before that gateway's list has been loaded.
                    popup.getMenu().add(1, 1, 0, R.string.addTaskOnKnxer).setEnabled(
                            knxDownloaded);
                    popup.getMenu().add(1, 2, 0, R.string.addTaskLocal);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            TaskEditDialog dialog = null;

                            // Ids 1 and 2 are the two entries added to group 1 above; both dialogs
                            // start from id 0, meaning a new task.
                            if (item.getItemId() == 1) {
                                dialog = TaskEditDialog.newKnxerInstance(0, 0);
                            } else if (item.getItemId() == 2) {
                                dialog = TaskEditDialog.newInstance(0);
                            }

                            FragmentTransaction transaction = getFragmentManager()
                                    .beginTransaction();
                            dialog.setTargetFragment(ScheduledTaskFragment.this, 0);
                            dialog.show(transaction, null);

                            return false;
                        }
                    });
                    popup.show();
                }
            }
        });

        setPageTitle(view);

        // The database and adapter are created here, so reloadTasks and the callbacks rely on this
        // having run first.
        database = new DatabaseManager(getActivity());
        tasks = database.getAllScheduledTasks();
        adapter = new ScheduledTaskAdapter(getActivity(), tasks);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        //populate knx links
        knxLinks = database.getKnxLinks(true);
        // Clearing stops a recreated view from adding duplicate entries. Entries are added from
        // the last gateway to the first.
        items.clear();
        if (knxLinks.isEmpty() == false) {
            for (int i = knxLinks.size() - 1; i >= 0; i--) {
                CallItemHolder item = new CallItemHolder(knxLinks.get(i));
                items.add(item);
            }
        }

        // With no gateways, no request is made and the header keeps its layout visibility.
        if (knxLinks.size() > 0)
            downloadTasks();

        return view;
    }

    /**
     * Sends one TSKGET command to all gateways in a single task. Each gateway answers separately
     * through KnxCallback, keyed by connection.
     */
    private void downloadTasks() {
        header.setVisibility(View.VISIBLE);

        KnxMessage message = new KnxMessage();
        message.command = "TSKGET";
        List<KnxMessage> commands = new ArrayList<KnxMessage>();
        commands.add(message);

        InitReadWriteKnxTask initKnx = new InitReadWriteKnxTask(getActivity(), knxLinks);
        initKnx.setCommands(commands);
        initKnx.setConnectionInfo(new KnxCallback());
        initKnx.setDelay(1000);
        initKnx.execute();
    }

    public class KnxCallback extends KnxCommListener {

        @Override
        public void onConnectionStatus(String key, int status) {
            log.debug(key + " conn status -> " + status);
        }

        /**
         * Marks only the first unfinished entry for the key as failed. A later error for an entry
         * already finished is ignored.
         */
        @Override
        public void onError(String key, int error, String msg) {
            log.debug(key + " conn error -> " + error + ", " + msg);

            for (CallItemHolder item : items) {
                if (item.label.equals(key) && item.finished == false) {
                    item.finished = true;
                    item.succeeded = false;
                    refreshKnxerStatus();
                    break;
                }
            }
        }

        @Override
        public void onMessage(String key, GatewayInfo link, KnxMessage message) {
            log.debug(key + " [" + link.getId() + "] knx obj -> "
                    + message.toString());
            if (message.command.equals("TSKGET")) {
                knxDownloaded = true;
                ScheduledTask.setTasks(link, message.param1);
                adapter.updateItems(getActivity(), tasks);

                for (CallItemHolder item : items) {
                    if (item.label.equals(key)) {
                        item.finished = true;
                        item.succeeded = true;
                        refreshKnxerStatus();
                        break;
                    }
                }

            } else if (message.command.equals("TSKSAVE")) {
                if (message.param2.length() > 0)
                    ScheduledTask.setTasks(link, message.param1);

                for (CallItemHolder item : items) {
                    if (item.label.equals(key)) {
                        item.finished = true;
                        item.succeeded = true;
                        refreshKnxerStatus();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Called after every entry change. Results reach the views through the SmartHomeUtils post
     * helpers rather than direct setters.
     */
    private void refreshKnxerStatus() {
        log.debug("updating KNXer statuses");
        // An entry counts as failed when finished but not succeeded.
        // Nothing changes until every entry is finished. With three gateways, one failed and two
        // answered, the partial-error text is shown. With all three failed, the full-error text is
        // shown. With none failed, the header is hidden.
        boolean allFinished = true, allError = true, anyError = false;
        for (CallItemHolder item : items) {
            allFinished = (allFinished && item.finished);
            if (item.finished) {
                anyError = (anyError || !item.succeeded);
                allError = (allError && !item.succeeded);
            }
        }

        if (allFinished) {
            SmartHomeUtils.postVisibility(progressBar, View.INVISIBLE);

            if (allError) {
                SmartHomeUtils.postTextAndColor(statusText,
                        getResources()
                                .getString(
                                        R.string.errorCouldNotGetTasksFromKnxer),
                        statusText.getCurrentTextColor());
            } else if (anyError) {
                SmartHomeUtils.postTextAndColor(statusText,
                        getResources().getString(
                                R.string.errorCouldNotDownloadTaskFromSomeKnxers),
                        statusText.getCurrentTextColor());
            } else {
                SmartHomeUtils.postVisibility(header, View.GONE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void scheduleAlarm(Context context, ObjectDetails alarm,
                                     Calendar cal) {
        // Cancelling first means that scheduling an id that already has an alarm replaces it
        // instead of leaving two.
        cancelAlarm(context, alarm.getId());
        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("taskID", alarm.getId());
        // The task id is used both as the request code and as the taskID extra. cancelAlarm must
        // build an identical Intent and request code to find this PendingIntent again.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                alarm.getId(), intent, 0);

        // The interval is count times the unit length. For example, HOURLY with count 2 gives 2 ×
        // 3,600,000 = 7,200,000 ms. An unknown format leaves it at 0, like NO_REPEAT, and the
        // interval is only used by the pre-19 branch.
        long delta = 0;
        if (alarm.getFormat().equals("NO_REPEAT"))
            delta = 0; // just run once!
        else if (alarm.getFormat().equals("HOURLY"))
            delta = alarm.getCount() * 60L * 60 * 1000; // hourly
        else if (alarm.getFormat().equals("DAILY"))
            delta = alarm.getCount() * 24L * 60 * 60 * 1000; // daily
        else if (alarm.getFormat().equals("MONTHLY"))
            delta = alarm.getCount() * 30L * 24 * 60 * 60 * 1000; // monthly
        // but it is
        // 30 days

        // API 19+ gets a one-shot exact alarm, older versions a repeating one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            log.debug(">=19 set");
            alarmMgr.setExact(
                    AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
        } else {
            log.debug("<19 set");
            alarmMgr.setRepeating(
                    AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), delta,
                    alarmIntent);
        }

        // Used only to format the log line.
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        log.debug("Alarm setted at " + date.format(cal.getTime())
                + " interval=" + delta + " taskID=" + alarm.getId());
    }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so
     * there is nothing to cancel. Extras play no part in Intent matching, so the request code and
     * the receiver class are what identify the alarm.
     */
    public static void cancelAlarm(Context context, int taskID) {
        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("taskID", taskID);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, taskID,
                intent, PendingIntent.FLAG_NO_CREATE);
        if (alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
            // Cancelling the PendingIntent itself, not just the alarm, makes later FLAG_NO_CREATE
            // lookups for this id return null.
            alarmIntent.cancel();
            log.debug("Alarm canceled. taskID=" + taskID);
        }
    }

    /**
     * Builds the arguments that identify this screen by its screen_id value.
     */
    public static Bundle createScreenArguments() {
        Bundle args = new Bundle();
        args.putString("screen_id", "MENU_SCHEDULED_TASKS");
        return args;
    }


}
