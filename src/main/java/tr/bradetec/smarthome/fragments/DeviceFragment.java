/*
 * Shows the devices of one location, or of the given device types, as a grid of device views and
 * keeps them updated from a KNX link. onCreateView inflates the layout and starts LoadTask, which
 * reads devices, gateway links and views from the database on a worker thread, then sizes and adds
 * each view to the GridLayout on the UI thread, collects their read items and calls
 * startReadsAndTicks. That starts a KNX task, whose ConnectionListener updates the status icon,
 * the error text and the view values. It also starts a Timer, whose RefreshTask ticks every view
 * and re-reads feedback after a reconnect. onPause stops the timer and workers and onResume
 * restarts them, while the column menu stores a column count in shared preferences and reloads the
 * fragment.
 */
package tr.bradetec.smarthome.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import knx.model.ComponentConfig;
import knx.model.GatewayInfo;
import tr.bradetec.smarthome.ActivationCodes;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxCommListener;

/**
 * Cihaz kategorileri icin fragment_devices.xml dosyasini yukler.
 * cihazlarin isimlerini, durumlarini barindiran ve colspan ozelligi olan bir tablolama sistemi
 * olan GridLayout i kullanir. Cihazlarin genislikleri task icinde ayarlanir.
 */
public class DeviceFragment extends BaseFragment {
    private static final PrefixedLogger LOG = new PrefixedLogger("DeviceFragment");

    public DeviceFragment() {
        emptyText = "";
    }

    /**
     * Returns a fragment with no arguments, but getLocationId, onCreateView and reloadFragment all
     * read getArguments, so the caller has to pass the bundle from createArguments to setArguments
     * before the fragment is shown.
     */
    public static DeviceFragment newInstance() {
        return new DeviceFragment();
    }
    private final String emptyText;

    private List<ComponentConfig> devices;
    private List<DeviceView> deviceViews;

    /**
     * Stores the values under the keys that the rest of the fragment reads back: locationID,
     * deviceType and screen_id. A non-empty type array takes priority over the location when
     * LoadTask picks devices.
     */
    public static Bundle createArguments(String screen, int locationID, String[] deviceTypes){
        Bundle args = new Bundle();
        args.putInt("locationID", locationID);
        args.putStringArray("deviceType", deviceTypes);
        args.putString("screen_id", screen);
        return args;

    }
    /**
     * Falls back to 0 when the arguments hold no locationID.
     */
    public int getLocationId() {
        return this.getArguments().getInt("locationID", 0);
    }

    /**
     * onCreateView sets the public fields before execute. loadDevices writes the fragment's
     * devices and deviceViews lists on the worker thread, and showDevices reads them afterwards on
     * the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void>{
        public View rootView;
        public DatabaseManager database;
        public int locationId;
       public String[] deviceTypes;

        /**
         * Every gateway link in the database; showDevices matches each device to one of these by
         * id.
         */
        private List<GatewayInfo> knxInfos;



        protected Void loadDevices(Void... params){
            // A null or empty type array falls back to the location, so device types win when both
            // are given.
            if (deviceTypes != null && deviceTypes.length != 0){
                devices = database.getDevicesByTypes(deviceTypes);
            } else {
                devices = database.getDevicesByLocation(locationId);
            }

            // Without activation only the first three devices are kept, removed one at a time from
            // the end; for example, five loaded devices lose the last two.
            if (!ActivationCodes.isActivated(getActivity())) {
                while (devices.size() > 3) {
                    devices.remove(devices.size() - 1);
                }
            }

            knxInfos = database.getAllKnxLinks();
            deviceViews = new ArrayList<>();
            DeviceView deviceView;

            // A null from DeviceItemFactory is still stored, so deviceViews stays index-aligned
            // with devices until showDevices prunes it.
            for (int i = 0; i < devices.size(); i++) {
                ComponentConfig device = devices.get(i);
                deviceView =  DeviceItemFactory.createItem(getActivity(), device);

                deviceViews.add(deviceView);
            }
            return null;
        }


