/*
 * Robolectric tests of the LAN scan on the database download screen. Each test first requires
 * every network interface to be loopback or down, and is skipped otherwise. It then answers the
 * scan with either a MiniServer's discovery responder or a raw UDP socket on port 9998, and drives
 * the scan dialog. The first two tests wait for the found list to fill, pick its first entry and
 * check that the IP reaches txtMiniServerIP; the second does this across an activity recreate. The
 * third answers only after Back closed the dialog. Every server is released in finally or
 * try-with-resources.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.NetworkInterface;
import java.util.Collections;

import miniserver.MiniServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The LAN scan broadcasts: run it in a network namespace of its own with only loopback up (README's test
 * command); elsewhere it is skipped so no broadcast leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanMiniServerTest {
	/**
	 * assumeTrue inside the loop marks the whole test as skipped, not failed, at the first
	 * interface that is up and not loopback; with only lo up, every check passes.
	 */
	static void assumeLoopbackOnly() throws Exception {
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			assumeTrue("not in a loopback-only namespace", i.isLoopback() || !i.isUp());
	}

	@Test
	public void scanFindsTheMiniServerAndFillsItsIp() throws Exception {
		assumeLoopbackOnly();
		// Discovery is started before the scan button is clicked, and stop in the finally block
		// runs even when an assertion fails.
		MiniServer server = new MiniServer(0, "admin", "secret", Home.DEMO, null);
		server.startDiscovery();
		try {
			DwlDbActivity a = ConfigDownloadTest.openDwlDb();
			a.findViewById(R.id.btnScan).performClick();
			// idle runs the work the click posted, so the latest dialog read next is the scan
			// dialog.
			Home.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			RadioGroup found = (RadioGroup) dialog.findViewById(R.id.radiobuttons);
			// Replies arrive on another thread, so the test polls until a radio button exists
			// rather than asserting at once.
			Home.waitFor(() -> found.getChildCount() > 0);
			// An entry joins the replying address and the discovered name with " - ".
			assertEquals("127.0.0.1 - MiniServer", ((RadioButton) found.getChildAt(0)).getText().toString());
			dialog.findViewById(R.id.btnOk).performClick();
			assertEquals("127.0.0.1", Home.text(a, R.id.txtMiniServerIP));
		} finally {
			server.stop();
		}
	}

	@Test
	public void afterARotationTheChosenServerFillsTheIp() throws Exception {
		assumeLoopbackOnly();
		MiniServer server = new MiniServer(0, "admin", "secret", Home.DEMO, null);
		server.startDiscovery();
		try {
			MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
			menu.findViewById(R.id.btnOpenDwlDb).performClick();
			// The new DwlDbActivity is built from the intent the menu's button started, so it gets
			// the same extras as when a user opens it.
			ActivityController<DwlDbActivity> c = Robolectric.buildActivity(DwlDbActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
			c.get().findViewById(R.id.btnScan).performClick();
			Home.idle();
			Home.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnStartStop)); // stop
			c.recreate(); // the dialog comes back on a new instance
			Dialog dialog = ShadowDialog.getLatestDialog();
			Home.click(dialog.findViewById(R.id.btnStartStop)); // scan again
			RadioGroup found = (RadioGroup) dialog.findViewById(R.id.radiobuttons);
			Home.waitFor(() -> found.getChildCount() > 0);
			Home.click(dialog.findViewById(R.id.btnOk));
			// c.get() now returns the recreated instance, so the chosen IP must reach it and not
			// the destroyed one.
			assertEquals("127.0.0.1", Home.text(c.get(), R.id.txtMiniServerIP));
		} finally {
			server.stop();
		}
	}

	@Test
	public void backDuringAScanEndsItBeforeALateReply() throws Exception {
		assumeLoopbackOnly();
		// Binding port 9998 lets this socket receive the scan's request itself; try-with-resources
		// closes it even if receive times out.
		try (DatagramSocket server = new DatagramSocket(9998)) {
			server.setSoTimeout(30000); // an earlier scan may still hold the tasks' thread
			ConfigDownloadTest.openDwlDb().findViewById(R.id.btnScan).performClick();
			Home.idle();
			DatagramPacket request = new DatagramPacket(new byte[100], 100);
			// receive blocks until the request arrives, so Back is only pressed once the scan is
			// known to be running.
			server.receive(request);
			ShadowDialog.getLatestDialog().onBackPressed();
			Home.idle();
			byte[] reply = "<discovery><name>MiniServer</name></discovery>".getBytes();
			// The reply goes to the request's source address, where the scan is listening.
			server.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			// The sleep gives the late reply time to arrive before the last idle, which runs
			// anything the scan still posted.
			Thread.sleep(500);
			Home.idle(); // no result for the closed dialog
		}
	}
}
