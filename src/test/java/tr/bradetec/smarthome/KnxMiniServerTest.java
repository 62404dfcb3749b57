/*
 * Runs a MINI_SERVER link through KnxHomeServerClient against an in-process MiniServer on a free
 * port, which accepts user u and password p and keeps written and pushed group values. start
 * disconnects any links and starts the server. connect rewrites link 1 to that port and launches
 * InitReadWriteKnxTask with rec as listener, returning without waiting, so tests poll with
 * Home.waitFor. stop tears down the links, the client sessions, the alarm state and the server.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import knx.model.DatapointType;
import knx.model.DeviceSettings;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import miniserver.MiniServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxCommListener;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.knx.KnxHomeServerClient;
import tr.bradetec.smarthome.knx.KnxMessage;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.ReadKnxTask;

/** MINI_SERVER link (KnxHomeServerClient) against the mini-server stand-in, and KnxTestActivity through it. */
@RunWith(RobolectricTestRunner.class)
public class KnxMiniServerTest {
    final Context app = RuntimeEnvironment.getApplication();
    MiniServer server;
    final Rec rec = new Rec();

    /** Records what a KNX link tells its listener. */
    static class Rec extends KnxCommListener {
        /**
         * Copy-on-write lists, because link callbacks add entries while the test thread reads and
         * streams them.
         */
        final List<String> values = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        /**
         * Each value is kept as ga=value, the form the tests search for, and each error only by
         * its type.
         */
        @Override public void onValue(String ga, String value, boolean isHex) { values.add(ga + "=" + value); }
        @Override public void onError(String key, int errType, String message) { errors.add(errType); }
    }

    /** Loads demo.db as the app's database and gives its link (KnxLinkID 1) these ports and Parameters. */
    static GatewayInfo demoDb(Context c, String ports, String params) throws Exception {
        // Saving and reloading returns the link as stored; a null ports argument keeps the demo
        // ports, while params always replace the settings.
        Home.demoDb();
        DatabaseManager dbm = new DatabaseManager(c);
        GatewayInfo link = dbm.getKnxLink(1);
        if (ports != null) link.setPort(ports);
        link.setSettings(params);
        dbm.saveKnxLink(link);
        return dbm.getKnxLink(1);
    }

    GatewayInfo connect(String params) throws Exception {
        // LOCAL and EXTERNAL both point at the server's port, so either address the link picks
        // reaches it.
        GatewayInfo link = demoDb(app, "LOCAL=" + server.getPort() + ";EXTERNAL=" + server.getPort() + ";", params);
        InitReadWriteKnxTask task = new InitReadWriteKnxTask(app, Arrays.asList(link));
        task.setConnectionInfo(rec);
        task.execute();
        return link;
    }

    @Before
    public void start() throws Exception {
        KnxCommManager.getInstance().disconnectAll(); // KnxTestActivity sends through the first link
        // Port 0 gives a free port; u and p are the credentials that the tests' USER and PASS must
        // match.
        server = new MiniServer(0, "u", "p", Home.DEMO, null);
        server.start();
    }

    @After
    public void stop() {
        KnxCommManager.getInstance().disconnectAll();
        // The client's static sessions and the alarms-loaded flag outlive a test, so both are
        // reset here.
        KnxHomeServerClient.sessions.clear();
        AlarmController.resetAlarmsLoaded();
        server.stop();
    }

