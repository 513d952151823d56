/*
 * Exposes the fragment's playback control to page JavaScript under the name seAudioPlayer. Each
 * method takes names of JavaScript callbacks. Results come back by posting a WebViewLoadEvent on
 * the event bus rather than by return values. While the fragment is resumed, it also subscribes to
 * the service's state and metadata events and forwards them to the registered callbacks. Numeric
 * states are turned into names through stateNames.
 */
package hr.lanlelin.n206873271.audio;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hr.lanlelin.n206873271.audio.event.AudioMetadataChangedEvent;
import hr.lanlelin.n206873271.audio.event.AudioStateChangedEvent;
import hr.lanlelin.n206873271.event.BusProvider;
import hr.lanlelin.n206873271.event.MainThreadBus;
import hr.lanlelin.n206873271.event.WebViewLoadEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerJavascriptInterface extends AudioPlayerFragment {

	public static final String JS_INTERFACE_NAME = "seAudioPlayer";

	public static final String STATE_UNKNOWN = "STATE_UNKNOWN";

	/**
	 * Holds the last stream title seen and is reused for every metadata reply. getStreamMetadata
	 * therefore returns that title until a new one arrives.
	 */
	private final JSONObject metadata = new JSONObject();

	private final Bus bus = new MainThreadBus(BusProvider.getInstance());

	private static final SparseArray<String> stateNames;
	static {
		stateNames = new SparseArray<>();
		stateNames.put(AudioPlayerService.STATE_IDLE, "STATE_IDLE");
		// STATE_PREPARING is reported to JavaScript as "STATE_IDLE". STATE_PAUSE has no entry, so
		// it falls back to STATE_UNKNOWN.
		stateNames.put(AudioPlayerService.STATE_PREPARING, "STATE_IDLE");
		stateNames.put(AudioPlayerService.STATE_PLAY, "STATE_PLAYING");
		stateNames.put(AudioPlayerService.STATE_STOP, "STATE_STOPPED");
		stateNames.put(AudioPlayerService.STATE_ERROR, "STATE_ERROR");
	}

	private String stateCallback;
	private String metadataCallback;
	
	@Override
	public void onResume() {
		super.onResume();

		// Events are forwarded only between onResume and onPause. Otto also calls any registered
		// @Produce methods here, so the current state and metadata arrive on registration.
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		bus.unregister(this);
	}

	@Subscribe
	public void onStateChange(AudioStateChangedEvent event) {
		if (!TextUtils.isEmpty(stateCallback)) {
			// Any code missing from stateNames is reported as STATE_UNKNOWN.
			String state = stateNames.get(event.getState(), STATE_UNKNOWN);
			bus.post(WebViewLoadEvent.asJsFunction(stateCallback, state));
		}
	}

	@Subscribe
	public void onMetadataChange(AudioMetadataChangedEvent event) {
		// Needs both a registered callback and a metadata bundle. An empty or missing title sends
		// nothing.
		if (!TextUtils.isEmpty(metadataCallback) && event.getMetadata() != null) {
			String streamTitle = event.getMetadata().getString(AudioPlayerService.METADATA_STREAM_TITLE);
			
			if (!TextUtils.isEmpty(streamTitle)) {
				try {
					metadata.put(AudioPlayerService.METADATA_STREAM_TITLE, streamTitle);
					bus.post(WebViewLoadEvent.asJsFunction(metadataCallback, metadata));
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	@JavascriptInterface
	public void setStreamUrl(String streamUrl, String success, String failure) {
		// Only stages the URL, so playback does not change until play is called. The success
		// callback is posted every time.
		setStreamUrl(streamUrl);
		bus.post(WebViewLoadEvent.asJsFunction(success));
	}

	@JavascriptInterface
	public void play(String success, String failure) {
		boolean started = startPlayback();
		// startPlayback is false only when no URL is set or staged. True means a bind was
		// requested, not that audio is playing; progress arrives through the state callback.
		bus.post(WebViewLoadEvent.asJsFunction(started ? success : failure));
	}

	@JavascriptInterface
	public void stop(String success, String failure) {
		stopPlayback();
		bus.post(WebViewLoadEvent.asJsFunction(success));
	}

	@JavascriptInterface
	public void getStreamState(String callback, String streamUrl) {
		// Any URL other than the current one, or a URL with no service bound, yields the name for
		// STATE_IDLE.
		int state = getStreamState(streamUrl);
		String stateStr = stateNames.get(state, STATE_UNKNOWN);
		bus.post(WebViewLoadEvent.asJsFunction(callback, stateStr));
	}
	
	@JavascriptInterface
	public void getStreamMetadata(String callback, String streamUrl) {
		// If the stream is not active, no callback is posted at all.
		if (isActive(streamUrl)) {
			bus.post(WebViewLoadEvent.asJsFunction(callback, metadata));
		}
	}
	
	@JavascriptInterface
	public void registerStreamStateCallback(String callback) {
		// Only one state callback is kept; registering again replaces the previous name.
		stateCallback = callback;
	}
	
	@JavascriptInterface
	public void unregisterStreamStateCallback() {
		stateCallback = null;
	}
	
	@JavascriptInterface
	public void registerStreamMetadataCallback(String callback) {
		metadataCallback = callback;
	}
}
