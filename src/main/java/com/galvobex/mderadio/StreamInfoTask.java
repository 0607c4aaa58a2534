/*
 * doInBackground makes two HTTP requests off the main thread. The first goes to the stream with
 * Icy-MetaData set; it reads the icy-br header and, when icy-metaint is positive, the first
 * metadata block. The second goes to 7.html resolved against the stream URL, and the page's
 * stripped text is split into the status fields. Any IOException in either step yields
 * StreamMetadata.empty(), and onPostExecute hands the result to the listener on the main thread.
 */
package com.galvobex.mderadio;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream (executed with its URI) for its metadata: the bitrate from its ICY headers,
 * the title now playing from the first StreamTitle block of the stream, and the status and
 * listener counts from the Shoutcast status line (7.html beside the stream). A stream that doesn't
 * answer gives StreamMetadata.empty().
 */
final class StreamInfoTask extends LoadTask<String, StreamMetadata> {
	/** A stream that connects but says nothing must not hold up the tasks queued behind it. */
	private static final int TIMEOUT_MILLIS = 15000;

	private final MetadataListener listener;

	StreamInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		try {
			URL url = new URL(uris[0]);
			HttpURLConnection connection = open(url);
			// Without this request header the server sends no icy-metaint header and no inline
			// metadata.
			connection.setRequestProperty("Icy-MetaData", "1");
			int bitrate;
			String songTitle = "";
			try {
				InputStream in = connection.getInputStream();
				// The headers are read after getInputStream has connected. A missing header parses
				// to 0, which also skips the title read.
				bitrate = parseInt(connection.getHeaderField("icy-br"));
				int metaint = parseInt(connection.getHeaderField("icy-metaint"));
				if (metaint > 0) {
					songTitle = readStreamTitle(in, metaint);
				}
			} finally {
				// The connection is closed as soon as one block has been read, so the audio stream
				// is not left running.
				connection.disconnect();
			}
			// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
			String[] fields = readStatusLine(new URL(url, "7.html")).split(",", 7);
			if (fields.length < 7) {
				throw new IOException("not a Shoutcast status line");
			}
			// Fields map as status 1, current 0, unique 4, peak 2 and max 3. The bitrate comes
			// from the icy-br header rather than field 5, and the title from the stream rather
			// than field 6.
			return new StreamMetadata(parseInt(fields[1]), parseInt(fields[0]), parseInt(fields[4]),
					parseInt(fields[2]), parseInt(fields[3]), bitrate, songTitle);
		} catch (IOException e) {
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onMetadata(metadata);
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}

	/** Skips the first metaint bytes of audio and reads the metadata block that follows. */
	private static String readStreamTitle(InputStream in, int metaint) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The first metaint bytes are audio. readFully throws EOFException, an IOException, if the
		// stream ends before then.
		data.readFully(new byte[metaint]);
		// The length byte counts 16-byte units, so 2 means a 32-byte block; 0 gives an empty block
		// and therefore no title.
		byte[] block = new byte[data.readUnsignedByte() * 16];
		data.readFully(block);
		String text = new String(block, "UTF-8");
		int start = text.indexOf("StreamTitle='");
		if (start < 0) {
			return "";
		}
		start += "StreamTitle='".length();
		int end = text.indexOf("';", start);
		// Without a closing quote and semicolon, the rest of the block is taken; trim removes the
		// zero-byte padding, since it drops all characters up to a space.
		return end < 0 ? text.substring(start).trim() : text.substring(start, end);
	}

	/** The status page's text without its HTML tags. */
	private static String readStatusLine(URL url) throws IOException {
		HttpURLConnection connection = open(url);
		// The server answers with the stream itself unless the client looks like a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line);
			}
			// Lines are joined without separators and every tag is removed, so
			// <body>5,1,9,32,4,128,Song</body> gives 5,1,9,32,4,128,Song.
			return text.toString().replaceAll("<[^>]*>", "").trim();
		} finally {
			connection.disconnect();
		}
	}

	/** A number from a header or the status line; 0 when it is missing or not a number. */
	private static int parseInt(String value) {
		try {
			// A null value throws NullPointerException, which is caught like
			// NumberFormatException, so a missing header also gives 0.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
