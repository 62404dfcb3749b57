/*
 * Robolectric tests for each way the app replaces its database: a TLS download from the mini
 * server, an HTTP download, a PC-tool session, and backup with restore, plus an app update that
 * must pass a signature check. Helpers open the screens from the menu or the settings' last tab,
 * type into fields and wait until the action button is enabled again, which marks the end of the
 * background work. Each server runs locally on a free port and is stopped in finally. Error cases
 * check the status text and that the database is left as it was.
 */
package tr.bradetec.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.bradetec.smarthome.Home.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import miniserver.MiniServer;
import pctool.PcTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tr.bradetec.smarthome.database.DatabaseManager;

/** Configuration download: mini server (TLS), web and PC-tool downloads, backup/restore, app update. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadTest {
	static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** The menu's warning button (empty database) opens the download screen. */
	static DwlDbActivity openDwlDb() {
		// With an empty database the menu shows the download warning button, whose click starts
		// DwlDbActivity; the started intent is passed on so the activity gets its extras.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.btnOpenDwlDb).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return Robolectric.buildActivity(DwlDbActivity.class, intent).setup().get();
	}

	/** Settings, tab "other", then the button with the given id. */
	static <T extends Activity> T openFromSettings(Class<T> type, int button) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The last action-bar tab holds the other settings and their buttons.
		settings.getActionBar().setSelectedNavigationItem(settings.getActionBar().getTabCount() - 1);
		settings.findViewById(button).performClick();
		return Robolectric.buildActivity(type, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	static void download(DwlDbActivity a, int port, String password) throws Exception {
		a.findViewById(R.id.tvMiniServerIP).performLongClick();
		type(a, R.id.txtMiniServerIP, "127.0.0.1");
		type(a, R.id.txtMiniServerPort, "" + port);
		a.findViewById(R.id.btnDownload).performClick();
		// Download first asks for the login; child 0 of its view is the user and child 1 the
		// password.
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup form = (ViewGroup) shadowOf(login).getView();
		((EditText) form.getChildAt(0)).setText("admin");
		((EditText) form.getChildAt(1)).setText(password);
		Home.click(login, DialogInterface.BUTTON_POSITIVE);
		// The download button is disabled while the download runs, so its return to enabled marks
		// the end.
		waitFor(() -> a.findViewById(R.id.btnDownload).isEnabled());
	}

	@Test
	public void miniServerDownloadReplacesDatabaseAndReloadsMenu() throws Exception {
		// Port 0 lets the system pick a free port, read back with getPort; the server holds the
		// given user, password and the demo database file.
		MiniServer server = new MiniServer(0, "admin", "secret", DEMO, null);
		server.start();
		try {
			DwlDbActivity a = openDwlDb();
			download(a, server.getPort(), "secret");
			assertEquals(a.getString(R.string.msgDwlDbOK), text(a, R.id.tvStatus));
			AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.msgDbUpdated), shadowOf(done).getMessage().toString());
			// the demo link's LOCAL address is 127.0.0.1: it takes the typed credentials
			assertEquals("admin", new DatabaseManager(a).getAllKnxLinks().get(0).getUser());
			Home.click(done, DialogInterface.BUTTON_POSITIVE);
			Intent menuIntent = shadowOf(a).getNextStartedActivity();
			assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
			MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
			// The reloaded menu shows all 14 main-menu entries of the demo database.
			assertEquals(14, ((GridView) menu.findViewById(R.id.gridview)).getAdapter().getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void wrongPasswordOrCutStreamIsAnErrorAndKeepsTheDatabase() throws Exception {
		// the second server announces 13312 bytes, then fails reading its file and closes the stream
		MiniServer server = new MiniServer(0, "admin", "secret", DEMO, null);
		MiniServer cut = new MiniServer(0, "admin", "secret", new File("missing.db") {
			public long length() {
				return 13312;
			}
		}, null);
		server.start();
		cut.start();
		try {
			DwlDbActivity a = openDwlDb();
			// A wrong password gets its own status text, distinct from the general error.
			download(a, server.getPort(), "wrong");
			assertEquals(a.getString(R.string.msgDwlDbPasswordNotOK), text(a, R.id.tvStatus));
			download(a, cut.getPort(), "secret");
			assertEquals(a.getString(R.string.msgDwlDbError), text(a, R.id.tvStatus));
			// no success dialog: the latest one is still the login
			assertEquals(a.getString(R.string.enterMiniserverPassword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// The database openDwlDb found empty is still empty after both failures.
			assertTrue(new DatabaseManager(a).getMainMenus().isEmpty());
		} finally {
			server.stop();
			cut.stop();
		}
	}

	/** A TLS server that answers the first request of one connection with reply, then closes it or (open) keeps it. */
	static ServerSocket answer(String reply, boolean open) throws Exception {
		// The socket uses the mini server's TLS setup from the stub keystore, a backlog of 1 and
		// the loopback address.
		ServerSocket s = MiniServer.serverContext(new File("stubs/miniserver/miniserver.p12")).getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				Socket c = s.accept();
				// One read of up to 1000 bytes takes in the request before the reply is sent.
				c.getInputStream().read(new byte[1000]);
				c.getOutputStream().write(reply.getBytes());
				if (!open)
					c.close();
			} catch (Exception e) {
			}
		}).start();
		return s;
	}

	@Test
	public void infoWithoutFileSizeOrUnwritableDatabaseIsAnError() throws Exception {
		// busy sends an ERR reply and leaves its connection open; silent closes without sending a
		// byte.
		ServerSocket busy = answer("<knx>ERR=BUSY;</knx>", true), silent = answer("", false);
		MiniServer server = new MiniServer(0, "admin", "secret", DEMO, null);
		server.start();
		try {
			DwlDbActivity a = openDwlDb();
			download(a, busy.getLocalPort(), "secret");
			assertEquals(a.getString(R.string.msgDwlDbError), text(a, R.id.tvStatus));
			// The value after ERR= is shown as the error detail.
			assertEquals("BUSY", text(a, R.id.tvErrDetail));
			download(a, silent.getLocalPort(), "secret");
			assertEquals(a.getString(R.string.msgDwlDbError), text(a, R.id.tvStatus));
			// all bytes received, but the database file cannot be written: a directory stands in its place
			File db = a.getDatabasePath("smart_home");
			// Replacing the file with a directory of the same name makes the final write fail.
			db.delete();
			db.mkdir();
			download(a, server.getPort(), "secret");
			assertEquals(a.getString(R.string.msgDwlDbError), text(a, R.id.tvStatus));
			// Still no success dialog followed, so the database was not reported as updated.
			assertEquals(a.getString(R.string.enterMiniserverPassword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			busy.close();
			silent.close();
			server.stop();
		}
	}

	static HttpServer serve(String path, byte[] body) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// createContext matches paths by prefix, so /missing.db finds no handler and gets a 404,
		// while the database path gets status 200 with the body's exact length.
		http.createContext(path, x -> {
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		return http;
	}

	/**
	 * Declared here for activities; a method declared in the class hides statically imported
	 * methods of the same name, so dialog clicks are written Home.click.
	 */
	static void click(Activity a, int button) throws Exception {
		a.findViewById(button).performClick();
		waitFor(() -> a.findViewById(button).isEnabled());
	}

	@Test
	public void webDownloadReplacesDatabaseAndMissingFileIsAnError() throws Exception {
		byte[] db = Files.readAllBytes(DEMO.toPath());
		HttpServer http = serve("/smarthome.db", db);
		try {
			DownloadDbActivity a = openFromSettings(DownloadDbActivity.class, R.id.btnDownloadDbFromTcp);
			String base = "http://127.0.0.1:" + http.getAddress().getPort();
			type(a, R.id.txtDownloadUrl, base + "/missing.db");
			click(a, R.id.btnDownload);
			// A failed download shows the error text followed by more, hence the prefix check.
			assertTrue(text(a, R.id.tvResult).startsWith(a.getString(R.string.msgDwlDbError)));
			type(a, R.id.txtDownloadUrl, base + "/smarthome.db");
			click(a, R.id.btnDownload);
			assertEquals(a.getString(R.string.msgDwlDbOK), text(a, R.id.tvResult));
			// The downloaded demo database now gives 14 main menus.
			assertEquals(14, new DatabaseManager(a).getMainMenus().size());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void pcToolUploadsThenDownloadsTheDatabase() throws Exception {
		byte[] db = Files.readAllBytes(DEMO.toPath());
		// The local database becomes the demo minus the SKETCH menu, and second is built from that
		// file, so it carries 13 main menus while pc holds the full demo bytes.
		demoDb();
		sql("DELETE FROM main_menu WHERE MenuKey='SKETCH'");
		PcTool pc = new PcTool(0, db), second = new PcTool(0, Files.readAllBytes(ctx().getDatabasePath("smart_home").toPath()));
		ServerSocket tool = new ServerSocket(0);
		new Thread(() -> { // two sessions on one connection: the second upload (one category fewer) replaces the first
			try (Socket s = tool.accept()) {
				pc.runSession(s);
				second.runSession(s);
			} catch (IOException e) {
			}
		}).start();
		try {
			DownloadDbActivity a = openFromSettings(DownloadDbActivity.class, R.id.btnDownloadDbFromTcp);
			// The radio button switches the screen from URL download to the PC-tool connection.
			a.findViewById(R.id.rbDwlFromTcp).performClick();
			type(a, R.id.txtRemoteIP, "127.0.0.1");
			type(a, R.id.txtRemotePort, "" + tool.getLocalPort());
			click(a, R.id.btnConnect);
			// The tool received an info reply first, then answered the upload with OK.
			assertTrue(pc.lastInfo().startsWith("<ResInfo><DbVer>"));
			assertEquals("<ResUploadFile>OK</ResUploadFile>", pc.uploadReply());
			assertEquals(13, new DatabaseManager(a).getMainMenus().size());
			// The second session read back the database exactly as it now is on the device.
			assertArrayEquals(Files.readAllBytes(a.getDatabasePath("smart_home").toPath()), second.downloaded());
		} finally {
			pc.stop();
			second.stop();
			tool.close();
		}
	}

	@Test
	public void backupThenRestoreCopiesTheDatabase() throws Exception {
		demoDb();
		File file = ctx().getDatabasePath("smart_home");
		DownloadDbActivity a = openFromSettings(DownloadDbActivity.class, R.id.btnDownloadDbFromTcp);
		// Backup asks for confirmation, then writes a file starting with DB_smarthome_ among the
		// app's files.
		a.findViewById(R.id.btnBackup).performClick();
		Home.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		String backup = a.fileList()[0];
		assertTrue(backup.startsWith("DB_smarthome_"));
		// Truncating the database to zero bytes leaves the menus to come back only from the
		// restore.
		Files.write(file.toPath(), new byte[0]);
		a.findViewById(R.id.btnRestore).performClick();
		Home.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Restore copied the backup over it, giving the 14 demo menus again.
		assertEquals(14, new DatabaseManager(a).getMainMenus().size());
	}

	@Test
	public void appDownloadGoesToTheInstallerOnlyWhenSignedLikeTheApp() throws Exception {
		// The served body is three bytes, not a signed archive, so the first check fails.
		HttpServer http = serve("/smarthome.apk", "APK".getBytes());
		try {
			DownloadAppActivity a = openFromSettings(DownloadAppActivity.class, R.id.btnDownloadApp);
			type(a, R.id.txtDownloadUrl, "http://127.0.0.1:" + http.getAddress().getPort() + "/smarthome.apk");
			a.findViewById(R.id.btnDownload).performClick();
			waitFor(() -> text(a, R.id.tvResult).equals("Dosya imzası doğrulanamadı."));
			// A failed check starts no installer.
			assertNull(shadowOf(a).getNextStartedActivity());
			// what the system's package parser reports for an archive signed like the installed app
			File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "smarthome.apk");
			// Giving the downloaded archive and the installed package the same signature array
			// makes the next check pass.
			Signature[] signer = { new Signature("0102") };
			PackageInfo info = new PackageInfo();
			info.packageName = a.getPackageName();
			info.signatures = signer;
			shadowOf(a.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
			shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = signer;
			a.findViewById(R.id.btnDownload).performClick();
			waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent install = shadowOf(a).getNextStartedActivity();
			// The installer is started with ACTION_VIEW, the package-archive type and the
			// downloaded file in the public Downloads folder.
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(apk.getPath(), install.getData().getPath());
		} finally {
			http.stop(0);
		}
	}
}
