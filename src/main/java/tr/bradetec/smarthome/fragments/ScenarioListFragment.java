/*
 * Lists every scenario as a button; a tap runs the scenario, and a long press offers editing its
 * devices, renaming it or deleting it. Running a scenario goes from triggerScenario to
 * buildActions, which turns the scenario itself and each of its stored device records into
 * ObjectBinding writes tied to their gateway link, then hands them to InitReadWriteKnxTask. The
 * context menu depends on selectedId, which onCreateContextMenu sets from the pressed button's tag
 * before onContextItemSelected runs. After a rename or delete, the screen is rebuilt by detaching
 * and reattaching the fragment found under the tag MENU_SCENARIOS.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import knx.model.ComponentConfig;
import knx.model.DatapointType;
import knx.model.DeviceSlot;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import knx.model.SceneItem;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScreenManager;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.database.DatabaseManager;

/**
 * Senaryo liste ekranı
 *
 */
public class ScenarioListFragment extends BaseFragment {

    private static final PrefixedLogger log = new PrefixedLogger("");

	/**
	 * Menu item ids, added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	final int ITEM_EDIT_NAME = 1;
	final int ITEM_DELETE = 2;
	final int ITEM_EDIT_DEVICES = 3;

	private Activity activity;
	/**
	 * Id of the long-pressed scenario, shared by the context menu callbacks and the delete
	 * confirmation listener.
	 */
	private int selectedId = 0;

    /**
     * Always returns true. No task is started when buildActions returns an empty list, for example
     * for a null scenario or when no device record resolves.
     */
    public static boolean triggerScenario(Context context, int scenarioId) {
        log.debug("triggering scenarioID" + scenarioId + "...");

        DatabaseManager dbManager = new DatabaseManager(context);
        SceneItem scenario = dbManager.getScenario(scenarioId);

        List<ObjectBinding> actions = buildActions(context, scenario);

        if (actions.size() > 0) {
            InitReadWriteKnxTask task = new InitReadWriteKnxTask(context, null);
            // The write items must be set before execute() starts the task.
            task.setWriteItems(actions);
            task.execute();
        }
        return true;
    }

