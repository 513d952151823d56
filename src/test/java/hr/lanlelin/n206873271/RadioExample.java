/*
 * Runs the app against the stream named by the system property stream for the number of seconds in
 * the property seconds, which defaults to 5. It then asks the bridge for state and metadata,
 * stops, and prints every javascript: URL that was loaded, along with the title and text of
 * notification 1.
 */
package hr.lanlelin.n206873271;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;

/**
 * The app under Robolectric, driven as its page does; see README.md.
 */
public class RadioExample extends RadioHarness {
	@Test
	public void run() throws Exception {
		String url = play(System.getProperty("stream"));
		await(() -> false, Long.getLong("seconds", 5) * 1000);
		bridge.getStreamState("state", url);
		bridge.getStreamMetadata("meta", url);
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		bridge.stop("ok", "fail");
		loads.forEach(System.out::println);
		System.out.println("notification: " + text(notification, Notification.EXTRA_TITLE) + " / " + text(notification, Notification.EXTRA_TEXT));
	}
}
