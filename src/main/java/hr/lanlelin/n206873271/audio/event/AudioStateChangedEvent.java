/*
 * Carries an int player state code as an event for the bus.
 */
package hr.lanlelin.n206873271.audio.event;

public class AudioStateChangedEvent {
	private final int state;

	public AudioStateChangedEvent(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
