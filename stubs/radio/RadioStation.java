/*
 * Stand-in for an internet radio station: serves one file in a loop on 127.0.0.1, with ICY
 * metadata carrying the titles in turn.
 * By hand: java stubs/radio/RadioStation.java PORT FILE CONTENT-TYPE TITLE...
 */
package radio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class RadioStation implements Closeable {
	public static final String NAME = "Stand-in Radio";
	public static final int METAINT = 4096;
	// A pause after each block bounds the rate; each client ends after a minute.
	private static final long PAUSE_MILLIS = 200;
	private static final long CLIENT_MILLIS = 60000;

	private final ServerSocket server;
	private final byte[] audio;
	private final String contentType;
	private final String[] titles;

	public RadioStation(int port, File file, String contentType, String... titles) throws IOException {
		this.audio = Files.readAllBytes(file.toPath());
		this.contentType = contentType;
		this.titles = titles;
		server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept).start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			boolean metadata = false;
			for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
				metadata |= line.toLowerCase().matches("icy-metadata:\\s*1");
			}
			OutputStream out = c.getOutputStream();
			out.write(("ICY 200 OK\r\nicy-name: " + NAME + "\r\ncontent-type: " + contentType + "\r\n"
					+ (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			byte[] chunk = new byte[METAINT];
			long end = System.currentTimeMillis() + CLIENT_MILLIS;
			for (int pos = 0, title = 0; System.currentTimeMillis() < end; title++) {
				// Once the file runs out, it is replayed from its first byte with no regard for
				// frame boundaries. Unlike a live station's program, the stream therefore loops
				// the same audio until the one-minute limit ends it.
				for (int i = 0; i < METAINT; i++, pos = (pos + 1) % audio.length) {
					chunk[i] = audio[pos];
				}
				out.write(chunk);
				if (metadata) {
					out.write(metadataBlock(titles[title % titles.length]));
				}
				out.flush();
				Thread.sleep(PAUSE_MILLIS);
			}
		} catch (IOException | InterruptedException e) {
			// the client left
		}
	}

	// One length byte (in units of 16), then the text padded with zeros.
	private static byte[] metadataBlock(String title) {
		byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
		byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
		block[0] = (byte) ((block.length - 1) / 16);
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	public static void main(String[] args) throws IOException {
		RadioStation station = new RadioStation(Integer.parseInt(args[0]), new File(args[1]), args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println(NAME + " on " + station.url());
	}
}
