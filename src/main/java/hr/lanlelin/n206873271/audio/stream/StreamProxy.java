package hr.lanlelin.n206873271.audio.stream;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;

/**
 * Local HTTP proxy between a player and a stream: it asks the stream for ICY metadata, hands the
 * metadata to the callback and the pure audio to the player.
 */
public class StreamProxy implements Runnable {
	private static final String TAG = StreamProxy.class.getName();

	private static final String ICY = "ICY";
	private static final String URL_PARAMETER = "/?url=";
	/**
	 * For example, "StreamTitle='Song';StreamUrl='';" gives (StreamTitle, Song) and then
	 * (StreamUrl, ""). The lazy group ends at the first "';", so a value that contains "';" is cut
	 * short there.
	 */
	private static final Pattern METADATA_FIELD = Pattern.compile("(\\w+)='(.*?)';");

	// Reads a SHOUTcast status line such as "ICY 200 OK" as HTTP/1.0.
	private static final LineParser ICY_LINE_PARSER = new BasicLineParser() {
		@Override
		public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
			if (isIcy(buffer, cursor)) {
				// Skipping the three letters leaves " 200 OK" for the usual parsing of the status
				// code and reason.
				cursor.updatePos(cursor.getPos() + ICY.length());
				return HttpVersion.HTTP_1_0;
			}
			return super.parseProtocolVersion(buffer, cursor);
		}

		@Override
		public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
			// Without this override, a line that starts with ICY would not be taken as a status
			// line.
			return isIcy(buffer, cursor) || super.hasProtocolVersion(buffer, cursor);
		}

		private boolean isIcy(CharArrayBuffer buffer, ParserCursor cursor) {
			return buffer.toString().startsWith(ICY, cursor.getPos());
		}
	};

	private ServerSocket serverSocket;
	private MetadataCallback metadataCallback;
	private final Set<HttpGet> relays = Collections.synchronizedSet(new HashSet<HttpGet>());

	/**
	 * Each call builds a fresh client with http on port 80 and https on port 443. The nested
	 * overrides serve only to place ICY_LINE_PARSER in the response parser of every connection.
	 */
	public static HttpClient buildIcyHttpClient() {
		return new DefaultHttpClient() {
			@Override
			protected ClientConnectionManager createClientConnectionManager() {
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				return new SingleClientConnManager(getParams(), registry) {
					@Override
					protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schemes) {
						return new DefaultClientConnectionOperator(schemes) {
							@Override
							public OperatedClientConnection createConnection() {
								return new DefaultClientConnection() {
									@SuppressWarnings({"unchecked", "rawtypes"})
									@Override
									protected HttpMessageParser<HttpResponse> createResponseParser(SessionInputBuffer buffer, HttpResponseFactory factory, HttpParams params) {
										return (HttpMessageParser) new DefaultResponseParser(buffer, ICY_LINE_PARSER, factory, params);
									}
								};
							}
						};
					}
				};
			}
		};
	}

	public void setMetadataCallback(MetadataCallback metadataCallback) {
		this.metadataCallback = metadataCallback;
	}

	public void init() {
		try {
			// Port 0 lets the system choose a free port, with a backlog of 8, on the loopback
			// address only. If this fails, serverSocket stays null, and run(), getProxyUrl() and
			// stop() then throw NullPointerException.
			serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.e(TAG, "Could not open the proxy", e);
		}
	}

	public void start() {
		new Thread(this, TAG).start();
	}

	public void stop() {
		try {
			// Closing the socket makes a blocked accept() throw, and run's loop then ends because
			// isClosed() is true.
			serverSocket.close();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		// Iterating a synchronizedSet requires holding its lock, or a relay thread could change
		// the set mid-loop.
		synchronized (relays) {
			for (HttpGet relay : relays) {
				// Aborting breaks a relay thread that is blocked reading an endless stream, so
				// that thread ends.
				relay.abort();
			}
		}
	}

	public String getProxyUrl(String streamUrl) {
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + URL_PARAMETER + Uri.encode(streamUrl);
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket player = serverSocket.accept();
				new Thread(() -> relay(player), TAG).start();
			} catch (IOException e) {
				Log.i(TAG, "Proxy closed");
			}
		}
	}

	private void relay(Socket player) {
		HttpGet get = null;
		try {
			// "GET /?url=<stream> HTTP/1.1"; the rest of the request is not needed.
			String request = new BufferedReader(new InputStreamReader(player.getInputStream())).readLine();
			String streamUrl = Uri.decode(request.substring(request.indexOf(URL_PARAMETER) + URL_PARAMETER.length(), request.lastIndexOf(' ')));
			get = new HttpGet(streamUrl);
			get.setHeader("Icy-MetaData", "1");
			// Added before execute, so that stop() can also abort a request whose connection is
			// still being made.
			relays.add(get);
			HttpResponse response = buildIcyHttpClient().execute(get);
			Header contentType = response.getFirstHeader("content-type");
			Header metaint = response.getFirstHeader("icy-metaint");

			OutputStream out = player.getOutputStream();
			// The service checked the audio content type first.
			out.write(("HTTP/1.0 " + response.getStatusLine().getStatusCode() + " OK\r\nContent-Type: " + contentType.getValue() + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = response.getEntity().getContent();
			if (metaint != null) {
				// Trimmed because header values may carry spaces; a value that is not a number
				// throws and ends the relay.
				relayWithMetadata(in, out, Integer.parseInt(metaint.getValue().trim()));
			}
			else {
				byte[] buffer = new byte[8192];
				// Without metaint, the body is copied unchanged until the end of the stream.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "Relay ended: " + e);
		} finally {
			if (get != null) {
				relays.remove(get);
				// Aborting drops the connection; releasing it would read an endless stream.
				get.abort();
			}
			try {
				player.close();
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Passes metaint audio bytes on, then takes out the metadata block that follows them.
	 */
	private void relayWithMetadata(InputStream stream, OutputStream out, int metaint) throws IOException {
		// For example, with metaint 4096, each round forwards 4096 audio bytes, then reads a
		// length byte; a value of 2 means 32 bytes of zero-padded text, and 0 means an empty block
		// with no fields. The loop ends only when an exception is thrown, usually EOFException at
		// the end of the stream. The callback runs on this relay thread.
		DataInputStream in = new DataInputStream(stream);
		byte[] audio = new byte[metaint];
		while (true) {
			in.readFully(audio);
			out.write(audio);
			byte[] metadata = new byte[in.readUnsignedByte() * 16];
			in.readFully(metadata);
			if (metadataCallback != null) {
				Matcher field = METADATA_FIELD.matcher(new String(metadata, "UTF-8"));
				while (field.find()) {
					metadataCallback.playerMetadata(field.group(1), field.group(2));
				}
			}
		}
	}
}
