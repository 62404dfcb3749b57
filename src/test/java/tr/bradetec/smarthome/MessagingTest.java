/*
 * Runs the messaging feature end to end against an in-process `ImServer` with three accounts.
 * Before each test the `ImSocketClient` singleton and its user list are reset, the server is
 * started, and the app's external IM address and port are pointed at it. Tests log in through the
 * messages screen, while a second account on a plain socket (`peer`, `peerSend`, `peerExpect`)
 * trades raw `<tcp>` frames of `KEY=value;;` fields with the app. They then check the online list,
 * the history files named `IM_` plus the user, the chat screen, notifications and reconnection by
 * the background service. `tearDown` disconnects the client, closes the peer and stops the server
 * so no socket outlives a test.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.bradetec.smarthome.Home.*;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import imserver.ImServer;

/** Messaging through the IM server stand-in: login, users, chat, history, notifications, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The same charset is used to write and to read peer frames, so letters such as "ı" in
     * messages survive the round trip.
     */
    static final Charset CS = Charset.forName("ISO-8859-9");
    private Application app;
    private ImServer server;
    private Socket peer;
    private final StringBuilder peerIn = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        demoDb();
        set(ImSocketClient.class, null, "instance", null);
        ImSocketClient.users.clear();
        // The server is created with port 0, and the port actually used is read back through
        // `server.port()` wherever it is needed.
        server = new ImServer(0, Map.of("ali", "1", "veli", "2", "can", "3"));
        server.start();
        AppSettings.setImServerIpExternal(app, "127.0.0.1");
        AppSettings.setImServerPortExternal(app, "" + server.port());
    }

    @After
    public void tearDown() throws Exception {
        ImSocketClient.getInstance().disconnect(true);
        if (peer != null)
            peer.close();
        server.stop();
    }

    /** A second client on a plain socket: logs in and waits for the server's answer. */
    private void peer(String user, String password) throws Exception {
        peer = new Socket("127.0.0.1", server.port());
        // The five-second read timeout makes a missing answer fail the test instead of hanging it.
        peer.setSoTimeout(5000);
        peerSend("<tcp>TP=LGN;;US=" + user + ";;PW=" + password + ";;</tcp>");
        // A successful login is answered by an INF frame carrying code LGN.
        peerExpect("TP=INF;;COD=LGN;;");
    }

    private void peerSend(String frame) throws Exception {
        OutputStreamWriter w = new OutputStreamWriter(peer.getOutputStream(), CS);
        w.write(frame);
        w.flush();
    }

    private void peerExpect(String part) throws Exception {
        byte[] b = new byte[4096];
        // Chunks are appended until the expected text appears. If the stream ends first, `read`
        // returns -1 and building the String throws, failing the test.
        while (peerIn.indexOf(part) < 0)
            peerIn.append(new String(b, 0, peer.getInputStream().read(b), CS));
        // Everything up to and including the match is discarded, while bytes after it stay in
        // `peerIn` for the next expectation.
        peerIn.delete(0, peerIn.indexOf(part) + part.length());
    }

    private ActivityController<MenuContentActivity> screen;

    private Activity messaging() {
        tap("MESSAGES");
        // The controller is kept in `screen` so that `chatWith` can later pause the messages
        // screen.
        screen = Robolectric.buildActivity(MenuContentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return screen.get();
    }

    private Activity login(String name, String password) throws Exception {
        Activity m = messaging();
        ((TextView) m.findViewById(R.id.txtLoginName)).setText(name);
        ((TextView) m.findViewById(R.id.txtLoginPassword)).setText(password);
        m.findViewById(R.id.btnLogin).performClick();
        return m;
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The side a chat row leans to: outgoing rows right, incoming rows left. */
    private static int side(ListView list, int position) {
        // Masking keeps only the horizontal bits, so a row laid out with, for example, RIGHT plus
        // a vertical centre still compares equal to `Gravity.RIGHT`.
        return ((LinearLayout) list.getAdapter().getView(position, null, list)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private ActivityController<ChatActivity> chatWith(Activity messaging, String user) {
        ((TextView) messaging.findViewById(R.id.txtRemoteUser)).setText(user);
        messaging.findViewById(R.id.btnStartMessaging).performClick();
        // The messages screen is paused before the chat activity is built, so only the chat is in
        // the resumed state.
        screen.pause();
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(messaging).getNextStartedActivity()).setup();
    }

    @Test
    public void loginListsTheSendingUserOnlineOpensChatAndLogsOut() throws Exception {
        Activity m = login("ali", "1");
        // Login finishes off the test thread, so the test polls until the form hides and the info
        // and start panels show.
        waitFor(() -> visible(m, R.id.llLoginInfo) && visible(m, R.id.llStartMessaging) && !visible(m, R.id.llLogin));
        assertEquals("ali", AppSettings.getImLoginName(app));
        assertEquals("1", AppSettings.getImLoginPassword(app));
        peer("veli", "2");
        // The peer's frame has no FR field, yet the row names veli, so the sender comes from the
        // peer's login session.
        peerSend("<tcp>TP=MSG;;TO=ali;;MSG=selam;;</tcp>");
        ListView list = m.findViewById(R.id.lvMessages);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("veli", text(row, R.id.screen_chat_queue_item_textView_remote));
        assertEquals("selam", text(row, R.id.screen_chat_queue_item_textView_info));
        assertEquals(app.getString(R.string.connected), text(row, R.id.tvUserStatus));
        // The new-message count is 1. No notification is posted while the messages screen is
        // showing.
        assertEquals("1", text(row, R.id.tvNewMsgCnt));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("MESSAGE", 0));
        list.performItemClick(row, 0, 0);
        Intent chat = shadowOf(m).getNextStartedActivity();
        assertEquals("veli", chat.getStringExtra("remoteUser"));
        assertTrue(chat.getBooleanExtra("userStatus", false));
        m.findViewById(R.id.btnLogout).performClick();
        // Logging out sends a user-status frame with VAL=0 for ali, which the peer receives.
        peerExpect("TP=UST;;US=ali;;VAL=0;;");
        waitFor(() -> visible(m, R.id.llLogin) && !visible(m, R.id.llLoginInfo));
    }

    @Test
    public void emptyHistoryListsLastAndDeleteTakesTheChosenConversationWhileMessagesArrive() throws Exception {
        try (OutputStreamWriter w = new OutputStreamWriter(app.openFileOutput("IM_veli", Context.MODE_PRIVATE))) {
            w.write("<tcp>TP=MSG;;DT=240101120000;;FR=veli;;TO=ali;;MSG=selam;;</tcp>\n");
        }
        // `IM_veli` holds one stored message, while `IM_can` is empty. An empty history row shows
        // "..." instead of a message text.
        app.openFileOutput("IM_can", Context.MODE_PRIVATE).close(); // no entries: no date
        Activity m = login("ali", "1");
        waitFor(() -> ImSocketClient.getInstance().isLoggedIn());
        ListView list = m.findViewById(R.id.lvMessages);
        assertEquals("veli", text(list.getChildAt(0), R.id.screen_chat_queue_item_textView_remote));
        assertEquals("...", text(list.getChildAt(1), R.id.screen_chat_queue_item_textView_info));
        // Context menu entry 0 on the first row asks to delete veli's conversation. The
        // confirmation dialog stays open while new messages arrive.
        contextMenu(list.getChildAt(0), 0); // delete veli
        peer("can", "3");
        peerSend("<tcp>TP=MSG;;TO=ali;;MSG=kapıdayım;;</tcp><tcp>TP=MSG;;TO=ali;;MSG=açın;;</tcp>");
        // Polls for up to five seconds until the client counts two unread messages from can.
        for (long end = System.currentTimeMillis() + 5000; ImSocketClient.getUnreadCount("can") < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(20); // the first message has passed the listener
        // The row still shows "...": the listener ran on the socket thread and only posted the
        // list update to the UI thread.
        assertEquals("...", text(list.getAdapter().getView(1, null, list), R.id.screen_chat_queue_item_textView_info)); // not off the UI thread
        // Running the posted update moves can's conversation to the top, so the list order changes
        // under the open dialog.
        idle(); // can's message moves it to the top
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming still deletes veli, the conversation chosen before the reorder, leaving only
        // `IM_can` on disk.
        assertEquals("[IM_can]", Arrays.toString(app.fileList()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("açın", text(list.getAdapter().getView(0, null, list), R.id.screen_chat_queue_item_textView_info));
    }

    @Test
    public void refusedLoginKeepsTheLoginForm() throws Exception {
        Activity m = login("ali", "wrong");
        // The private socket field is read by reflection. A refused login leaves a socket that
        // exists and is closed, which is when the client's state is checked.
        Field f = ImSocketClient.class.getDeclaredField("socket");
        f.setAccessible(true);
        waitFor(() -> {
            try {
                return f.get(ImSocketClient.getInstance()) != null && ((Socket) f.get(ImSocketClient.getInstance())).isClosed();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(ImSocketClient.getInstance().isConnected());
        assertFalse(ImSocketClient.getInstance().isLoggedIn());
        assertTrue(visible(m, R.id.llLogin));
        assertFalse(visible(m, R.id.llLoginInfo));
        assertTrue(server.onlineUsers().isEmpty());
    }

    @Test
    public void chatShowsHistorySendsReceivesClearsAndFollowsOnlineState() throws Exception {
        Activity m = login("ali", "1");
        waitFor(() -> ImSocketClient.getInstance().isLoggedIn());
        try (OutputStreamWriter w = new OutputStreamWriter(app.openFileOutput("IM_veli", Context.MODE_PRIVATE))) {
            // Fifty-two stored messages from veli are written, two more than the chat shows.
            for (int i = 1; i <= 52; i++)
                w.write("<tcp>TP=MSG;;DT=240101120000;;FR=veli;;TO=ali;;MSG=m" + i + ";;</tcp>\n");
        }
        peer("veli", "2");
        ActivityController<ChatActivity> c = chatWith(m, "veli");
        ChatActivity chat = c.get();
        ListView list = chat.findViewById(R.id.screen_chat_listView);
        // The chat loads only the newest 50, so m52 sits at index 49.
        assertEquals(50, list.getAdapter().getCount());
        assertEquals("m52", ((TcpMessage) list.getAdapter().getItem(49)).message);
        // Sending is enabled and the offline bar is hidden once veli, logged in as the peer, is
        // seen online.
        waitFor(() -> chat.findViewById(R.id.screen_chat_button_send).isEnabled() && !visible(chat, R.id.llUserStatus));
        ((TextView) chat.findViewById(R.id.screen_chat_editText_compose)).setText("merhaba");
        chat.findViewById(R.id.screen_chat_button_send).performClick();
        // The frame the peer receives has FR=ali added by the sending side.
        peerExpect("TP=MSG;;FR=ali;;TO=veli;;MSG=merhaba;;");
        peerSend("<tcp>TP=MSG;;TO=ali;;MSG=nasılsın;;</tcp>");
        waitFor(() -> list.getAdapter().getCount() == 52);
        assertEquals("nasılsın", ((TcpMessage) list.getAdapter().getItem(51)).message);
        assertEquals(Gravity.LEFT, side(list, 49)); // from veli, stored
        assertEquals(Gravity.RIGHT, side(list, 50)); // sent to veli
        assertEquals(Gravity.LEFT, side(list, 51)); // from veli
        // With a limit of 100, all 54 stored frames come back: the 52 written plus the sent and
        // the received message appended to the file.
        assertEquals(54, ChatActivity.loadHistory(app, "IM_veli", 100).size());
        // Clearing empties both the on-screen list and the stored history.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(ChatActivity.loadHistory(app, "IM_veli", 100).isEmpty());
        peer.close();
        // Closing the peer's socket takes veli offline. The chat then shows the status bar with
        // "not connected" and disables sending.
        waitFor(() -> visible(chat, R.id.llUserStatus) && !chat.findViewById(R.id.screen_chat_button_send).isEnabled());
        assertEquals("veli " + app.getString(R.string.notConnected), ((TextView) chat.findViewById(R.id.tvOnlineStatus)).getText().toString());
        c.pause();
    }

    @Test
    public void chatOpenedWithoutRemoteUserIsRecreated() {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class).setup();
        c.recreate();
        // Without a remoteUser extra, the chat survives recreation with an empty title.
        assertEquals("", c.get().getTitle().toString());
        c.pause();
    }

    @Test
    public void messageFromUserWithoutOpenChatNotifiesAndOpensMessages() throws Exception {
        Activity m = login("ali", "1");
        waitFor(() -> ImSocketClient.getInstance().isLoggedIn());
        ActivityController<ChatActivity> c = chatWith(m, "veli");
        peer("can", "3");
        peerSend("<tcp>TP=MSG;;TO=ali;;MSG=kapıdayım;;</tcp>");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification("MESSAGE", 0) != null);
        // A message from can does not enter the open chat with veli. It raises a notification
        // instead.
        assertEquals(0, ((ListView) c.get().findViewById(R.id.screen_chat_listView)).getAdapter().getCount());
        c.pause();
        Notification n = shadowOf(nm).getNotification("MESSAGE", 0);
        assertEquals(app.getString(R.string.msgReceivedMessageFromUser, "can"), shadowOf(n).getContentText().toString());
        // The notification's intent opens the menu with screen id MENU_MESSAGES. The menu then
        // forwards it to MenuContentActivity for that screen.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("MENU_MESSAGES", open.getStringExtra("screen_id"));
        Robolectric.buildActivity(MenuActivity.class, open).setup();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuContentActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("MENU_MESSAGES", screen.getStringExtra("screen_id"));
    }

    @Test
    public void serviceReconnectsAfterServerReturnsUnlessLoggedOut() throws Exception {
        Activity m = login("ali", "1");
        waitFor(() -> ImSocketClient.getInstance().isLoggedIn());
        int port = server.port();
        server.stop();
        // Stopping the server drops the client's connection, which the test waits for.
        waitFor(() -> !ImSocketClient.getInstance().isConnected());
        // The new server reuses the old port, since the app's saved settings still point there.
        server = new ImServer(port, Map.of("ali", "1"));
        server.start();
        ServiceController<BradetecNativeService> s = Robolectric.buildService(BradetecNativeService.class).create();
        set(BradetecNativeService.class, s.get(), "tickCount", 69);
        waitFor(() -> server.onlineUsers().contains("ali"));
        m.findViewById(R.id.btnLogout).performClick();
        waitFor(() -> server.onlineUsers().isEmpty());
        set(BradetecNativeService.class, s.get(), "tickCount", 69);
        Thread.sleep(2500);
        assertTrue(server.onlineUsers().isEmpty());
        s.destroy();
    }
}
