/*
 * Carries the stream's metadata Bundle as an event for the bus.
 */
package hr.lanlelin.n206873271.audio.event;

import android.os.Bundle;

public class AudioMetadataChangedEvent {
	private final Bundle metadata;

	public AudioMetadataChangedEvent(Bundle metadata) {
		this.metadata = metadata;
	}

	public Bundle getMetadata() {
		return metadata;
	}
}
