package tr.bradetec.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import tr.bradetec.smarthome.fragments.MenuGridFragment;
import tr.bradetec.smarthome.sip.SipManager;

/**
 * Main menu screen. On its first creation in the process it also starts the call service.
 */
public class MenuActivity extends BaseActivity {
    private static final String TAG = "MenuActivity";
    private static final PrefixedLogger MYLOG = new PrefixedLogger(TAG);
    /**
     * This is static, so the start below runs once per process, not once per activity instance. It
     * is set before starting, so a failed start is not retried when the activity is recreated.
     */
    private static boolean serviceStarted = false;

    void init() {
        ImageButton btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MYLOG.debug("settings clicked.");
                    Intent settingsActivity = new Intent(MenuActivity.this, SettingsActivity.class);
                    startActivity(settingsActivity);
                }
            });
        } else
            MYLOG.debug("btnSettings bulunamadi!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!serviceStarted) {
            serviceStarted = true;
            // When SipManager cannot start, the native service is started instead.
            if (!SipManager.getInstance().start()) {
                Intent nativeService = new Intent(this, BradetecNativeService.class);
                startService(nativeService);
            }
        }

        setContentView(R.layout._menu);
        init();

        // Check that the activity is using the layout version with
        // the menuFragment container
        if (findViewById(R.id.menuFragment) != null) {
            // However, if we're being restored from a previous state,
            // then we don't need to do anything and should return or else
            // we could end up with overlapping fragments.
            if (savedInstanceState != null) {
                return;
            }

            // Create a new Fragment to be placed in the activity layout.
            // In case this activity was started with special instructions from an
            // Intent, pass the Intent's extras to the fragment as arguments
            MenuGridFragment menuFragment = new MenuGridFragment();
            menuFragment.setArguments(getIntent().getExtras());


            // Add the fragment to the 'menuFragment' container
            getFragmentManager().beginTransaction()
                    .add(R.id.menuFragment, menuFragment).commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the options menu is empty. The action_settings branch is reached
        // only if some menu item carries that id.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivity(settingsActivity);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
