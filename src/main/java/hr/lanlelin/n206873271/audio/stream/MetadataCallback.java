package hr.lanlelin.n206873271.audio.stream;

/**
 * Receives the metadata that a stream carries, such as StreamTitle.
 */
public interface MetadataCallback {
	/**
	 * Called once per field of each metadata block, on the proxy's relay thread.
	 */
	void playerMetadata(String key, String value);
}
