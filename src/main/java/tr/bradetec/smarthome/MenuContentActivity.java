/*
 * Shows the main menu categories from DatabaseManager in a grid and, in portrait, a drawer toggled
 * by a menu button. Tapping a grid item closes the drawer if one exists and asks ScreenManager to
 * show the screen named "MENU_" plus that category's name. In landscape, onCreate finishes at
 * once, before the grid is set up. setupDrawer takes the menu button from its caller and hides it
 * when ScreenManager reports landscape.
 */
package tr.bradetec.smarthome;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import knx.model.FunctionCategory;
import tr.bradetec.smarthome.adapter.MenuAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;

public class MenuContentActivity extends BaseActivity {
    private static final PrefixedLogger log = new PrefixedLogger("MenuContentActivity");

    /**
     * This is set only in the portrait branch of onCreate, before setupGrid, which needs it to
     * build the database manager and adapter.
     */
    private Context context = null;
    private List<FunctionCategory> menuItems = null;
    private LinearLayout drawerContent = null;
    private DrawerLayout drawerLayout = null;


    /**
     * menuIndex is a grid position, and it indexes menuItems because the adapter was built from
     * that same list. For example, position 1 holding a category named "LIGHTS" gives
     * "MENU_LIGHTS". drawerLayout stays null when setupDrawer never found a drawer, and closing is
     * then skipped.
     */
    private void selectMenuItem(int menuIndex) {
        if (drawerLayout != null)
            // close drawer
            drawerLayout.closeDrawer(drawerContent);

        String menuName = "MENU_" + menuItems.get(menuIndex).getName();
        ScreenManager.getInstance().showFragmentOrActivity(this, menuName, null);
    }

    private void setupGrid() {
        GridView gridView = (GridView) findViewById(R.id.gridMenu);
        if (gridView != null) {
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            DatabaseManager db = new DatabaseManager(context);
            menuItems = db.getMainMenus();
            MenuAdapter adapter = new MenuAdapter(context, R.layout._menu_list_item, menuItems, false);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectMenuItem(position);
                }
            });
        }
    }

    /**
     * drawerContent is looked up before the null check, but when drawer_layout is missing the
     * method returns before wiring the close or menu buttons. btnMenu is then left untouched.
     */
    public void setupDrawer(ImageButton btnMenu) {
        drawerContent = (LinearLayout) findViewById(R.id.drawerContentLayout);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            log.debug("drawerLayout is null");
            return;
        }
        // Unlocking allows the drawer to be opened by swipe as well as by the button.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        Button btnMenuClose = (Button) findViewById(R.id.btnMenuClose);
        if (btnMenuClose != null) {
            btnMenuClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(drawerContent);
                }
            });
        }

        if (btnMenu != null) {
            // Orientation comes from ScreenManager here, while onCreate reads it from the resource
            // configuration.
            int orientation = ScreenManager.getInstance().getOrientation();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                btnMenu.setVisibility(View.GONE);
            } else {
                btnMenu.setVisibility(View.VISIBLE);
                btnMenu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // check drawer state
                        if (drawerLayout.isDrawerOpen(drawerContent)) {
                            log.debug("menu closing");
                            drawerLayout.closeDrawer(drawerContent);
                        } else {
                            log.debug("menu opening");
                            drawerLayout.openDrawer(drawerContent);
                        }
                    }
                });
            }
        } else
            log.warn("btnMenu is null");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;
        // In landscape nothing is inflated and context stays null. The activity only finishes.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        } else {
            context = this;
            setContentView(R.layout.activity_content);

            // ScreenManager is handed this activity after the layout is set and before the grid is
            // filled.
            ScreenManager.getInstance().loadMenuContentActivity(this);

            setupGrid();
        }

    }

}
