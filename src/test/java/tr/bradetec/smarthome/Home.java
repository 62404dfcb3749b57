package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import knx.model.FunctionCategory;
import miniserver.MiniServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxCommManager;

/** Test helper: the demo database, screens opened the way the menu opens them, bounded waits, clicks. */
final class Home {
    static final File DEMO = new File("src/main/assets/demo.db");

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Copies the demo database in, clears the app's static caches of the last one and reads the network state anew. */
    static void demoDb() throws Exception {
        File f = ctx().getDatabasePath("smart_home");
        f.getParentFile().mkdirs();
        try (InputStream in = ctx().getAssets().open("demo.db")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DatabaseManager.resetFlags();
        AppSettings.clearCache();
        SmartHomeUtils.resetEntries();
        SmartHomeUtils.onNetworkChanged(ctx());
    }

    static void sql(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx().getDatabasePath("smart_home").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    /** The rows of a query: columns joined by ",", each row ended by ";". */
    static String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx().getDatabasePath("smart_home").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor c = db.rawQuery(sql, null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(c.getString(i)).append(i == c.getColumnCount() - 1 ? ";" : ",");
            return sb.toString();
        } finally {
            db.close();
        }
    }

    /** The mini server stand-in on a free loopback port; the demo link (no DEMO=1) points at it. */
    static MiniServer miniServer() throws Exception {
        MiniServer s = new MiniServer(0, "u", "p", ctx().getDatabasePath("smart_home"), null);
        s.start();
        String port = "LOCAL=" + s.getPort() + ";EXTERNAL=" + s.getPort() + ";";
        sql("UPDATE knx_link SET HostPort=?, Parameters='USER=u;PASS=p;'", port);
        return s;
    }

    /** Drops the app's KNX links and stops the mini server (if any). */
    static void stop(MiniServer server) {
        KnxCommManager.getInstance().disconnectAll();
        if (server != null)
            server.stop();
    }

    /** Starts the main menu and taps its category as the grid does; returns the menu. */
    static Activity tap(String category) {
        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        GridView grid = menu.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getCount(); i++)
            if (((FunctionCategory) grid.getItemAtPosition(i)).getName().equals(category))
                grid.performItemClick(null, i, i);
        return menu;
    }

    /** Opens a main-menu category the way a tap does (portrait: its own MenuContentActivity). */
    static Activity open(String category) {
        Intent next = shadowOf(tap(category)).getNextStartedActivity();
        assertEquals("MENU_" + category, next.getStringExtra("screen_id"));
        Activity screen = Robolectric.buildActivity(MenuContentActivity.class, next).setup().get();
        idle();
        return screen;
    }

    /** Opens a screen from the main menu as ScreenManager does (portrait: the activity it starts). */
    static Activity open(String screenId, Bundle args) throws Exception {
        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ScreenManager.getInstance().showFragmentOrActivity(menu, screenId, args);
        return start(shadowOf(menu).getNextStartedActivity());
    }

    static Activity start(Intent i) throws Exception {
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window for a second of frames: the support library's drawer and pull-down settle while drawn. */
    static void frames(Activity a) {
        View root = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (idle(); !c.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Sets the field name (declared by c) of o (null: static). */
    static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static void click(View v) {
        assertTrue(v.performClick());
        idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(AlertDialog d, int which) {
        click(d.getButton(which));
    }

    /** Long-presses v and picks the context-menu item titled title. */
    static void contextMenu(View v, String title) {
        v.performLongClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title))
                list.performItemClick(null, i, i);
        idle();
    }

    /** Long-presses v and picks the context-menu item at position. */
    static void contextMenu(View v, int position) {
        assertTrue(v.performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
