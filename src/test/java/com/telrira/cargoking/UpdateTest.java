package com.telrira.cargoking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;
import com.telrira.server.UpdateServer;
import com.telrira.utils.UpdateInterface;
import com.telrira.utils.Updater;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static int port;
	private UpdateServer server;
	private File build;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the update.url setting points the app at the stand-in on this machine
	@BeforeClass
	public static void pointAtStandIn() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		System.setProperty("update.url", "http://127.0.0.1:" + port + "/");
	}

	/**
	 * Frees the shared port so the next test can bind it.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void serve(String latest, boolean withBuild) throws IOException {
		if (server != null) {
			server.stop();
		}
		build = new File(tmp.getRoot(), "cargoking-" + latest + ".apk");
		if (withBuild) {
			Files.write(build.toPath(), "the new build".getBytes());
		}
		server = new UpdateServer(port, latest, build);
	}

	// android-async-http answers through the main looper
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds with a 20 ms sleep, about ten seconds of waiting; idle() runs the
		// callbacks posted to the main looper, and the sleep gives the network thread time to
		// answer.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private static AlertDialog waitForDialog(String title) throws InterruptedException {
		// Matches on the title because an earlier dialog may still be the latest one;
		// String.valueOf turns the CharSequence title into a String for the comparison.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs whatever the click posted to the main looper before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sameVersionContinues() throws Exception {
		serve(Config.getInstance().version, true);
		UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		waitFor(activity::isFinishing);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("ON CONTINUE", ShadowLog.getLogsForTag("FAIL").get(0).msg);
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		serve("1.1", true);
		UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		tap(waitForDialog("更新提示"), DialogInterface.BUTTON_POSITIVE);
		waitFor(activity::isFinishing);

		// The download must land in the files dir as temp.apk with the served bytes, and the
		// install intent must point at that file.
		File saved = new File(activity.getFilesDir(), "temp.apk");
		assertArrayEquals(Files.readAllBytes(build.toPath()), Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(saved), install.getData());
	}

	@Test
	public void cancelClosesWithoutDownload() throws Exception {
		serve("1.1", true);
		UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		tap(waitForDialog("更新提示"), DialogInterface.BUTTON_NEGATIVE);
		// No waitFor is needed here, since tap() has already idled the looper.
		assertTrue(activity.isFinishing());
		assertFalse(new File(activity.getFilesDir(), "temp.apk").exists());
	}

	@Test
	public void failedDownloadShowsError() throws Exception {
		// No build file, so the download gets a 404.
		serve("1.1", false);
		UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		tap(waitForDialog("更新提示"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog error = waitForDialog("错误");
		assertEquals("升级失败", String.valueOf(shadowOf(error).getMessage()));
		// The activity stays open until the error dialog is acknowledged.
		assertFalse(activity.isFinishing());
		tap(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noServerCloses() throws Exception {
		// No server is started, so nothing listens on the port and the check fails to connect.
		UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		waitFor(activity::isFinishing);
		assertEquals("ON CANCEL", ShadowLog.getLogsForTag("CANCEL").get(0).msg);
	}

	@Test
	public void isNeedUpdateTellsTheGame() throws Exception {
		List<String> calls = new ArrayList<String>();
		// The proxy records the name of each callback method in call order.
		UpdateInterface callback = (UpdateInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UpdateInterface.class }, (proxy, method, args) -> calls.add(method.getName()));
		RequestParams params = new RequestParams();
		params.put("project", "cargoking");
		params.put("version", "1.0");
		Context context = RuntimeEnvironment.getApplication();

		serve("1.1", true);
		Updater.isNeedUpdate(params, "1.0", context, callback);
		waitFor(() -> calls.size() == 1);
		serve("1.0", true);
		Updater.isNeedUpdate(params, "1.0", context, callback);
		waitFor(() -> calls.size() == 2);
		// Stopping and clearing it frees the port for answer() and keeps stopServer from stopping
		// it twice.
		server.stop();
		server = null;

		// a reply that lacks a field, and one that is not an object
		for (String reply : new String[] { "{\"update\":true}", "[]" }) {
			HttpServer bad = answer(reply);
			// Captured here so the wait looks for exactly one more callback after this request.
			int before = calls.size();
			try {
				Updater.isNeedUpdate(params, "1.0", context, callback);
				waitFor(() -> calls.size() > before);
			} finally {
				bad.stop(0);
			}
		}
		// Newer version gives needUpdate, the same version gives onContinue, and both malformed
		// replies give onCancel.
		assertEquals(List.of("needUpdate", "onContinue", "onCancel", "onCancel"), calls);
	}

	@Test
	public void replyNotAnObjectCloses() throws Exception {
		// A JSON string where an object is expected.
		HttpServer bad = answer("\"no update\"");
		try {
			UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
			waitFor(activity::isFinishing);
			assertEquals("ON CANCEL", ShadowLog.getLogsForTag("CANCEL").get(0).msg);
		} finally {
			bad.stop(0);
		}
	}

	private static HttpServer answer(String reply) throws IOException {
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		bad.createContext("/", ex -> {
			byte[] body = reply.getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		bad.start();
		return bad;
	}
}