        protected void showDevices(Void value){
            // The scroll view fades in from transparent over one second while the loader fades
            // out. The loader is set GONE only when its fade ends, so it stops taking layout space
            // after the animation.
            ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollDevices);
            if (scrollView != null){
                scrollView.setAlpha(0.0f);
                scrollView.setVisibility(View.VISIBLE);
                scrollView.animate().alpha(1.0f).setDuration(1000).setListener(null);
            }

            final ProgressBar loader = (ProgressBar)rootView.findViewById(R.id.pbMainLoader);
            loader.animate().alpha(0.0f)
                    .setDuration(1000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loader.setVisibility(View.GONE);
                        }
                    });

            final GridLayout layoutDevices = (GridLayout)rootView.findViewById(R.id.layoutDevices);

            SharedPreferences prefs = getActivity().getSharedPreferences("tr.bradetec.smarthome.general" , Context.MODE_PRIVATE);
            // The column count comes from the same preferences file that onContextItemSelected
            // writes to, with one column as the default.
            int numOfCols = prefs.getInt("", 1);

            // column width from the fragment width
            int width = fragmentWidth / numOfCols;

            // With a measured width of 720 and three columns, each cell is 240 wide; with 700 the
            // integer division gives 233 and drops the remainder.
            layoutDevices.setColumnCount(numOfCols);

            LOG.debug("fragmentWidth:" + fragmentWidth + ", colWidth:" + width);

            // With no devices, a warning text is the grid's only child and no KNX task or timer
            // starts, so refreshTimer stays null and onResume starts nothing.
            if (devices.size() == 0){
                TextView txt = new TextView(getActivity());
                txt.setText(R.string.msgNoDeviceOnThisCategory);
                txt.setPadding(5, 15, 5, 5);
                txt.setTextColor(getResources().getColor(R.color.warning));
                layoutDevices.addView(txt);
            } else {
                // The status icon and error text are looked up only when there are devices, and
                // the ConnectionListener callbacks write to them.
                connStatusImage = (ImageView)rootView.findViewById(R.id.imgConnStatus);
                errorView = (TextView)rootView.findViewById(R.id.tvError);
                errorView.setPaintFlags(errorView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Tapping the underlined error text opens a dialog with errorMessage, the text
                // built by the latest onError call.
                errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.exception);
                        builder.setMessage(errorMessage).setCancelable(true).setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                // Gathers the read items of every added view; startReadsAndTicks and RefreshTask
                // hand this same list to each new KNX task.
                knxItems = new ArrayList<>();
                for (int i = 0; i < devices.size(); i++) {
                    ComponentConfig device = devices.get(i);

                    // Takes the first GatewayInfo whose id equals the device's knxLinkId, or null
                    // when none match.
                    GatewayInfo knxInfo = null;
                    for (GatewayInfo info : knxInfos) {
                        if (info.getId() == device.getKnxLinkId()) {
                            knxInfo = info;
                            break;
                        }
                    }

                    final DeviceView deviceView = deviceViews.get(i);

                    if (deviceView != null) {
                        // The tag is the view's index once nulls are pruned: the views added so far.
                        bindDevice(deviceView, knxInfo, layoutDevices.getChildCount());
                        deviceView.refresh();
                        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                        layoutParams.width = width;

                        // A single column lets each view take its natural height. With more
                        // columns the view computes its own height for the cell width, for example
                        // for 240.
                        if (numOfCols == 1) {
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            layoutParams.height = deviceView.getHeightForWidth(width);
                        }
                        layoutParams.setMargins(5, 0, 0, 5);

                        // A dimmable view spans all numOfCols columns and takes the full width
                        // less the 5 left margin; with a width of 720 that is 715.
                        if (deviceView.isDimmable()){
                            layoutParams.width =  fragmentWidth - 5;
                            layoutParams.setGravity(Gravity.FILL);
                            layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, numOfCols);
                        }
                        deviceView.setLayoutParams(layoutParams);
                        deviceView.setBackgroundColor(getResources().getColor(R.color.menuBg));

                        deviceView.setSingleLineName();
                        layoutDevices.addView(deviceView);

                        // A null list is skipped, so views without read items add nothing to
                        // knxItems.
                        List<ReadItem> items = deviceView.getKnxReadItems();
                        if (items != null) {
                            knxItems.addAll(items);
                        }
                    }
                }

                // Pruning runs last, while the loop above still indexes devices and views alike.
                if (deviceViews.size() > 0) {
                    for (int i = deviceViews.size() - 1; i >= 0; i--) {
                        if (deviceViews.get(i) == null) {
                            deviceViews.remove(i);
                        }
                    }
                }

                // Runs only after every view is in the grid and deviceViews is pruned, because the
                // KNX task and RefreshTask iterate those lists.
                startReadsAndTicks();
            }
        }

        /**
         * loadDevices does the database work off the UI thread, and showDevices then touches views
         * in onPostExecute, which runs on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return loadDevices(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showDevices(aVoid);
        }
    }

    /**
     * Gives the view its gateway link and tags its name label with its grid index, which
     * onCreateContextMenu reads back to find the view in deviceViews. A view without a name label
     * gets no device context menu.
     */
    private void bindDevice(DeviceView view, GatewayInfo knxInfo, int index){
        view.setKnxLinkInfo(knxInfo);

        TextView txtDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);

        if (txtDeviceName != null) {
            txtDeviceName.setTag(index);
            registerForContextMenu(txtDeviceName);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LOG.debug("onActivityCreated");
        if (getView() == null) {
            LOG.debug("getView is null on onActivityCreated");
        } else {
            final View contentHeader = getView().findViewById(R.id.content_header);
            if (contentHeader == null) {
                LOG.debug("contentHeader is null on onActivityCreated");
            } else {
                // Records the content header's width on its first global layout and then removes
                // the listener, so later layouts do not change fragmentWidth. The removal method
                // was renamed at Jelly Bean, hence the version check.
                contentHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        fragmentWidth = contentHeader.getWidth();
                        LOG.debug("layoutDevices.onGlobalLayout, widht:" + fragmentWidth);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            contentHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            contentHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 is what EditDeviceDialog sends after a rename. The view is matched by
        // getId against the deviceID extra, and only its name label is updated.
        if (resultCode == 1) {
            // response to the edit device dialog
            if (data == null) {
            } else {
                // A missing deviceID extra reads as 0; the loop stops at the first view whose
                // device id matches.
                int deviceId = data.getIntExtra("deviceID", 0);
                DeviceView deviceView;
                for (int i = 0; i < deviceViews.size(); i++) {
                    deviceView = deviceViews.get(i);
                    if (deviceView.getDeviceInfo().getId() == deviceId) {
                        TextView txtDeviceName = (TextView) deviceView.findViewById(R.id.tvDeviceName);
                        txtDeviceName.setText(data.getStringExtra("deviceDesc"));
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Set when a device label's context menu opens and read by onContextItemSelected, because the
     * chosen MenuItem does not carry the view.
     */
    DeviceView selectedView = null;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        LOG.debug("onCreateContextMenu triggered");
        super.onCreateContextMenu(menu, v, menuInfo);

        // The column button adds four items in columnsMenuGroupId whose ids are the column counts
        // 1 to 4. Any other registered view is a device name label whose Integer tag indexes
        // deviceViews.
        if (v.getId() == R.id.imgMultiCol) {
            menu.setHeaderTitle(R.string.organizeColumns);
            menu.add(columnsMenuGroupId, columnsOptionOneId, 0, R.string.numOfCols1);
            menu.add(columnsMenuGroupId, columnsOptionTwoId, 0, R.string.numOfCols2);
            menu.add(columnsMenuGroupId, columnsOptionThreeId, 0, R.string.numOfCols3);
            menu.add(columnsMenuGroupId, columnsOptionFourId, 0, R.string.numOfCols4);
        } else {
            int deviceIdx = (Integer) v.getTag();
            selectedView = deviceViews.get(deviceIdx);
            menu.setHeaderTitle(R.string.editSelected);
            // Device items use Menu.NONE as their group, which keeps them apart from the column
            // items even though their ids 1 to 3 overlap the column ids.
            menu.add(Menu.NONE, editItemId, 0, R.string.editName);
            // The scenario and alarm items appear only when the selected view reports a scenario
            // value or a valid control.
            if (selectedView.hasScenarioValue()) {
                menu.add(Menu.NONE, addToScenarioItemId, 0, R.string.addToScenario);
            }

            if (selectedView.hasValidControl()) {
                menu.add(Menu.NONE, addToAlarmItemId, 0, R.string.addToAlarm);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() ==  columnsMenuGroupId) {
            // The item id is the column count itself, so the second option stores 2. commit writes
            // it synchronously, and reloadFragment then rebuilds the grid with the new count.
            int colNum = item.getItemId();
            LOG.debug(colNum + " secildi.");
            SharedPreferences prefs = this.getActivity().getSharedPreferences("tr.bradetec.smarthome.general", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("", colNum);
            editor.commit();
            reloadFragment();
        } else {

            // item is a member of another group
            DeviceView deviceView = selectedView;
            // deviceView is the view from the latest onCreateContextMenu call.
            if (item.getItemId() == editItemId) {

                EditDeviceDialog dlg = EditDeviceDialog.newInstance(deviceView.getDeviceInfo().getId());
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Setting the target lets EditDeviceDialog call back into onActivityResult after a
                // save.
                dlg.setTargetFragment(this, 0);
                dlg.show(fragmentTransaction, null);

            } else if (item.getItemId() == addToScenarioItemId) {
                // Both the scenario dialog and the alarm dialog receive the device id and the
                // view's current scenario value.
                ScenarioDeviceDialog dlg = ScenarioDeviceDialog.newInstance(deviceView.getDeviceInfo().getId(), deviceView.getValueForScenario());
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                dlg.show(fragmentTransaction, null);
            } else if (item.getItemId() == addToAlarmItemId) {
                AlarmSaveDialog dlg = AlarmSaveDialog.newInstanceForDevice(deviceView.getDeviceInfo().getId(), deviceView.getValueForScenario());
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                dlg.show(fragmentTransaction, null);
            }


        }

        return super.onContextItemSelected(item);
    }

    /**
     * Finds this fragment by its screen_id tag and detaches and reattaches it in one transaction.
     * That recreates its view, so onCreateView and LoadTask run again.
     */
    private void reloadFragment(){
        Fragment currentFragment = getFragmentManager().findFragmentByTag(getArguments().getString("screen_id"));
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        fragTransaction.detach(currentFragment);
        fragTransaction.attach(currentFragment);
        fragTransaction.commit();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("onCreateView");
        // Without a container there is nothing to attach to, so no view is built and no load
        // starts.
        if (container == null) {
            return null;
        }

        DatabaseManager databaseManager = new DatabaseManager(getActivity());
        // A saved state supplies the location id in place of the arguments.
        int locationID = savedInstanceState == null ? getLocationId() : savedInstanceState.getInt("locationID");

        String[] deviceTypes = this.getArguments().getStringArray("deviceType");
        LoadTask loadTask = new LoadTask();
        // The new view's showDevices starts its own ticks and workers, so onResume leaves them.
        refreshTimer = null;
        loadTask.database = databaseManager;
        loadTask.rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        loadTask.deviceTypes = deviceTypes;
        loadTask.locationId = locationID;

        setPageTitle(loadTask.rootView);
        TextView txtPageTitle = (TextView) loadTask.rootView.findViewById(R.id.tvPageTitle);
        if (txtPageTitle != null){
            // Returning false leaves the long click unconsumed.
            txtPageTitle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

        ImageView imgMultiCols = (ImageView)loadTask.rootView.findViewById(R.id.imgMultiCol);

        // The column button is registered for a context menu and also opens that menu on a plain
        // click.
        registerForContextMenu(imgMultiCols);
        imgMultiCols.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });

        // The root view is returned at once, while loadDevices runs in the background and
        // showDevices fades the list in later.
        loadTask.execute();


        return loadTask.rootView;
    }


    @Override
    public void onDestroy() {
        LOG.debug("onDestroy()");
        super.onDestroy();
    }

    /**
     * This stops the refresh ticks and the KNX workers while the fragment is not in the
     * foreground; onResume starts them again.
     */
    @Override
    public void onPause() {
        LOG.debug("onPause()");

        if (refreshTimer != null){
            refreshTimer.cancel();
        }
        // connectionTask is the latest task, either from startReadsAndTicks or a re-read started
        // by RefreshTask.
        if (connectionTask != null){
            connectionTask.cancelWorkers();
        }
        super.onPause();
    }

    /**
     * Once the devices are shown, a resume starts what onPause stopped: a task that reads the
     * feedback items and takes the link's values again, and new refresh ticks.
     */
    @Override
    public void onResume() {
        super.onResume();
        // refreshTimer is non-null only after showDevices has started ticks for the current view,
        // so a resume before loading finishes, or with no devices, starts nothing. The old timer
        // is cancelled before a new one replaces it.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            startReadsAndTicks();
        }
    }

    /**
     * The task gets ConnectionListener, so status, errors and values reach this fragment. The
     * timer's first tick comes after 500 ms and then one every 100 ms.
     */
    private void startReadsAndTicks() {
        connectionTask = new InitReadWriteKnxTask(getActivity(), null);
        connectionTask.setReadItems(knxItems);
        connectionTask.setConnectionInfo(new ConnectionListener());
        connectionTask.execute();

        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new RefreshTask(), 500, timerTickMs);
    }

    @Override
    public void onStop() {
        LOG.debug("onStop()");
        super.onStop();
    }

    /**
     * Runs on the Timer's own thread, and each tick advances every view by timerTickMs.
     */
    class RefreshTask extends TimerTask{
        @Override
        public void run() {
            for (DeviceView deviceView : deviceViews) {
                deviceView.onTimerTick(timerTickMs);
            }

            // After a reconnect, 100 connected ticks (100 × 100 = 10000 ms) start one task that
            // only reads knxItems, with no listener. Clearing reconnected makes this happen once
            // per reconnect. A tick while disconnected, or with no pending reconnect, resets the
            // count.
            if (connected && reconnected) {
                elapsedMs += timerTickMs;
                if (elapsedMs >= feedbackPeriodMs) {
                    elapsedMs = 0;
                    reconnected = false;
                    LOG.debug("timer ok. knx feedbacks will be read again.");
                    connectionTask = new InitReadWriteKnxTask(getActivity(), null);
                    connectionTask.setReadItems(knxItems);
                    connectionTask.setConnectionInfo((KnxCommListener) null);
                    connectionTask.execute();
                }
            } else {
                elapsedMs = 0;
            }
        }
    }



    /**
     * Connected time that has to pass after a reconnect before feedback is read again.
     */
    private final int feedbackPeriodMs = 10000;

    /**
     * Period of RefreshTask and the step that each view's onTimerTick receives.
     */
    private final int timerTickMs = 100;
    private Timer refreshTimer = null;

    List<ReadItem> knxItems;
    private InitReadWriteKnxTask connectionTask = null; //readerTask

    /**
     * Column and device items share ids 1 to 3 and are told apart by group, because only column
     * items are in group 1.
     */
    private final int columnsMenuGroupId = 1;
    private final int columnsOptionTwoId = 2;
    private final int columnsOptionThreeId = 3;
    private final int editItemId = 1;
    private final int columnsOptionOneId = 1;
    private final int addToScenarioItemId = 2;
private final int addToAlarmItemId = 3;
    private final int columnsOptionFourId = 4;


    /**
     * Set when a close follows a connection and cleared by RefreshTask once the re-read starts.
     */
    private boolean reconnected = false;
    private boolean connected = false;
    private int elapsedMs = 0;
    /**
     * Stays 0 until the header's first global layout in onActivityCreated.
     */
    private int fragmentWidth = 0;

    private ImageView connStatusImage = null;

    private TextView errorView = null;
    /**
     * Built by onError and shown when the error text is tapped.
     */
    private String errorMessage = "";


    /*
    polling sonucunu bindinglerle bastik
     */
    public class ConnectionListener extends KnxCommListener {
        public ConnectionListener() {
            super(true);
            LOG.debug("constructor");
        }


        @Override
        public void onConnectionStatus(String host, int status) {
            LOG.debug("onConnectionStatus: " + status);

            super.onConnectionStatus(host, status);

            // getActivity is null once the fragment is detached, so late callbacks only log.
            final Context context = getActivity();
            if (context != null) {
                // Callbacks are ignored once the current connectionTask is cancelled, which is
                // what onPause does.
                if (connectionTask.isCancelled()) {
                    LOG.debug("onConnectionStatus context null or task is canceled.");
                    return;
                }
                /*
                 * CONNECTED 1
                 * CONNECTING 2
                 * CONNECTION_CLOSED 3
                 */
                try {
                    if (status == 2) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                connStatusImage.setImageResource(R.drawable.bullet_ball_glass_grey_16);
                                connStatusImage.invalidate();
                            }
                        });
                    } else if (status == 1) {
                        // A connect resets the re-read count; if it follows a close, RefreshTask
                        // now counts toward the re-read.
                        elapsedMs = 0;
                        connected = true;
                        if (reconnected) {
                            LOG.debug("reconnected. knx feedbacks will be read after " + feedbackPeriodMs + " ms.");
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                connStatusImage.setImageResource(R.drawable.bullet_ball_glass_green_16);
                                connStatusImage.invalidate();
                            }
                        });

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                errorView.setVisibility(View.GONE);
                                errorView.invalidate();
                            }
                        });

                    } else if (status == 3) {
                        // Only a close after a connection counts as a reconnect, so a close while
                        // still connecting leaves reconnected as it was.
                        if (connected) {
                            reconnected = true;
                        }
                        connected = false;


                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                connStatusImage.setImageResource(R.drawable.bullet_ball_glass_red_16);
                                connStatusImage.invalidate();
                            }
                        });
                    } else {
                        LOG.error("unknown conn status");
                    }
                } catch (Exception ex) {
                    LOG.logException("Exception in knxer connection status change! " + ex.getMessage(), ex);
                }

            } else {
                LOG.debug("onConnectionStatus context null or task is canceled.");
            }
        }


        @Override
        public void onError(String host, int code, String message) {
            LOG.debug("onError: " + message);
            super.onError(host, code, message);
            final Context context = getActivity();
            if (context != null) {
                if (connectionTask.isCancelled()) {
                    LOG.debug("onError context null or task is canceled.");
                    return;
                }

                // For example, code 2 from host h gives the cannot-connect text, then a line with
                // the error code label and 2, then h.
                if (code == 1) {
                    errorMessage = context.getString(R.string.msgErrorPasswordAuth);
                } else if (code == 3){
                    errorMessage = context.getString(R.string.msgDatabaseMismatch);
                } else if (code == 2){
                    errorMessage = context.getString(R.string.msgCannotConnectMiniserver);
                }
                else {
                    errorMessage = context.getString(R.string.msgUnknownError);
                }

                errorMessage = errorMessage + "\n" + context.getString(R.string.errorCode) + ":" + code + "\n" + host;

                // Only visibility changes here; the message is read later, when the user taps the
                // text.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.invalidate();
                    }
                });
            } else {
                LOG.debug("onError context null or task is canceled.");
            }
        }


        /**
         * Every view receives every value and decides for itself whether the address is its own.
         * The third argument is true when the value comes as decoded text rather than hex. An
         * exception in one view is only logged, and the remaining views still get the value.
         */
        @Override
        public void onValue(String groupAddress, String value, boolean decoded) {
            for (int i = 0; i < deviceViews.size(); i++){
                try {
                    // updateValue gets the flag inverted, so it receives true when the value is
                    // hex.
                    deviceViews.get(i).updateValue(value, groupAddress, !decoded);
                } catch (Exception ex) {
                    LOG.logExceptionDetails("error on onfeedback", ex, true);
                }
            }
        }
    }


}
