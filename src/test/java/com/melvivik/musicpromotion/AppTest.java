package com.melvivik.musicpromotion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Helpers for driving the app as a user does, against the backend replacement.
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	static final String SONG_URL = "http://songhub.example/files/song.wav";

	interface Check {
		boolean ok() throws Exception;
	}

	// a page on this machine that answers each request with the next of its replies, the last
	// one again and again; a null reply drops the connection unanswered
	static class Replies {
		final HttpServer server;
		final AtomicInteger count = new AtomicInteger();

		Replies(String... replies) throws Exception {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				String reply = replies[Math.min(count.getAndIncrement(), replies.length - 1)];
				ex.getRequestBody().readAllBytes();
				if (reply != null) {
					byte[] body = reply.getBytes(StandardCharsets.UTF_8);
					ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
					ex.getResponseBody().write(body);
				}
				ex.close();
			});
			server.start();
			servers.add(server);
		}

		String url() {
			return "http://localhost:" + server.getAddress().getPort() + "/PHPFiles/page.php";
		}

		int count() {
			return count.get();
		}
	}

	static final List<HttpServer> servers = new ArrayList<HttpServer>();

	@After
	public void stopServers() {
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
	}

	@Before
	public void freshApp() {
		// the app keeps its state in static fields, which outlive one test
		MainMenu.loggedIn = 0;
		MainMenu.USER_NAME = null;
		MainMenu.DOWNLOAD_COUNT = 0;
		MainMenu.downloadFlag = 0;
		MainMenu.serviceRunning = 0;
		MainMenu.radioFlag = 0;
		MainMenu.ll2 = null;
		SongList.ll = null;
		SongList.theclass = null;
		SongList.bitmap = null;
		// the device's media player needs to know the song
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG_URL), new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	// runs the main looper until the check holds
	static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (check.ok())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
		}
	}

	static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// half a second of the app's time, with its tasks running
	static void soon() throws Exception {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	// the few seconds after which a failed request is made again
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	static void noDialogShows() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	static <T extends Activity> T launch(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	// opens the screen the activity started last
	static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		return started(from, expected).setup().get();
	}

	// the screen the activity started last, built from its intent and not yet created
	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		return Robolectric.buildActivity(expected, intent);
	}

	// runs the service the app started last, as the system would
	static MyService startedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null)
			fail("no service started");
		MyService service = Robolectric.buildService(MyService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	static MediaPlayer player() {
		return MyService.mediaPlayer;
	}

	static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// taps the button or text that shows the given words
	static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			fail("no view shows " + text);
		view.performClick();
	}

	static void click(View root, String text) {
		View view = find(root, text);
		if (view == null)
			fail("no view shows " + text);
		view.performClick();
	}

	// the row a list shows at a position, as its adapter makes it
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	// logged in as a user who logged in before (every screen reads the preferences)
	static void loggedIn(String user) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit()
				.putInt("LOGGED_IN", 1).putString("USER_NAME", user).commit();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static android.widget.PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void stop(Service service) {
		service.onDestroy();
	}
}
