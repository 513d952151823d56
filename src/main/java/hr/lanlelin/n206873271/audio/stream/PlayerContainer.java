package hr.lanlelin.n206873271.audio.stream;

import hr.lanlelin.n206873271.audio.AudioPlayerService;

/**
 * A player that the service drives; it calls service.startForeground() on the main thread when
 * sound starts.
 */
public abstract class PlayerContainer {
	protected final AudioPlayerService service;

	protected PlayerContainer(AudioPlayerService service) {
		this.service = service;
	}

	/**
	 * @return false when playback cannot start.
	 */
	public abstract boolean play(String url);

	/**
	 * Frees the player; nothing of the stopped playback reaches the service after it.
	 */
	protected abstract void release();

	public void stop() {
		stop(AudioPlayerService.STATE_STOP);
	}

	/**
	 * Release comes first, so the stopped playback reaches the service no more once its state is
	 * set.
	 */
	public void stop(int state) {
		release();
		service.stopForeground(true);
		service.setState(state);
	}

	/**
	 * Only frees the player; unlike stop it leaves foreground and state alone.
	 */
	public void onDestroy() {
		release();
	}
}
