/*
 * Builds the pages of a settings pager: a general page first, an "other" page last, and a SIP page
 * between them only when the INTERCOM entry is enabled and AppSettings.isUseMultitek is false. The
 * title id array chosen in the constructor sets the page count, and getItem maps positions against
 * that count, so titles and pages stay aligned.
 */
package tr.bradetec.smarthome.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.fragments.GeneralSettingsFragment;
import tr.bradetec.smarthome.fragments.SettingOtherFragment;
import tr.bradetec.smarthome.fragments.SettingSipFragment;

public class IntercomTabsAdapter extends FragmentPagerAdapter {
	private boolean intercomEnabled = false;
	private int[] tabTitles;

	public IntercomTabsAdapter(FragmentManager fm, Context context) {
		super(fm);
		
		intercomEnabled = SmartHomeUtils.isEntryEnabled(context, "INTERCOM") && !AppSettings.isUseMultitek(context);
		
		if (intercomEnabled)
			tabTitles = new int[] { R.string.tabGeneral, R.string.tabSip, R.string.tabOther };
		else
			tabTitles = new int[] { R.string.tabGeneral, R.string.tabOther };
	}

	@Override
	public Fragment getItem(int index) {
		// With intercom on the count is 3: index 0 general, 1 SIP, 2 other. With it off the count
		// is 2, and index 1 is the other page because the last-index test runs before the SIP
		// test.
		if (index == 0) {
			return new GeneralSettingsFragment();
		} else if (index == getCount() - 1) {
			return new SettingOtherFragment();
		} else if (index == 1 && intercomEnabled) {
			return new SettingSipFragment();
		} else {
			return null;
		}
	}
	
	@Override
	public int getCount() {
		return tabTitles.length;
	}

	public int[] getTabTitles() {
		return tabTitles;
	}

}
