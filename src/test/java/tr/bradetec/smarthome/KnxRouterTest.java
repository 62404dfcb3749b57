package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import knx.model.GatewayInfo;
import knx.model.ObjectBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.ReadKnxTask;
import tr.bradetec.smarthome.tasks.WriteKnxTask;

/**
 * ROUTER link (KnxIpRouterConnection, calimero-core 2.2.1) against calimero-server 2.4 in its own JVM (jars copied to
 * target/knx-server by the pom) with an emulated KNX subnet, config src/test/resources/knx-server.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class KnxRouterTest {
    @Test
    public void writeThenReadThroughKnxIpTunnel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 and closing the socket finds a free UDP port for the server to take.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File cfg = File.createTempFile("knx-server", ".xml");
        cfg.deleteOnExit();
        // The config's udpPort placeholder is replaced with that port, and the result is written
        // to a temp file deleted on exit.
        Files.write(cfg.toPath(), new String(Files.readAllBytes(Paths.get("src/test/resources/knx-server.xml")), "UTF-8")
                .replace("udpPort=\"PORT\"", "udpPort=\"" + port + "\"").getBytes("UTF-8"));
        // Every file in target/knx-server goes on the classpath of the child java, which comes
        // from the same installation as this JVM.
        String cp = Arrays.stream(new File("target/knx-server").listFiles()).map(File::getPath).collect(Collectors.joining(File.pathSeparator));
        // Output and errors are discarded, so nothing needs to read the child's pipes.
        Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "tuwien.auto.calimero.server.Launcher", cfg.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // /proc lists a bound port as a colon and four hex digits followed by a space, so port
            // 3671 appears as :0E57 followed by a space; the server is up once either table shows
            // it.
            String bound = String.format(":%04X ", port);
            Home.waitFor(() -> udpTable().contains(bound));

            // Link 1 gets empty Parameters, the free port on both LOCAL and EXTERNAL and link type
            // ROUTER, all saved before the task connects.
            GatewayInfo link = KnxMiniServerTest.demoDb(app, "LOCAL=" + port + ";EXTERNAL=" + port + ";", "");
            link.setLinkType("ROUTER");
            DatabaseManager dbm = new DatabaseManager(app);
            dbm.saveKnxLink(link);
            // the local address the link binds to: the Wi-Fi address the app reads, here 127.0.0.1
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            // onNetworkChanged re-reads the shadowed network, so getLocalIp returns the loopback
            // address the link binds to.
            SmartHomeUtils.onNetworkChanged(app);
            assertEquals("127.0.0.1", SmartHomeUtils.getLocalIp());

            new InitReadWriteKnxTask(app, Arrays.asList(link)).execute();
            Home.waitFor(() -> KnxCommManager.getInstance().getLink(link) != null && KnxCommManager.getInstance().getLink(link).isAlive());
            ObjectBinding on = new ObjectBinding(dbm.getDevice(1), false, "ONOFF", "on");
            on.setOwner(link);
            // Both tasks are awaited for up to 30 seconds each; the read of device 1's ONOFF
            // returns on only if the written value went through the server.
            new WriteKnxTask(on).execute().get(30, TimeUnit.SECONDS);
            List<String> read = new ReadKnxTask(Arrays.asList(new ReadItem(dbm.getDevice(1), link, "ONOFF")), false).execute().get(30, TimeUnit.SECONDS);
            assertEquals(Arrays.asList("on"), read);
        } finally {
            KnxCommManager.getInstance().disconnectAll();
            // The launcher reads stop from its standard input; destroyForcibly is the fallback if
            // it does not exit in time.
            peer.getOutputStream().write("stop\n".getBytes());
            peer.getOutputStream().flush();
            if (!peer.waitFor(10, TimeUnit.SECONDS))
                peer.destroyForcibly();
        }
    }

    /**
     * Both UDP tables are joined; a read error gives an empty string, so waitFor simply polls
     * again.
     */
    private static String udpTable() {
        try {
            return new String(Files.readAllBytes(Paths.get("/proc/net/udp"))) + new String(Files.readAllBytes(Paths.get("/proc/net/udp6")));
        } catch (IOException e) {
            return "";
        }
    }
}
