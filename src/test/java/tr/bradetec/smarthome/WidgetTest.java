/*
 * Drives the three home-screen widget providers under Robolectric against the server that
 * ScheduledTaskTest.home prepares, and against a local HTTPS door server. Each test creates a
 * widget through the shadow AppWidgetManager and runs its configure screen where the widget has
 * one. It then taps views in the widget's rendered layout and waits for the resulting
 * group-address write or toast. The server is shared static state, so stop() shuts it down after
 * every test.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.bradetec.smarthome.Home.click;
import static tr.bradetec.smarthome.Home.waitFor;
import static tr.bradetec.smarthome.ScheduledTaskTest.home;
import static tr.bradetec.smarthome.ScheduledTaskTest.server;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import door.DoorServer;

/** Issue 10: home-screen widgets (on/off, open door, scenario) and their configure screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Context app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @After
    public void stop() {
        Home.stop(server);
    }

    /** The configure screen the launcher opens for widget id, with the row named name tapped (null: none). */
    Activity configure(Class<? extends Activity> screen, int id, String name) {
        // The widget id goes in as EXTRA_APPWIDGET_ID, as a launcher passes it, and setup() takes
        // the activity through resume before its list is read.
        Activity a = Robolectric.buildActivity(screen, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Only the scenario screen keeps its rows in lvScenarios; any other screen is read through
        // lvDevices.
        ListView list = (ListView) a.findViewById(screen == WidgetScenarioActivity.class ? R.id.lvScenarios : R.id.lvDevices);
        // A null name ends the loop at once. Every row equal to name is clicked, and OK is pressed
        // even when no row matched.
        for (int i = 0; name != null && i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                shadowOf(list).performItemClick(i);
        click(a.findViewById(R.id.btnOk));
        return a;
    }

    @Test
    public void onOffWidgetShowsItsDeviceAndSwitchesIt() throws Exception {
        home("USER=u;PASS=p;", "UPDATE devices SET WriteAddress='DIM=21/0/2;' WHERE DeviceID=6"); // a dimmer without ONOFF
        int id = widgets.createWidget(WidgetProviderOnOff.class, R.layout.widget_on_off);
        // A first pass with no row chosen checks the refusal path before the same widget id is
        // configured properly below.
        Activity left = configure(WidgetOnOffConfigActivity.class, id, null);
        assertEquals(app.getString(R.string.chooseDevice), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertFalse(left.isFinishing());

        Activity ok = configure(WidgetOnOffConfigActivity.class, id, "Salon Lamba");
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertTrue(ok.isFinishing());
        // Once OK succeeds, the view read back from the shadow manager for this id carries the
        // chosen device's name.
        TextView name = (TextView) widgets.getViewFor(id).findViewById(R.id.tvDeviceName);
        assertEquals("Salon Lamba", name.getText().toString());
        click(widgets.getViewFor(id).findViewById(R.id.btnLampOn));
        // waitFor polls because the write reaches the server asynchronously. On and off go to
        // 20/0/1 as 01 and 00.
        waitFor(() -> "01".equals(server.getWritten("20/0/1")));
        click(widgets.getViewFor(id).findViewById(R.id.btnLampOff));
        waitFor(() -> "00".equals(server.getWritten("20/0/1")));

        // A second widget is bound to the dimmer changed above, whose only write address is
        // DIM=21/0/2. Its On button must therefore go out as a dim value on that address.
        int dim = widgets.createWidget(WidgetProviderOnOff.class, R.layout.widget_on_off);
        configure(WidgetOnOffConfigActivity.class, dim, "Yatak Lamba");
        click(widgets.getViewFor(dim).findViewById(R.id.btnLampOn));
        waitFor(() -> "fe".equals(server.getWritten("21/0/2"))); // 100 % (truncated by the link)
    }

    @Test
    public void openDoorWidgetOpensTheDoorOrShowsTheError() throws Exception {
        home("USER=u;PASS=p;", null);
        // its self-made certificate is the JVM's default trust (pom: surefire systemPropertyVariables)
        DoorServer door = new DoorServer(0, "admin", "secret");
        door.start();
        // The finally block stops the door server even when an assertion fails.
        try {
            // Port 0 lets the door server take a free port, which door.port() reads back for the
            // intercom URL.
            AppSettings.setIntercomHttpUrlExternal(app, "https://127.0.0.1:" + door.port());
            AppSettings.setIntercomHttpUser(app, "admin");
            AppSettings.setIntercomHttpPassword(app, "secret");
            int id = widgets.createWidget(WidgetProviderOpenDoor.class, R.layout.widget_open_door);
            click(widgets.getViewFor(id).findViewById(R.id.btnOpenDoor));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.msgOpenDoorSuccess), ShadowToast.getTextOfLatestToast());
            assertEquals(1, door.doorOpens());

            // The reset clears the first toast, so the wait below ends only once the second tap
            // has shown its own.
            ShadowToast.reset();
            AppSettings.setIntercomHttpPassword(app, "wrong");
            click(widgets.getViewFor(id).findViewById(R.id.btnOpenDoor));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // With the wrong password the door server answers 401 with the description
            // "unauthorized", which the widget appends to its error text.
            assertEquals(app.getString(R.string.msgOpenDoorError) + " unauthorized", ShadowToast.getTextOfLatestToast());
        } finally {
            door.stop();
        }
    }

    @Test
    public void scenarioWidgetShowsItsScenarioAndRunsIt() throws Exception {
        home("USER=u;PASS=p;", null);
        int id = widgets.createWidget(WidgetProviderScenario.class, R.layout.widget_scenario);
        Activity ok = configure(WidgetScenarioActivity.class, id, "Akşam");
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        TextView button = (TextView) widgets.getViewFor(id).findViewById(R.id.btnScenarios);
        assertEquals("Akşam", button.getText().toString());
        click(button);
        // The scenario run is checked only by its effect on the server: a write of 01 to 20/0/1.
        waitFor(() -> "01".equals(server.getWritten("20/0/1")));
    }
}
