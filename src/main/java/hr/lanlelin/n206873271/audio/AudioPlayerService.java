/*
 * Plays an internet audio stream as a bound, sticky service, through a local StreamProxy and a
 * PlayerContainer. play records the URL, reports STATE_PREPARING and runs a background task that
 * requests only the stream headers. Back on the main thread, that task picks an AAC or MediaPlayer
 * container from the content type, sets up the notification, and plays the proxy's URL for the
 * stream. The proxy reports stream metadata back through playerMetadata, which updates the
 * notification and a shared Bundle. State and metadata are posted on the event bus, and @Produce
 * methods hand the current values to new subscribers. A connectivity receiver pauses the container
 * when the network drops and replays the stored URL when it returns.
 */
package hr.lanlelin.n206873271.audio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import hr.lanlelin.n206873271.HomeActivity;
import hr.lanlelin.n206873271.R;
import hr.lanlelin.n206873271.audio.event.AudioMetadataChangedEvent;
import hr.lanlelin.n206873271.audio.event.AudioStateChangedEvent;
import hr.lanlelin.n206873271.audio.stream.AACPlayerContainer;
import hr.lanlelin.n206873271.audio.stream.MediaPlayerContainer;
import hr.lanlelin.n206873271.audio.stream.MetadataCallback;
import hr.lanlelin.n206873271.audio.stream.PlayerContainer;
import hr.lanlelin.n206873271.audio.stream.StreamProxy;
import hr.lanlelin.n206873271.event.BusProvider;
import hr.lanlelin.n206873271.event.MainThreadBus;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AudioPlayerService extends Service implements MetadataCallback {

	private static final String TAG = AudioPlayerService.class.getName();

	private static final int NOTIFICATION_ID = 1;

	public static final String EXTRA_STATE = "state";

	public static final int STATE_STOP = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_IDLE = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_PAUSE = 5;

	private int state = STATE_IDLE;

	public static final String METADATA_STREAM_URL = "StreamUrl";
	public static final String METADATA_STREAM_TITLE = "StreamTitle";

	private PlayerContainer container;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private ConnectivityManager connectivityManager;

	private StreamProxy proxy;

	/**
	 * Kept so the network receiver can restart the same stream after a pause.
	 */
	private String url;

	private CheckStreamTypeAndPlayTask task;

	/**
	 * Collects every key the proxy reports, and a repeated key overwrites its value. The same
	 * Bundle instance goes into every metadata event.
	 */
	private final Bundle metadata = new Bundle();

	private final Bus bus = new MainThreadBus(BusProvider.getInstance());

	private final IBinder binder = new LocalBinder();

	public void setState(int state) {
		this.state = state;
		bus.post(new AudioStateChangedEvent(state));
	}

	public int getState() {
		return state;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When the service is started with startService, the system recreates it after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		public AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registration makes produceState and produceMetadata answer new subscribers.
		BusProvider.getInstance().register(this);

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		IntentFilter connFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, connFilter);

		notificationBuilder = new NotificationCompat.Builder(this);

		// The proxy runs for the service's whole life, so getProxyUrl works whenever a play task
		// finishes.
		startProxy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		BusProvider.getInstance().unregister(this);

		if (container != null) {
			container.onDestroy();
		}

		unregisterReceiver(networkStateReceiver);

		if (task != null) {
			// A cancelled AsyncTask does not run onPostExecute, so no container is created after
			// destruction.
			task.cancel(true);
		}

		stopProxy();
	}

	private void startProxy() {
		proxy = new StreamProxy();
		proxy.setMetadataCallback(this);
		proxy.init();
		proxy.start();
	}

	private void stopProxy() {
		proxy.stop();
		proxy = null;
	}

	public void play(String url) {
		this.url = url;
		setState(STATE_PREPARING);

		task = new CheckStreamTypeAndPlayTask();
		// The header request runs off the main thread, and its result is handled in onPostExecute.
		task.execute(url);
	}

	@Produce
	public AudioMetadataChangedEvent produceMetadata() {
		return new AudioMetadataChangedEvent(metadata);
	}

	@Produce
	public AudioStateChangedEvent produceState() {
		return new AudioStateChangedEvent(state);
	}

	public void stop() {
		// Does nothing until a header check has succeeded and created a container.
		if (container != null) {
			container.stop();
		}
	}

	/**
	 * Forces the service to foreground.
	 */
	public void startForeground() {
		// Reports STATE_PLAY, then makes the service foreground with the notification configured
		// in onPostExecute.
		setState(STATE_PLAY);
		startForeground(NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Pipes metadata from stream.
	 *
	 * @param key   - metadata key.
	 * @param value - metadata value.
	 */
	@Override
	public synchronized void playerMetadata(String key, String value) {
		// The key is matched ignoring case. The title always goes into the builder, but the
		// notification is re-posted only while playing; otherwise the next build shows it.
		if (METADATA_STREAM_TITLE.equalsIgnoreCase(key)) {
			notificationBuilder.setContentText(value);

			if (state == STATE_PLAY) {
				notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
			}
		}

		// Every key is stored, including the title.
		metadata.putString(key, value);

		bus.post(new AudioMetadataChangedEvent(metadata));
	}

	private class CheckStreamTypeAndPlayTask extends AsyncTask<String, Integer, Header[]> {

		private static final String HEADER_CONTENT_TYPE = "content-type";
		private static final String HEADER_ICY_NAME = "icy-name";
		private static final String AUDIO_CONTENT_TYPE_PREFIX = "audio/";
		private static final String ENCODING_AAC = "aac";
		private static final String EXTRA_URL = "url";
		private String streamUrl;

		@Override
		protected Header[] doInBackground(String... params) {
			streamUrl = params[0];

			HttpClient httpClient = StreamProxy.buildIcyHttpClient();
			HttpGet httpGet = new HttpGet(streamUrl);

			HttpResponse response;
			try {
				response = httpClient.execute(httpGet);
			} catch (IOException e) {
				Log.e(TAG, "Could not open connection to url: " + streamUrl, e);
				// A null result tells onPostExecute that the connection failed, which leads to
				// STATE_ERROR.
				return null;
			}

			dump(response.getAllHeaders());
			// Only the headers are needed; aborting closes the stream.
			httpGet.abort();

			// Index 0 holds content-type and index 1 holds icy-name. Either entry is null when the
			// response lacks that header.
			return new Header[]{response.getFirstHeader(HEADER_CONTENT_TYPE),
					response.getFirstHeader(HEADER_ICY_NAME)};
		}

		private void dump(Header[] headers) {
			if (headers != null && headers.length > 0) {
				Log.i(TAG, "Dumping headers for " + streamUrl);
				for (Header h : headers) {
					Log.i(TAG, h.getName() + ": " + h.getValue());
				}
			}
		}

		@Override
		protected void onPostExecute(Header[] headers) {
			// Connection to the stream could not be opened
			if (headers == null) {
				setState(STATE_ERROR);
				return;
			}

			String contentType = headers[0] != null ? headers[0].getValue() : null;
			String icyName = headers[1] != null ? headers[1].getValue() : null;

			// Example: "audio/aacp" selects AACPlayerContainer and "audio/mpeg" selects
			// MediaPlayerContainer. "text/html" or a missing content type gives STATE_ERROR.
			if (!TextUtils.isEmpty(contentType) && contentType.startsWith(AUDIO_CONTENT_TYPE_PREFIX)) {
				Log.i(TAG, "Audio stream recognised: " + contentType);

				// Uses contains rather than equals, so any audio type with "aac" in it, such as
				// "audio/aacp", picks the AAC container.
				boolean useAAC = contentType.contains(ENCODING_AAC);
				if (useAAC) {
					container = new AACPlayerContainer(AudioPlayerService.this);
				}
				else {
					container = new MediaPlayerContainer(AudioPlayerService.this);
				}

				Intent notificationIntent = new Intent(AudioPlayerService.this, HomeActivity.class);
				notificationIntent.putExtra(EXTRA_URL, streamUrl);
				// The activity intent carries the stream URL under "url". FLAG_UPDATE_CURRENT
				// replaces the extras of an existing pending intent with request code 0.
				PendingIntent pendingIntent = PendingIntent.getActivity(AudioPlayerService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				String defaultTitle = getString(R.string.shoutem_app_name) + " radio player";
				// Uses the stream's icy-name if the server sent one, otherwise the app name
				// followed by " radio player".
				String title = !TextUtils.isEmpty(icyName) ? icyName : defaultTitle;

				notificationBuilder.setContentTitle(title)
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.icon)
						.setOngoing(true);

				// Playback goes through the local proxy, which reports metadata back to
				// playerMetadata.
				String proxyUrl = proxy.getProxyUrl(streamUrl);

				boolean ok = container.play(proxyUrl);
				// A false return reports STATE_ERROR. On success the state stays STATE_PREPARING
				// here.
				if (!ok) {
					setState(STATE_ERROR);
				}
			}
			else {
				Log.w(TAG, "Content type not audio: " + contentType);
				setState(STATE_ERROR);
			}
		}
	}

	/**
	 * The network state change receiver. This receiver is registered when
	 * the service starts and removed when the service destroys.
	 */
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored until a stream has been prepared.
			if (container == null) {
				return;
			}

			boolean hasConnectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			// A "dataDisabled" reason is treated the same as lost connectivity.
			if (!hasConnectivity || "dataDisabled".equals(reason)) {
				Log.i(TAG, "No connectivity or data was disabled - stopping stream");

				// Passes STATE_PAUSE, the state the reconnect branch below checks before
				// replaying.
				container.stop(STATE_PAUSE);
			}
			else {
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
					Log.i(TAG, "No active network - stopping stream");

					container.stop(STATE_PAUSE);
				}
				else {
					// A network that is only connecting leaves playback as it is until a later
					// broadcast reports it connected.
					if (activeNetwork.isConnected()) {
						// Only a paused stream is restarted. A stream that is stopped, idle or in
						// error stays as it is when the network returns.
						if (state == STATE_PAUSE) {
							Log.i(TAG, "Network type changed - try to play stream again");

							String proxyUrl = proxy.getProxyUrl(url);
							container.play(proxyUrl);
						}
					}
					else {
						Log.i(TAG, "No network connection - stopping stream");

						container.stop(STATE_PAUSE);
					}
				}
			}
		}
	};
}