    @Test
    public void writeReadPushKeepAliveAndDateSync() throws Exception {
        server.setClockOffset(-3_600_000); // the server's clock an hour behind: SYNC=1 corrects it
        server.put("20/0/2", "01");
        GatewayInfo link = demoDb(app, "LOCAL=" + server.getPort() + ";EXTERNAL=" + server.getPort() + ";", "USER=u;PASS=p;SYNC=1;");
        DatabaseManager dbm = new DatabaseManager(app);
        DeviceSettings alarm = new DeviceSettings();
        // An alarm on 20/0/5 with value 01, VIB=1 and priority 1 is registered before the link
        // connects, so the push below should vibrate.
        alarm.setSettings("GA=20/0/5;GA_VAL=01;");
        alarm.setFlags("VIB=1;");
        alarm.setPriority(1);
        dbm.saveAlarm(alarm);
        AlarmController.init(app, dbm.getAllAlarms());

        // Device 1's ONOFF is written as on and device 4's is read; the server then holds 01 at
        // 20/0/1 and answers 20/0/2 with the 01 put above.
        ObjectBinding on = new ObjectBinding(dbm.getDevice(1), false, "ONOFF", "on");
        on.setOwner(link);
        InitReadWriteKnxTask task = new InitReadWriteKnxTask(app, null);
        task.setWriteItems(Arrays.asList(on));
        task.setReadItems(Arrays.asList(new ReadItem(dbm.getDevice(4), link, "ONOFF")));
        task.setConnectionInfo(rec);
        task.execute();

        Home.waitFor(() -> "01".equals(server.getWritten("20/0/1")));
        Home.waitFor(() -> rec.values.contains("20/0/1=01") && rec.values.contains("20/0/2=01")); // WR echoed, RDM answered
        // Login stores the server's version and its date on link 1; the server clock, started an
        // hour behind, must end within 120000 ms, two minutes, of ours.
        Home.waitFor(() -> MiniServer.VERSION.equals(dbm.getKnxLink(1).getVersion()) && !dbm.getKnxLink(1).getKnxerDate().isEmpty());
        Home.waitFor(() -> Math.abs(server.getClockOffset()) < 120_000);

        // push returns how many sessions got the telegram, exactly one here, and the alarm then
        // vibrates for 1000 ms.
        assertEquals(1, server.push("20/0/5", "01"));
        Home.waitFor(() -> rec.values.contains("20/0/5=01"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Home.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 1000);

        server.put("20/0/3", "01"); // RD: ReadKnxTask item by item waits for the FB
        assertEquals(Arrays.asList("on"), new ReadKnxTask(Arrays.asList(new ReadItem(dbm.getDevice(5), link, "ONOFF")), false)
                .execute().get(30, TimeUnit.SECONDS));
        // requestStatus sends a keep-alive; once its reply is in, the client must still count as
        // alive.
        KnxHomeServerClient client = (KnxHomeServerClient) KnxCommManager.getInstance().getLink(link);
        client.requestStatus();
        Home.waitFor(() -> !client.isAwaitingReply());
        assertTrue(client.isAlive());
    }

    @Test
    public void telegramsArrivingDuringReadsReachTheListenerOnce() throws Exception {
        GatewayInfo link = connect("USER=u;PASS=p;");
        // A positive push count shows that the server has a logged-in session, so pushes from now
        // on reach the client.
        Home.waitFor(() -> KnxCommManager.getInstance().getLink(link) != null && server.push("9/9/9", "00") > 0);
        KnxHomeServerClient client = (KnxHomeServerClient) KnxCommManager.getInstance().getLink(link);
        server.put("20/0/3", "01");
        ObjectBinding read = new ObjectBinding(new DatabaseManager(app).getDevice(5), true, "ONOFF", null);
        // 2000 distinct addresses, 26/0/0 up to 26/9/199 (i/200 gives the middle part, i%200 the
        // last), are pushed while the test thread keeps sending reads, so telegrams arrive in the
        // middle of reads.
        Thread bus = new Thread(() -> {
            for (int i = 0; i < 2000; i++)
                server.push("26/" + i / 200 + "/" + i % 200, "01");
        });
        bus.start();
        while (bus.isAlive())
            client.sendCommand(read);
        Home.waitFor(() -> rec.values.stream().filter(v -> v.startsWith("26/")).distinct().count() == 2000); // none lost
        assertEquals(2000, rec.values.stream().filter(v -> v.startsWith("26/")).count()); // none twice
    }

    @Test
    public void writeRequestCarriesTheLengthCodeOfItsMainNumber() {
        // The DLEN code follows the type's main number: 16 gives 4 and 1 gives 0.
        assertEquals("<knx>CMD=WR;GA=1/1/1;DLEN=4;VAL=48;</knx>", KnxMessage.writeRequest("1/1/1", "48", DatapointType.STRING_ASCII.getCode()).toString()); // main number 16
        assertEquals("<knx>CMD=WR;GA=1/1/1;DLEN=0;VAL=01;</knx>", KnxMessage.writeRequest("1/1/1", "01", DatapointType.SWITCH.getCode()).toString()); // main number 1
    }

    @Test
    public void wrongPasswordAndHashMismatchAreReported() throws Exception {
        connect("USER=u;PASS=wrong;");
        // A wrong password is reported as error type 1; after a fresh disconnect, a server
        // expecting another hash reports type 3.
        Home.waitFor(() -> rec.errors.contains(1));

        KnxCommManager.getInstance().disconnectAll();
        server.setExpectedHash("another-hash");
        connect("USER=u;PASS=p;");
        Home.waitFor(() -> rec.errors.contains(3));
    }

    @Test
    public void knxTestScreenSendsTypedMessageThroughFirstLink() throws Exception {
        GatewayInfo link = connect("USER=u;PASS=p;");
        Home.waitFor(() -> KnxCommManager.getInstance().getLink(link) != null && KnxCommManager.getInstance().getLink(link).isAlive());
        Home.waitFor(() -> server.push("9/9/9", "00") > 0); // logged in: the server ignores writes before that

        KnxTestActivity activity = Robolectric.buildActivity(KnxTestActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtGA)).setText("30/0/1");
        ((EditText) activity.findViewById(R.id.txtMsg)).setText("Hi");
        activity.findViewById(R.id.btnSend).performClick();
        // The send goes through the first connected link, here the only one; the expected hex
        // string is the value the server must store for the typed text.
        Home.waitFor(() -> "4869000000000000000000000000".equals(server.getWritten("30/0/1")));
    }

    @Test
    public void knxTestScreenSendsThroughTheMiniServerWhenTheFirstLinkIsAnother() throws Exception {
        // The demo simulator, given dummy port 1, connects first; the typed message must still
        // reach the mini-server.
        KnxCommManager.getInstance().connect(demoDb(app, "LOCAL=1;EXTERNAL=1;", "DEMO=1;"), null, app); // the demo simulator first
        GatewayInfo link = connect("USER=u;PASS=p;");
        Home.waitFor(() -> KnxCommManager.getInstance().getLink(link) != null && KnxCommManager.getInstance().getLink(link).isAlive());
        Home.waitFor(() -> server.push("9/9/9", "00") > 0);

        KnxTestActivity activity = Robolectric.buildActivity(KnxTestActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtGA)).setText("30/0/2");
        ((EditText) activity.findViewById(R.id.txtMsg)).setText("Hi");
        activity.findViewById(R.id.btnSend).performClick();
        Home.waitFor(() -> "4869000000000000000000000000".equals(server.getWritten("30/0/2")));
    }
}
