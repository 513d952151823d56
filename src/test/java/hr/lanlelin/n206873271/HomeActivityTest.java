package hr.lanlelin.n206873271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import radio.RadioStation;

public class HomeActivityTest extends RadioHarness {
	/**
	 * Both constants are written the way WebViewLoadEvent.asJsFunction writes them: a String
	 * argument is quoted, and a JSONObject appears as its JSON text.
	 */
	private static final String PLAYING = "javascript:state(\"STATE_PLAYING\")";
	private static final String META = "javascript:meta({\"StreamTitle\":\"Song\"})";
	/**
	 * A loopback URL that no test plays, used to ask about a stream other than the current one.
	 */
	private static final String OTHER = "http://127.0.0.1:1/";

	private final List<RadioStation> stations = new ArrayList<>();

	@After
	public void closeStations() throws Exception {
		for (RadioStation station : stations) {
			station.close();
		}
	}

	@Test
	public void startLoadsPageWithBridge() {
		assertEquals(HomeActivity.PAGE_URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(bridge.isAdded());
	}

	@Test
	public void playWithoutUrlCallsFailure() {
		// No stream URL has been set, so the failure function is called with no arguments.
		bridge.play("ok", "fail");
		assertEquals("javascript:fail()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void setStreamUrlCallsSuccess() {
		bridge.setStreamUrl(OTHER, "ok", "fail");
		assertEquals("javascript:ok()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aacStreamPlaysWithTitle() throws Exception {
		String url = play("tone.aac", "audio/aacp");
		await(PLAYING);
		// The first load after play is the idle state, which comes before any playing state.
		assertEquals(state("STATE_IDLE"), loads.get(0));
		await(META);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertTrue(await(() -> "Song".equals(text(shadowOf(notifications).getNotification(1), Notification.EXTRA_TEXT)), 10000));
		assertEquals(RadioStation.NAME, text(shadowOf(service.get()).getLastForegroundNotification(), Notification.EXTRA_TITLE));

		loads.clear();
		bridge.getStreamState("state", url);
		bridge.getStreamState("state", OTHER);
		bridge.getStreamMetadata("meta", url);
		bridge.getStreamMetadata("meta", OTHER);
		// Asking about the playing URL gives its state and its metadata. Asking about another URL
		// gives STATE_IDLE and no metadata call at all, which is why four calls yield three loads.
		assertEquals(List.of(PLAYING, state("STATE_IDLE"), META), loads);
	}

	@Test
	public void mp3StreamPlaysThroughMediaPlayer() throws Exception {
		// Gives any data source an empty MediaInfo, which the shadow player needs before it can
		// prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		play("tone.mp3", "audio/mpeg");
		await(PLAYING);
	}

	@Test
	public void stopLeavesForeground() throws Exception {
		String url = play("tone.aac", "audio/aac");
		bridge.stop("ok", "fail");
		// A stop that comes before any sound still unbinds from the service; the following play
		// binds again to the same station.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		play(url);
		await(PLAYING);
		loads.clear();
		bridge.stop("ok", "fail");
		// A stop during playback loads the stopped state and then the success function, in that
		// order.
		assertEquals(List.of(state("STATE_STOPPED"), "javascript:ok()"), loads);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void destroyDuringProbeDropsResult() throws Exception {
		play("tone.aac", "audio/aac");
		// Running posted work once lets the start begin before the service is destroyed. The wait
		// that follows only runs the looper for a second, so that late results arrive with no
		// service. service is set to null so tearDown does not destroy it a second time.
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
		service = null;
		await(() -> false, 1000);
	}

	@Test
	public void unreachableOrNotAudioStreamGivesError() throws Exception {
		int closedPort;
		// A socket opened and closed again leaves a port with nothing listening, so the connection
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		play("http://127.0.0.1:" + closedPort + "/");
		await(state("STATE_ERROR"));
		loads.clear();
		play("tone.aac", "text/html");
		await(state("STATE_ERROR"));
	}

	@Test
	public void networkLossPausesAndReturnResumes() throws Exception {
		play("tone.aac", "audio/aac");
		await(PLAYING);
		loads.clear();
		// EXTRA_NO_CONNECTIVITY set to true counts as losing the network; the later broadcast
		// without it counts as its return.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		await(state("STATE_UNKNOWN"));
		assertFalse(loads.contains(PLAYING));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(PLAYING);
	}

	private String play(String file, String contentType) throws Exception {
		// Port 0 has the station take a free port.
		RadioStation station = new RadioStation(0, new File("src/test/data", file), contentType, "Song");
		stations.add(station);
		return play(station.url());
	}

	private void await(String load) throws InterruptedException {
		assertTrue("timed out; loads: " + loads, await(() -> loads.contains(load), 10000));
	}

	private static String state(String name) {
		return "javascript:state(\"" + name + "\")";
	}
}
