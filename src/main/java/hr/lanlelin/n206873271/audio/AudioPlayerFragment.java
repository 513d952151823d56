/*
 * Drives an AudioPlayerService over a bound connection from a retained fragment. A URL passed to
 * setStreamUrl is staged and takes effect only on the next startPlayback. That call stops any
 * current playback, marks a play request as pending and binds. The connection callback then tells
 * the service to play the current URL. stopPlayback stops the service's player and unbinds. State
 * queries return STATE_IDLE unless the given URL equals the current one and a service is bound.
 */
package hr.lanlelin.n206873271.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class AudioPlayerFragment extends Fragment {
	public static final String TAG = AudioPlayerFragment.class.getName();

	private AudioPlayerService apService;
	private String streamUrl;
	private String nextStreamUrl;
	/**
	 * Set from bind until onServiceConnected runs. It tells the callback to start playing, and it
	 * lets unbindService unbind even before the service has connected.
	 */
	private boolean playRequestPending = false;

	protected Context ctx;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		ctx = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		ctx = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps apService and the URLs across activity recreation. ctx is
		// still cleared on detach and set again on attach.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopPlayback();
	}

	public boolean startPlayback() {
		boolean started = true;
		
		// Promotes the staged URL. Example: setStreamUrl("a") then startPlayback gives streamUrl
		// "a" and nextStreamUrl null. A second startPlayback with nothing new staged replays "a".
		if (!TextUtils.isEmpty(nextStreamUrl)) {
			streamUrl = nextStreamUrl;
			nextStreamUrl = null;
		}
		
		if (TextUtils.isEmpty(streamUrl)) {
			started = false;
		}
		else {
			// Unbinds the previous connection first. Otherwise bindService would skip binding
			// while apService is still set.
			stopPlayback();

			playRequestPending = true;
			bindService();
		}
		
		return started;
	}

	public void stopPlayback() {
		if (apService != null) {
			apService.stop();
		}

		unbindService();
	}

	private void bindService() {
		if (apService == null) {
			// Needs the fragment to be attached, since ctx is null after onDetach. Binding on the
			// application context ties the connection to the app rather than to one activity.
			// BIND_AUTO_CREATE creates the service if it is not running.
			ctx.getApplicationContext().bindService(new Intent(ctx, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindService() {
		// playRequestPending also covers a bind that has been requested but has not yet reached
		// onServiceConnected.
		if (apService != null || playRequestPending) {
			ctx.getApplicationContext().unbindService(connection);
			apService = null;
			playRequestPending = false;
		}
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			apService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			apService = ((AudioPlayerService.LocalBinder) service).getService();

			// Plays only if the connection came from startPlayback, so a reconnect without a
			// pending request does not restart audio.
			if (playRequestPending) {
				playRequestPending = false;
				
				if (!TextUtils.isEmpty(streamUrl)) {
					apService.play(streamUrl);
				}
			}
		}
	};
	
	public int getStreamState() {
		return getStreamState(streamUrl);
	}
	
	public int getStreamState(String streamUrl) {
		int state = AudioPlayerService.STATE_IDLE;
		if (isActive(streamUrl)) {
			state = apService.getState();
		}
		return state;
	}

	public String getStreamUrl() {
		return streamUrl;
	}
	
	public void setStreamUrl(String streamUrl) {
		this.nextStreamUrl = streamUrl;
	}
	
	public boolean isActive(String streamUrl) {
		// All three conditions must hold. A matching URL with no bound service counts as inactive.
		return this.streamUrl != null && this.streamUrl.equals(streamUrl) && apService != null;
	}
}