    /**
     * Returns the panel-defined scenario write first, if any, followed by one write per device
     * record in database order. Records are skipped when their device or gateway link is missing
     * or the device name is not recognised.
     */
    public static List<ObjectBinding> buildActions(Context context, SceneItem scenario) {
        List<GatewayInfo> ownerList = new ArrayList<>();
        List<ObjectBinding> writeActions = new ArrayList<>();

        DatabaseManager dbManager = new DatabaseManager(context);

        if (scenario == null) {
            log.warn("scenario is null");
        } else {
            // scenario was defined on knx panel.. link it ..
            if (scenario.isValid()) {
                GatewayInfo link = dbManager.getKnxLink(scenario.getType());
                // The written value is the scenario order as a decimal string, so order 3 is sent
                // as "3" to the scenario path as an unsigned count.
                ObjectBinding binding = new ObjectBinding(scenario.getPath(), DatapointType.VALUE_1_UCOUNT, "" + scenario.getOrder());
                binding.setOwner(link);
                ownerList.add(link);
                writeActions.add(binding);
            }

            List<DeviceSlot> deviceList = dbManager.getScenarioDevicesByScenario(scenario.getId());
            for (int i = 0; i < deviceList.size(); i++) {
                // The device is looked up by the id stored in the scenario record; it can be null
                // if the device was deleted after the record was saved.
                ComponentConfig dev = dbManager.getDevice(deviceList.get(i).getCount());
                if (dev != null) // if someone(user) deleted in the meantime..
                {
                    GatewayInfo link = dbManager.getKnxLink(dev.getKnxLinkId());
                    if (link != null) {

                        String val = deviceList.get(i).getLabel();
                        // Stays -1 when the label is not an integer, so ON_OFF then maps to "on",
                        // a binary BLIND to "down", THERMOSTAT on/off to "00" and REMOTE_CONTROL
                        // to "PW".
                        int intVal = -1;
                        try {
                            // A label of "04" parses to 4, so a leading zero does not matter for
                            // the numeric checks below.
                            intVal = Integer.parseInt(val);
                        } catch (Exception err) {
                            // bu exception olabilir
                        }
                        ObjectBinding binding;
                        if (dev.getName().equals("DIMMER")) {
                            binding = new ObjectBinding(dev, false, "DIM", val);
                        } else if (dev.getName().equals("ON_OFF")) {
                            // Only 0 means off; any other number, including the -1 left by a parse
                            // failure, becomes "on".
                            val = (intVal == 0) ? "off" : "on";
                            binding = new ObjectBinding(dev, false, "ONOFF", val);
                        } else if (dev.getName().equals("BLIND")) {
                            // The blind's DIM fallback value decides the address: an empty or
                            // missing value selects binary up/down, otherwise the stored label is
                            // sent unchanged to DIM.
                            val = dev.getFallbackValue("DIM");
                            if (val == null || val.isEmpty()) {
                                // binary valued
                                val = (intVal == 0) ? "up" : "down";
                                binding = new ObjectBinding(dev, false, "UPDOWN", val);
                            } else {
                                // 8 bit valued blind
                                String curValue = deviceList.get(i).getLabel();
                                binding = new ObjectBinding(dev, false, "DIM", curValue);
                            }
                        } else if (dev.getName().equals("THERMOSTAT")) {
                            // Thermostats whose parameters contain "ONOFF;" get a two-state write;
                            // all others receive the stored label as an HVAC mode.
                            if (dev.getParameters() != null && dev.getParameters().contains("ONOFF;")) {
                                // 2 deger atamasi
                                val = (intVal == 1) ? "01" : "00";
                                binding = new ObjectBinding(dev, false, "ONOFF", val);
                            } else {
                                // 5 deger atamasi
                                binding = new ObjectBinding(dev, false, "MOD_HVAC", val);
                            }
                        }
                        // Kumanda icin ozel case
                        else if (dev.getName().equals("REMOTE_CONTROL")) {
                            // Here the stored value selects the address type, and the written
                            // value is always "00": 1 selects CUP, anything else selects PW.
                            val = (intVal == 1) ? "CUP" : "PW"; // ON ise kontrol, OFF ise power atamasi yapacagiz
                            binding = new ObjectBinding(dev, false, val, "00");
                        }
                        // Genel cihaz secenegi, aktive edildiğinde atama, diğer değerler için öncelik ayarı yapmalı..
                        else if (dev.getName().equals("GENERAL")) {

                            String addressType = "ONOFF";
                            String knxValue = val;
                            // Values 2 to 5 go to the PRIORITY address. The string comparisons
                            // then map "04" to "00" and "05" to "01", while "02" or "03" are sent
                            // unchanged; a label of "4" parses to 4 but fails the string match, so
                            // it is sent as "4".
                            if (intVal >= 2 && intVal <= 5) {
                                addressType = "PRIORITY";
                                if (val.equals("04")) {
                                    knxValue = "00";
                                } else if (val.equals("05")) {
                                    knxValue = "01";
                                }
                            }
                            log.debug("ViewGeneralDevice scenario add=" + addressType + " and val=" + knxValue);
                            binding = new ObjectBinding(dev, false, addressType, knxValue);

                        } else {
                            log.error("Senaryo icin bilinmeyen cihaz tipi! " + dev.getName());
                            // continue skips setting the owner and adding the binding, so unknown
                            // device types produce no write.
                            continue;
                        }

                        binding.setOwner(link);

                        // Each link is added to ownerList at most once.
                        if (!ownerList.contains(link)) {
                            ownerList.add(link);
                        }
                        writeActions.add(binding);
                    }
                }
            }
        }
        return writeActions;
    }


	public static ScenarioListFragment newInstance() {
		ScenarioListFragment f = new ScenarioListFragment();

		return f;
	}


	public static Bundle screenArgs() {
		Bundle args = new Bundle();
		args.putString("screen_id", "MENU_SCENARIOS");
		return args;
	}

