package tr.bradetec.smarthome;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import miniserver.MiniServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tr.bradetec.smarthome.database.DatabaseManager;

/** Test helper: the demo database, screens opened the way ScreenManager opens them, bounded waits. */
final class Home {
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static void demoDb() throws Exception {
        File f = ctx().getDatabasePath("smart_home");
        f.getParentFile().mkdirs();
        try (InputStream in = ctx().getAssets().open("demo.db")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DatabaseManager.resetFlags();
    }

    static void sql(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx().getDatabasePath("smart_home").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    /** The mini server stand-in on a free loopback port; the demo link (no DEMO=1) points at it. */
    static MiniServer miniServer() throws Exception {
        MiniServer s = new MiniServer(0, "u", "p", ctx().getDatabasePath("smart_home"), null);
        s.start();
        String port = "LOCAL=" + s.getPort() + ";EXTERNAL=" + s.getPort() + ";";
        sql("UPDATE knx_link SET HostPort=?, Parameters='USER=u;PASS=p;'", port);
        return s;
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

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !c.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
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

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
