/*
 * Wraps android.media.MediaPlayer. play() replaces any earlier player, sets the URL and prepares
 * asynchronously; onPrepared then starts the sound and puts the service in the foreground. A data
 * source that cannot be set makes play() return false at once. Errors that come later arrive
 * through onError, which stops with STATE_ERROR.
 */
package hr.lanlelin.n206873271.audio.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import hr.lanlelin.n206873271.audio.AudioPlayerService;

import java.io.IOException;

/**
 * Plays what android.media.MediaPlayer can decode.
 */
public class MediaPlayerContainer extends PlayerContainer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private static final String TAG = MediaPlayerContainer.class.getName();

	private MediaPlayer player;

	public MediaPlayerContainer(AudioPlayerService service) {
		super(service);
	}

	@Override
	public boolean play(String url) {
		release();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(url);
		} catch (IOException e) {
			Log.e(TAG, "Could not open " + url, e);
			release();
			return false;
		}
		player.prepareAsync();
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		service.startForeground();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
		stop(AudioPlayerService.STATE_ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not go on to report a
		// completion.
		return true;
	}

	@Override
	protected void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
