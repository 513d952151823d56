/*
 * Plays an ADTS AAC stream without MediaPlayer. play() starts a thread that opens the URL, reads
 * one frame at a time, decodes it with jcodec and writes 16-bit PCM to an AudioTrack. The track is
 * built from the format of the first decoded frame. The volatile thread field acts as the
 * playback's token: release() clears it and drops the connection, the loop runs only while the
 * field still names its own thread, and posts to the main thread act only if the token still
 * matches. End of stream stops with STATE_STOP; any other exception stops with STATE_ERROR.
 */
package hr.lanlelin.n206873271.audio.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import hr.lanlelin.n206873271.audio.AudioPlayerService;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.model.AudioBuffer;

/**
 * Decodes an ADTS AAC stream with jcodec on its own thread and writes the PCM to an AudioTrack.
 */
public class AACPlayerContainer extends PlayerContainer implements Runnable {
	private static final String TAG = AACPlayerContainer.class.getName();

	private static final int ADTS_HEADER_LENGTH = 7;

	private final Handler handler = new Handler(Looper.getMainLooper());

	// The thread of the current playback; null once stopped.
	private volatile Thread thread;
	private volatile HttpURLConnection connection;
	private String url;

	public AACPlayerContainer(AudioPlayerService service) {
		super(service);
	}

	@Override
	public boolean play(String url) {
		// Any earlier playback ends first; its thread sees the token change and leaves its loop.
		release();
		this.url = url;
		thread = new Thread(this, TAG);
		thread.start();
		return true;
	}

	@Override
	protected void release() {
		// The token is cleared before the disconnect, so the old thread's resulting exception is
		// neither logged nor passed to the service.
		thread = null;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	@Override
	public void run() {
		Thread self = Thread.currentThread();
		AudioTrack track = null;
		HttpURLConnection c = null;
		try {
			// Published to the field so that release() can disconnect a thread that is blocked in
			// a read.
			connection = c = (HttpURLConnection) new URL(url).openConnection();
			DataInputStream in = new DataInputStream(c.getInputStream());
			AACDecoder decoder = null;
			while (thread == self) {
				byte[] frame = readFrame(in);
				if (decoder == null) {
					decoder = new AACDecoder(ByteBuffer.wrap(frame));
				}
				AudioBuffer pcm = decoder.decodeFrame(ByteBuffer.wrap(frame), null);
				// The track is created lazily, because the sample rate and channel count are known
				// only after the first frame is decoded.
				if (track == null) {
					track = createTrack(pcm.getFormat());
					track.play();
					// Posted once per playback, and dropped if a stop or a new play comes first.
					onMainThread(self, service::startForeground);
				}
				ByteBuffer data = pcm.getData();
				// Sends the buffer's remaining bytes from its backing array. In MODE_STREAM, write
				// blocks until the track takes the data, which paces the loop.
				track.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
			}
		} catch (EOFException e) {
			onMainThread(self, () -> stop(AudioPlayerService.STATE_STOP));
		} catch (Exception e) {
			if (thread == self) {
				Log.e(TAG, "AAC playback failed: " + url, e);
			}
			onMainThread(self, () -> stop(AudioPlayerService.STATE_ERROR));
		} finally {
			// Runs on every exit, including a stop, so the connection and the track never outlive
			// the thread.
			if (c != null) {
				c.disconnect();
			}
			if (track != null) {
				track.release();
			}
		}
	}

	private static AudioTrack createTrack(org.jcodec.common.AudioFormat format) {
		int channels = format.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int size = AudioTrack.getMinBufferSize(format.getSampleRate(), channels, AudioFormat.ENCODING_PCM_16BIT);
		// The track gets twice the platform minimum buffer; for example, a minimum of 8192 bytes
		// gives 16384.
		return new AudioTrack(AudioManager.STREAM_MUSIC, format.getSampleRate(), channels, AudioFormat.ENCODING_PCM_16BIT, size * 2, AudioTrack.MODE_STREAM);
	}

	/**
	 * Reads the next ADTS frame, header included, skipping bytes until a sync word.
	 */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] header = new byte[ADTS_HEADER_LENGTH];
		in.readFully(header);
		// The ADTS sync word is twelve set bits. The window slides one byte at a time until they
		// appear, so the bytes 00 FF F1 are found after one shift. A stream that ends here throws
		// EOFException, which stops with STATE_STOP.
		while ((header[0] & 0xFF) != 0xFF || (header[1] & 0xF0) != 0xF0) {
			System.arraycopy(header, 1, header, 0, ADTS_HEADER_LENGTH - 1);
			header[ADTS_HEADER_LENGTH - 1] = in.readByte();
		}
		// frame_length is 13 bits: the low 2 bits of byte 3, all of byte 4 and the top 3 bits of
		// byte 5. For example, bytes 3 to 5 of 00 2E 1F give 46 << 3 = 368 bytes, header included.
		// A length below 7 makes the next readFully throw, and playback ends with STATE_ERROR.
		int length = ((header[3] & 0x03) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xFF) >> 5);
		byte[] frame = Arrays.copyOf(header, length);
		in.readFully(frame, ADTS_HEADER_LENGTH, length - ADTS_HEADER_LENGTH);
		return frame;
	}

	/**
	 * Runs the action on the main thread unless a stop or a new play came first.
	 */
	private void onMainThread(Thread playback, Runnable action) {
		handler.post(() -> {
			if (thread == playback) {
				action.run();
			}
		});
	}
}
