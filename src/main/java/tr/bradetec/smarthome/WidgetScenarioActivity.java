/*
 * Serves as the configuration screen for a scenario widget. It starts with a cancelled result and
 * lists all scenarios, with the one already stored for this widget checked. On OK it saves the
 * choice, redraws the widget and returns RESULT_OK with the widget id.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import knx.model.SceneItem;
import tr.bradetec.smarthome.database.DatabaseManager;

public class WidgetScenarioActivity extends Activity {
	private PrefixedLogger log = new PrefixedLogger("WidgetScenarioActivity");

	private Context context;
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private List<SceneItem> scenarios;
	private SceneItem selectedScenario = null;

	// UI controls
	ListView listView;
	Button okButton;

	/**
	 * Needs listView bound first, so onCreate calls it last.
	 */
	private void loadScenarios(){
		int selectedScenarioID = WidgetProviderScenario.getScenarioId(context, appWidgetId);
		DatabaseManager dm = new DatabaseManager(this);
		scenarios = dm.getAllScenarios();
		// fill selectable layout elements
		List<String> scenarioNames = new ArrayList<>();
		// Stays -1 when the stored id is 0 or matches no scenario; nothing is then preselected,
		// and OK asks the user to choose.
		int selectedIndex = -1;
		for(int i=0; i < scenarios.size(); i++){
			SceneItem si = scenarios.get(i);
			scenarioNames.add(si.getName());
			if(selectedScenarioID == si.getId()){
				selectedIndex = i;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, scenarioNames);
		listView.setAdapter(adapter);
		// default select: the stored scenario is checked and taken unless another row is tapped
		if (selectedIndex != -1) {
			listView.setSelection(selectedIndex);
			listView.setItemChecked(selectedIndex, true);
			selectedScenario = scenarios.get(selectedIndex);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes scenarios directly, because the adapter rows were built from
				// the list in the same order.
				selectedScenario = scenarios.get(position);
			}
		});
	}

	/**
	 * The id is stored before the redraw so that later onUpdate calls find it; the null manager
	 * and ids let updateWidget look them up.
	 */
	private void saveSelection(Context context){
		WidgetProviderScenario.saveScenarioId(context, appWidgetId, selectedScenario.getId());
		WidgetProviderScenario.updateWidget(context, selectedScenario, null, appWidgetId, null);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		resultValue.putExtra("scenarioID", selectedScenario.getId());
		this.setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_scenario);

		context = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Leaving by back or any path other than OK returns RESULT_CANCELED, and saveSelection
		// replaces the result with RESULT_OK.
		setResult(RESULT_CANCELED, resultValue);

		// UI controls
		listView = (ListView)findViewById(R.id.lvScenarios);
		okButton = (Button)findViewById(R.id.btnOk);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedScenario == null) {
					Toast.makeText(context, R.string.chooseScenario, Toast.LENGTH_SHORT).show();
				} else {
					log.debug("scenarioID is " + selectedScenario.getId());
					saveSelection(context);
				}
			}
		});

		// Runs after the list view is bound above, since loadScenarios sets its adapter.
		loadScenarios();
	}

}
