/*
 * Base for the Robolectric tests. Before each test, it sets up HomeActivity, takes the WebView as
 * the first child of the content view and fetches the bridge registered under seAudioPlayer. It
 * then subscribes a collector to the shared bus and registers the callback names state and meta.
 * play() builds AudioPlayerService once and has Robolectric hand the service's binder to
 * bindService calls for it. The main looper runs only inside await(), so queued posts and
 * callbacks run on the test thread there. Teardown unregisters the collector before destroying the
 * activity and the service.
 */
package hr.lanlelin.n206873271;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;

import hr.lanlelin.n206873271.audio.AudioPlayerJavascriptInterface;
import hr.lanlelin.n206873271.audio.AudioPlayerService;
import hr.lanlelin.n206873271.event.BusProvider;
import hr.lanlelin.n206873271.event.WebViewLoadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts HomeActivity and collects the javascript: URLs that its bridge has the WebView load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioHarness {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<String> loads = new ArrayList<>();
	protected ActivityController<HomeActivity> activity;
	protected ServiceController<AudioPlayerService> service;
	protected WebView webView;
	protected AudioPlayerJavascriptInterface bridge;

	// Otto finds no inherited @Subscribe methods, hence an object of its own.
	private final Object collector = new Object() {
		@Subscribe
		public void onLoad(WebViewLoadEvent event) {
			loads.add(event.getUrl());
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(HomeActivity.class).setup();
		webView = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
		bridge = (AudioPlayerJavascriptInterface) shadowOf(webView).getJavascriptInterface("seAudioPlayer");
		BusProvider.getInstance().register(collector);
		bridge.registerStreamStateCallback("state");
		bridge.registerStreamMetadataCallback("meta");
	}

	@After
	public void tearDown() throws Exception {
		BusProvider.getInstance().unregister(collector);
		activity.pause().stop().destroy();
		if (service != null) {
			service.destroy();
		}
	}

	// Binds the bridge to a service that Robolectric built.
	protected String play(String url) {
		if (service == null) {
			service = Robolectric.buildService(AudioPlayerService.class).create();
			// onBind(null) supplies the binder that every later bind for this component receives.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
		}
		bridge.setStreamUrl(url, "ok", "fail");
		bridge.play("ok", "fail");
		return url;
	}

	// Runs the main looper until the condition holds (true) or the time is up (false).
	protected boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		// Checks the condition, then the deadline, then runs the main looper and sleeps 20 ms. A
		// wait of 10000 ms therefore allows roughly 500 rounds, and a condition that is never true
		// simply runs the looper for the given time.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	protected static String text(Notification notification, String key) {
		// A missing notification gives null, but a missing extra gives the string "null", because
		// String.valueOf(Object) is used.
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(key));
	}
}
