/*
 * Tests the floor-plan screen. sketch opens MENU_SKETCH, idles the looper and hands the activity
 * window focus. thumb picks the first container child of a class, left reads a thumb's x position
 * from its left margin, and drag builds drag events at a fixed point that carry the dragged view.
 * Tests cover thumb placement and values on the simulator or a MiniServer, popups, moving a thumb
 * in edit mode, a destroyed screen ignoring link changes, and opening another sketch from the
 * drawer.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import miniserver.MiniServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.thumb.LightThumbView;
import tr.bradetec.smarthome.thumb.LocationThumbView;
import tr.bradetec.smarthome.thumb.SummaryThumbView;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {
    private MiniServer server;

    @After
    public void tearDown() {
        Home.stop(server);
    }

    private static Activity sketch() throws Exception {
        Activity a = Home.open("MENU_SKETCH", null);
        Home.idle();
        // Window focus is given by hand, so whatever the screen does on gaining focus runs before
        // thumb positions are read.
        a.onWindowFocusChanged(true);
        return a;
    }

    /**
     * Returns the first child of type, or null when none is found.
     */
    private static <T> T thumb(ViewGroup c, Class<T> type) {
        for (int i = 0; i < c.getChildCount(); i++)
            if (type.isInstance(c.getChildAt(i)))
                return type.cast(c.getChildAt(i));
        return null;
    }

    /**
     * Thumbs sit in a RelativeLayout, placed by their left margin.
     */
    private static int left(View v) {
        return ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin;
    }

    private static DragEvent drag(int action, View v) {
        // Every event is at x 150, which is why a dropped thumb ends up with a left margin of 150.
        return DragEventBuilder.newBuilder().setAction(action).setX(150).setY(200).setLocalState(v).build();
    }

    @Test
    public void demoSketchShowsThumbsValuesPopupAndDrags() throws Exception {
        Home.demoDb();
        Activity a = sketch();
        ViewGroup c = (ViewGroup) a.findViewById(R.id.llContainer);
        assertTrue(a.findViewById(R.id.imgBackground).getBackground() instanceof BitmapDrawable);
        LocationThumbView mutfak = thumb(c, LocationThumbView.class);
        LightThumbView lamp = thumb(c, LightThumbView.class);
        SummaryThumbView avize = thumb(c, SummaryThumbView.class);
        assertEquals("Mutfak", Home.text(mutfak, R.id.tvLocationName));
        // sketch 160 wide shown 320 wide: x 100 and 10 become 200 and 20
        assertEquals(c.getWidth() / 160 * 100, left(mutfak));
        assertEquals(c.getWidth() / 160 * 10, left(lamp));
        // the simulator answers the dimmer's read with the percent "40"
        Home.waitFor(() -> Home.text(avize, R.id.tvSummary).equals("% 40"));
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOff)));
        lamp.findViewById(R.id.btnLampOff).performClick();
        Home.waitFor(() -> Home.shown(lamp.findViewById(R.id.btnLampOn)));

        // Tapping the dimmer thumb's name opens a popup showing the same percent.
        avize.findViewById(R.id.tvDeviceName).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("% 40", Home.text(popup.getWindow().getDecorView(), R.id.txtPercent));
        popup.cancel();

        // Edit mode makes a touch-down start a drag, which hides the thumb. The started and drop
        // events on the container then move it and show it again.
        a.findViewById(R.id.tvEditing).performClick();
        lamp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.INVISIBLE, lamp.getVisibility());
        c.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, lamp));
        c.dispatchDragEvent(drag(DragEvent.ACTION_DROP, lamp));
        assertEquals(150, left(lamp));
        assertTrue(Home.shown(lamp));
    }

    @Test
    public void miniServerLinkShowsStatusAndValuesInLocationThumb() throws Exception {
        Home.demoDb();
        server = Home.miniServer();
        server.put("21/0/1", "66");
        Activity a = sketch();
        // The green bullet marks the link to the mini server as connected.
        Home.waitFor(() -> shadowOf(((ImageView) a.findViewById(R.id.imgConnStatus)).getDrawable()).getCreatedFromResId() == R.drawable.bullet_ball_glass_green_16);
        ViewGroup c = (ViewGroup) a.findViewById(R.id.llContainer);
        // a hex value read from the bus: 0x66 = 102 of 255 = 40 %
        Home.waitFor(() -> Home.text(thumb(c, SummaryThumbView.class), R.id.tvSummary).equals("% 40"));
        thumb(c, LightThumbView.class).findViewById(R.id.btnLampOff).performClick();
        // The lamp is off, so tapping its off button writes "01".
        Home.waitFor(() -> "01".equals(server.getWritten("20/0/1")));
        // The location button opens a popup of that location's devices. Values pushed to 20/0/2
        // flip the lamp button shown there.
        thumb(c, LocationThumbView.class).findViewById(R.id.btnLocation).performClick();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        server.push("20/0/2", "00");
        Home.waitFor(() -> Home.shown(popup.findViewById(R.id.btnLampOff)));
        server.push("20/0/2", "01");
        Home.waitFor(() -> Home.shown(popup.findViewById(R.id.btnLampOn)));
    }

    @Test
    public void closedScreenNoLongerFollowsTheLink() throws Exception {
        Home.demoDb();
        server = Home.miniServer();
        ActivityController<LocationWithImageActivity> sc = Robolectric.buildActivity(LocationWithImageActivity.class).setup();
        sc.get().onWindowFocusChanged(true);
        ImageView status = sc.get().findViewById(R.id.imgConnStatus);
        Home.waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.bullet_ball_glass_green_16);
        // The screen is destroyed before the server stops, so the link's drop comes after the
        // screen is gone.
        sc.pause().stop().destroy();
        server.stop(); // the link drops after the screen is gone: its task was cancelled, so the screen hears nothing
        Home.waitFor(() -> !KnxCommManager.getInstance().getLinks().get(0).isAlive());
        Thread.sleep(200); // the link tells its listener just after it stops being alive
        Home.idle();
        // Still green: the destroyed screen never applied the link's drop.
        assertEquals(R.drawable.bullet_ball_glass_green_16, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerSketchListOpensAnotherSketch() throws Exception {
        Home.demoDb();
        // A second, non-main sketch, ordered after the demo one.
        Home.sql("INSERT INTO sketches (SketchID, Description, OrderNo, IsMain) VALUES (2, 'Bahçe', 2, 0)");
        Activity a = sketch();
        a.findViewById(R.id.btnMenu).performClick();
        GridView list = (GridView) a.findViewById(R.id.gridMenu);
        Home.idle();
        // Item 1 of the drawer's list is the added sketch. Clicking it starts a screen titled with
        // that sketch's description.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Activity other = Home.start(shadowOf(a).getNextStartedActivity());
        assertEquals("Bahçe", Home.text(other.getWindow().getDecorView(), R.id.tvPageTitle));
    }
}
