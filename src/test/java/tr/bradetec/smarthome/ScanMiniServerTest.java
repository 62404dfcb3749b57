package tr.bradetec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.net.NetworkInterface;
import java.util.Collections;

import miniserver.MiniServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The LAN scan broadcasts: run it in a network namespace of its own with only loopback up (README's test
 * command); elsewhere it is skipped so no broadcast leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanMiniServerTest {
	@Test
	public void scanFindsTheMiniServerAndFillsItsIp() throws Exception {
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			assumeTrue("not in a loopback-only namespace", i.isLoopback() || !i.isUp());
		MiniServer server = new MiniServer(0, "admin", "secret", Home.DEMO, null);
		server.startDiscovery();
		try {
			DwlDbActivity a = ConfigDownloadTest.openDwlDb();
			a.findViewById(R.id.btnScan).performClick();
			Home.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			RadioGroup found = (RadioGroup) dialog.findViewById(R.id.radiobuttons);
			Home.waitFor(() -> found.getChildCount() > 0);
			assertEquals("127.0.0.1 - MiniServer", ((RadioButton) found.getChildAt(0)).getText().toString());
			dialog.findViewById(R.id.btnOk).performClick();
			assertEquals("127.0.0.1", Home.text(a, R.id.txtMiniServerIP));
		} finally {
			server.stop();
		}
	}
}