	private void reloadFragment() {
		// Only works if the fragment was added under the tag MENU_SCENARIOS. Detaching and
		// reattaching reruns onCreateView, which reads the scenarios from the database again.
		Fragment fragment = getFragmentManager().findFragmentByTag("MENU_SCENARIOS");
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.detach(fragment);
		ft.attach(fragment);
		ft.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_FIRST_USER triggers a reload; every other result code is ignored.
		if(resultCode == Activity.RESULT_FIRST_USER) {
			reloadFragment();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case ITEM_EDIT_NAME:
			EditScenarioDialog dialog = EditScenarioDialog.newInstance(selectedId);
			FragmentTransaction fTr = getFragmentManager().beginTransaction();
			// Makes this fragment the target of the rename dialog, so the dialog can report back
			// through onActivityResult.
			dialog.setTargetFragment(this, 0);
			dialog.show(fTr, null);
			break;

		case ITEM_DELETE:
			// The scenario is read fresh from the database by selectedId to decide whether it may
			// be deleted.
			SceneItem scenario = new DatabaseManager(getActivity()).getScenario(selectedId);
			// can not delete knx based scenario .. 

			if (scenario.isValid()) {
                // Panel-defined scenarios, those where isValid() is true, are not deleted; the
                // user only sees a warning, and the break skips the confirmation dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.msgCannotDeleteKnxScenario)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
				break;
			}

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Deletes whatever selectedId holds when the user confirms, then rebuilds
						// the list.
						new DatabaseManager(activity).deleteScenario(selectedId);
						reloadFragment();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.msgSureToDelete).setPositiveButton(R.string.yes, dialogClickListener)
			.setNegativeButton(R.string.no, dialogClickListener).show();
			break;

		case ITEM_EDIT_DEVICES:
			// Passes the scenario id to the devices screen through the arguments that
			// ScreenManager uses to open it.
			Bundle args = ScenarioDevicesFragment.newArguments(selectedId);
			ScreenManager.getInstance().showFragmentOrActivity(getActivity(), null, args);
			break;
		}
		return super.onContextItemSelected(item);	}

	//uzun süre basılı tutulduğunda ne yapılacağı
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Each button's tag holds its scenario id, set in onCreateView; the parsed id is kept for
		// the menu item handlers.
		selectedId = Integer.parseInt(view.getTag().toString());
		menu.setHeaderTitle("");
		menu.add(0, ITEM_EDIT_DEVICES, 0, R.string.editDevices);
		menu.add(0, ITEM_EDIT_NAME, 0, R.string.editName);
		menu.add(0, ITEM_DELETE, 0, R.string.actDelete);
	}

	//view oluşturulurken
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is created.
		if(container == null)
			return null;

		activity = getActivity();

		View view = inflater.inflate(R.layout.fragment_scenarios, container, false);

		LinearLayout layoutScenarios = (LinearLayout)view.findViewById(R.id.layoutScenarios);

		final DatabaseManager dbManager = new DatabaseManager(activity);
		List<SceneItem> scenarioList = dbManager.getAllScenarios();

		// With no scenarios, the inflated layout is replaced by a warning text view, and
		// setPageTitle is not called.
		if(!(scenarioList.size() > 0))
		{
			TextView text = new TextView(getActivity());
			text.setText(R.string.msgNoScenario);
			text.setPadding(5, 15, 5, 5);
			text.setTextColor(getResources().getColor(R.color.warning));

			view = text;
		}
		else {
			for(int i = 0; i<scenarioList.size(); i++){
				// Each item is inflated without attaching it to the container, then added to
				// layoutScenarios.
				View scenarioView = inflater.inflate(R.layout._scenarios_item, container, false);
				final Button buttonScenario = (Button)scenarioView.findViewById(R.id.btnScenarios);
				SceneItem currentScenario = scenarioList.get(i);
				buttonScenario.setText(currentScenario.getName());
				buttonScenario.setTag(currentScenario.getId());
				registerForContextMenu(buttonScenario);

				buttonScenario.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is parsed back to an int, so a tap runs the scenario whose id
						// was stored on this button.
						int scenarioId = Integer.parseInt(v.getTag().toString());
                        ScenarioListFragment.triggerScenario(activity, scenarioId);
					}
				});

				layoutScenarios.addView(scenarioView);
			}
			setPageTitle(view);
		}

		return view;
	}
}
