/*
 * Hosts the bundled HTML page in a WebView with JavaScript enabled and exposes the audio player
 * bridge to it under the bridge's interface name. The bridge is a retained fragment looked up by
 * tag, so when the activity is recreated the existing instance is attached to the new WebView.
 * While the activity is resumed, it listens on the shared bus and loads the URL of each
 * WebViewLoadEvent into the WebView. This is how the bridge's javascript: callbacks reach the
 * page.
 */
package hr.lanlelin.n206873271;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;

import hr.lanlelin.n206873271.audio.AudioPlayerFragment;
import hr.lanlelin.n206873271.audio.AudioPlayerJavascriptInterface;
import hr.lanlelin.n206873271.event.BusProvider;
import hr.lanlelin.n206873271.event.WebViewLoadEvent;

/**
 * Shows the app's page in a WebView that holds the audio player bridge.
 */
public class HomeActivity extends FragmentActivity {
	public static final String PAGE_URL = "file:///android_asset/index.html";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);

		// The retained fragment outlives the activity, so it is added only once.
		FragmentManager fm = getSupportFragmentManager();
		AudioPlayerJavascriptInterface player = (AudioPlayerJavascriptInterface) fm.findFragmentByTag(AudioPlayerFragment.TAG);
		if (player == null) {
			player = new AudioPlayerJavascriptInterface();
			fm.beginTransaction().add(player, AudioPlayerFragment.TAG).commit();
		}
		// The interface must be added before loadUrl, because WebView makes it visible to the page
		// only from the next load on.
		webView.addJavascriptInterface(player, AudioPlayerJavascriptInterface.JS_INTERFACE_NAME);
		webView.loadUrl(PAGE_URL);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Otto does not queue events, so loads posted while the activity is paused are dropped.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onWebViewLoad(WebViewLoadEvent event) {
		webView.loadUrl(event.getUrl());
	}
}
