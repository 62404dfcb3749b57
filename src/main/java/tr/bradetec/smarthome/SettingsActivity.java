/*
 * Shows settings pages from IntercomTabsAdapter in a ViewPager with one action-bar tab per title
 * the adapter returns. The tab listener moves the pager and the page listener selects the tab, so
 * the two stay in step whichever one the user touches. The up/home action finishes the activity.
 */
package tr.bradetec.smarthome;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import tr.bradetec.smarthome.adapter.IntercomTabsAdapter;

public class SettingsActivity extends FragmentActivity implements ActionBar.TabListener{
    private ViewPager pager;
    private ActionBar actionBar;
    private IntercomTabsAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        pager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        pagerAdapter = new IntercomTabsAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        actionBar.setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Titles are string resource ids. Tabs are added in the adapter's title order, so tab
        // position i matches page i, which both sync listeners depend on.
        for (int tabTitle : pagerAdapter.getTabTitles())
            actionBar.addTab(actionBar.newTab().setText(tabTitle).setTabListener(this));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Swiping to page n selects tab n, and selecting a tab moves the pager to that
                // tab's position, so the two listeners always pass the same index.
                actionBar.setSelectedNavigationItem(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the home item does
        // anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onTabReselected(android.app.ActionBar.Tab arg0,
                                FragmentTransaction arg1) {
    }

    @Override
    public void onTabSelected(android.app.ActionBar.Tab tab,
                              FragmentTransaction ft) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(android.app.ActionBar.Tab arg0,
                                FragmentTransaction arg1) {
    }
}
