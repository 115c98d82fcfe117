/*
 * Robolectric tests drive MainActivity against a local HTTP server that serves seeded random
 * bytes. Each test first starts the server, registers the real service binder and launches the
 * activity. The tests cover startup, full downloads with progress, speed and toast, cancelling a
 * slow download, error logging, early taps and recreation, and size formatting.
 */
package com.welrerio.ge.down;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.MaiCoolComic.R;
import com.sun.net.httpserver.HttpServer;
import com.welrerio.ge.service.DownManager;
import com.welrerio.ge.service.DownService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	HttpServer server;
	MainActivity activity;

	static byte[] bytes(int length) {
		byte[] body = new byte[length];
		// Seeding with the length makes the server and the assertions produce identical bytes for
		// each size.
		new Random(length).nextBytes(body);
		return body;
	}

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The path is either a byte count or "slow", which serves 50000 bytes.
			String path = exchange.getRequestURI().getPath().substring(1);
			byte[] body = bytes(path.equals("slow") ? 50000 : Integer.parseInt(path));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writes 1000-byte chunks; "slow" sleeps 20 ms each, so its 50 chunks take about
				// one second and leave time to cancel.
				for (int i = 0; i < body.length; i += 1000) {
					out.write(body, i, Math.min(1000, body.length - i));
					out.flush();
					LockSupport.parkNanos(path.equals("slow") ? 20000000 : 0);
				}
			}
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		// Lets the activity's bindService connect to a real DownService under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownService.class),
				Robolectric.buildService(DownService.class).create().get().onBind(null));
		activity = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage("com.MaiCoolComic")).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void await(BooleanSupplier done) throws InterruptedException {
		// Polls about 10 s at most, idling the main looper so UI updates posted by the listener
		// apply; on timeout it returns quietly and the next assertion fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void down(String path, String name) {
		activity.url.setText("http://127.0.0.1:" + server.getAddress().getPort() + path);
		activity.edit.setText(name);
		// Clicks the view the tests use to start a download.
		activity.findViewById(R.color.umeng_socialize_color_group).performClick();
	}

	@Test
	public void startsBoundWithViewsAndMenu() {
		assertNotNull(activity.downService);
		assertTrue(activity.findViewById(R.color.umeng_socialize_list_item_textcolor).isShown());
		assertTrue(activity.tv_downSpeed.isShown() && activity.pb_downloadbar.isShown() && activity.edit.isShown());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	@Test
	public void downloadsTwoFilesWithProgressSpeedAndToast() throws Exception {
		for (int length : new int[] { 2048, 3145728 }) {
			// For example, 2048 gives "2.0K" for both downloaded and total size, followed by 100%.
			String size = MainActivity.round(length), log = "\n已下载大小：" + size + "\n大小：" + size + "\n100%";
			down("/" + length, "f" + length);
			await(() -> log.contentEquals(activity.tv_down_mess.getText()));
			assertEquals(log, activity.tv_down_mess.getText().toString());
			File file = new File(activity.getExternalFilesDir(null), "f" + length);
			assertArrayEquals(bytes(length), Files.readAllBytes(file.toPath()));
			assertEquals(100, activity.pb_downloadbar.getProgress());
			// Speed text looks like "1.5K/s" or "2.93M/s".
			assertTrue(activity.tv_downSpeed.getText().toString().matches("\\d*\\.\\d+[KM]/s"));
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("文件名：f" + length));
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		File file = new File(activity.getExternalFilesDir(null), "slow");
		down("/slow", "slow");
		// Waits until the first bytes reach disk before clicking the view that cancels.
		await(() -> file.length() > 0);
		activity.findViewById(R.color.umeng_socialize_list_item_textcolor).performClick();
		Thread.sleep(1500);
		// After 1.5 s the file must stay partial, below the 50000 bytes served.
		assertTrue(file.length() > 0 && file.length() < 50000);
	}

	@Test
	public void badUrlAndEmptyNameAreLogged() throws Exception {
		// A malformed URL and then a valid URL with an empty name should each log one error under
		// the manager's tag.
		activity.url.setText("not a url");
		activity.findViewById(R.color.umeng_socialize_color_group).performClick();
		down("/10", "");
		String tag = DownManager.class.toString();
		await(() -> ShadowLog.getLogsForTag(tag).size() == 2);
		assertNotNull(ShadowLog.getLogsForTag(tag).get(1).throwable);
	}

	@Test
	public void tapsBeforeConnectAndRecreateKeepTheApp() {
		// Created without setup, so no service is bound; the clicks below must not crash.
		MainActivity early = Robolectric.buildActivity(MainActivity.class).create().get();
		assertNull(early.downService);
		early.findViewById(R.color.umeng_socialize_list_item_textcolor).performClick();
		early.findViewById(R.color.umeng_socialize_color_group).performClick();
		Robolectric.buildActivity(MainActivity.class).setup().recreate();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void roundConvertsBytesToKOrM() {
		// Zero gives an empty string, kilobytes get one decimal and megabytes two.
		assertEquals("", MainActivity.round(0));
		assertEquals("2.0K", MainActivity.round(2048));
		assertEquals("3.00M", MainActivity.round(3145728));
	}
}
