/*
 * Maps function-category names to menu icons and localized titles, and shows the categories as
 * icon-and-label rows. The two static lookups work without an adapter instance, and getView calls
 * both with each category's name while reusing recycled rows. setItems swaps the list that
 * getCount and getView read, and a null list yields an empty menu.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.FunctionCategory;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;

public class MenuAdapter extends ArrayAdapter<FunctionCategory> {

    private Context context;
    private List<FunctionCategory> items;
    private int layoutResourceId;

    private boolean labelsVisible = false;

    public Fragment fragment = null;

    public MenuAdapter(Context context, int layoutResourceId, List<FunctionCategory> items,  boolean isLabelsVisible) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutResourceId = layoutResourceId;
        this.labelsVisible = isLabelsVisible;
    }

	/**
	 * Picks the drawable by exact, case-sensitive category name. Any name without a case, such as
	 * "lighting" in lower case, falls through to the scenarios drawable at the end. A null name
	 * throws NullPointerException, as any switch on a null String does.
	 */
	public static Drawable getMenuIcon(Context context, String categoryName) {
		switch (categoryName) {
		case "LOCATIONS":
			return context.getResources().getDrawable(R.drawable.btn_lokasyonlar);

		case "SCENARIOS":
			return context.getResources().getDrawable(R.drawable.btn_senaryolar_menu_little);

		case "LIGHTING":
			return context.getResources().getDrawable(R.drawable.btn_aydinlatma);

		case "BLINDS":
			return context.getResources().getDrawable(R.drawable.btn_jaluzi);

		case "THERMOSTAT":
			return context.getResources().getDrawable(R.drawable.btn_termostat);

		case "INTERCOM":
			return context.getResources().getDrawable(R.drawable.btn_interkom);
			
		case "CAMERAS":
			return context.getResources().getDrawable(R.drawable.btn_kameralar);

		case "ENERGY_MONITOR":
			return context.getResources().getDrawable(R.drawable.btn_enerji);

		case "SCHEDULED_TASKS":
			return context.getResources().getDrawable(R.drawable.btn_zamanli_gorev);

		case "ALARMS":
			return context.getResources().getDrawable(R.drawable.btn_alarmlar);

		case "MESSAGES":
			return context.getResources().getDrawable(R.drawable.btn_mesajlar);

		case "MULTIMEDIA":
			return context.getResources().getDrawable(R.drawable.btn_multimedya);

		case "OTHERS":
			return context.getResources().getDrawable(R.drawable.btn_others);

		case "SKETCH":
			return context.getResources().getDrawable(R.drawable.btn_sketch);
		}

		return context.getResources().getDrawable(R.drawable.scenarios); //	Varsayilan
	}

	/**
	 * Names without a case here get the app name as title. A null name
	 * throws NullPointerException.
	 */
	public static String getMenuTitle(Context context, String categoryName) {
		// Starts at the app name so that an unmatched name keeps it as the title. Each case
		// overwrites it before the single string lookup at the end.
		int menuTitleId = R.string.app_name;

		switch (categoryName) {
		case "LOCATIONS":
			menuTitleId = R.string.menu_locations;
			break;

		case "SCENARIOS":
			menuTitleId = R.string.menu_scenarios;
			break;

		case "LIGHTING":
			menuTitleId = R.string.menu_lighting;
			break;

		case "BLINDS":
			menuTitleId = R.string.menu_bling;
			break;

		case "THERMOSTAT":
			menuTitleId = R.string.menu_thermostat;
			break;

		case "INTERCOM":
			menuTitleId = R.string.menu_intercom;
			break;
			
		case "CAMERAS":
			menuTitleId = R.string.menu_cameras;
			break;			

		case "ENERGY_MONITOR":
			menuTitleId = R.string.menu_energy;
			break;

		case "SCHEDULED_TASKS":
			menuTitleId = R.string.menu_scheduled_tasks;
			break;

		case "ALARMS":
			menuTitleId = R.string.menu_alarms;
			break;

		case "MESSAGES":
			menuTitleId = R.string.menu_messages;
			break;

		case "MULTIMEDIA":
			menuTitleId = R.string.menu_multimedia;
			break;

		case "OTHERS":
			menuTitleId = R.string.menu_others;
			break;

		case "SKETCH":
			menuTitleId = R.string.menu_sketches;
			break;			
		}

		return context.getResources().getString(menuTitleId);
	}

    /**
     * Replaces the list that getCount and getView read. A null list is allowed and shows no rows.
     */
    public void setItems(List<FunctionCategory> items) {
    	this.items = items;
    }

    @Override
    public int getCount() {
        // Null-safe, so a menu with no categories yet shows zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only a new row is inflated. A recycled row keeps its views, and both its icon and
			// title are overwritten below, so nothing from the earlier category remains.
			row = inflater.inflate(layoutResourceId, null);
		}

		ImageView imgMenu = (ImageView) row.findViewById(R.id.imgMenu);
		TextView txtMenu = (TextView) row.findViewById(R.id.txtMenu);

		FunctionCategory menuItem = items.get(position);

		// Both lookups take the same name, so a category gets its icon and its title from the
		// matching case in each switch.
		imgMenu.setImageDrawable(getMenuIcon(context, menuItem.getName()));
		txtMenu.setText(getMenuTitle(context, menuItem.getName()));

		SmartHomeUtils.refreshStatusView(context, txtMenu);

		return row;
	}
}
