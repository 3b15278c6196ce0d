/*
 * Fetches one URL on a thread started by the constructor and hands each picture to the Listener.
 * The content type picks the path: a multipart type with a boundary goes to readParts, which cuts
 * out each part by its Content-Length or, if it has none, by scanning for the delimiter; anything
 * else is read whole as one frame. stop sets a volatile flag and disconnects the connection, which
 * makes a blocked read fail; after that no frame is delivered and the error isn't logged.
 */
package com.pelnono.safebyswann;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the pictures of an image view plugin on its own thread: an MJPEG stream
 * (multipart/x-mixed-replace) gives each part as one frame, any other body is one frame.
 */
public class ImageDownloader implements Runnable
{
	public interface Listener
	{
		void onImageData(ImageDownloader who, byte[] data, int offset, int size);
	}

	private int pluginId;
	private String url;
	private String auth;
	private Listener listener;
	private volatile boolean stopped;
	private volatile HttpURLConnection connection;

	public ImageDownloader(wrapper host, int pluginId, String url, String auth, Listener listener)
	{
		this.pluginId = pluginId;
		this.url = url;
		this.auth = auth;
		this.listener = listener;
		// The thread starts inside the constructor, so run can begin before the constructor
		// returns.
		new Thread(this).start();
	}

	public static byte[] decodeBase64(String text)
	{
		return Base64.decode(text, Base64.DEFAULT);
	}

	public void stop()
	{
		stopped = true;
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}

	public void run()
	{
		try
		{
			HttpURLConnection c = connection = (HttpURLConnection)new URL(url).openConnection();
			if (auth != null && auth.length() != 0)
				c.setRequestProperty("Authorization", auth);
			// If stop ran before connection was assigned, it had nothing to disconnect; this check
			// ends the run before the request is made.
			if (stopped)
				return;
			InputStream in = new BufferedInputStream(c.getInputStream());
			String type = c.getContentType();
			// Both a boundary parameter and a multipart/ type are needed. For example,
			// "multipart/x-mixed-replace; boundary=\"frame\"" yields the delimiter "--frame": the
			// code takes the text after the 9 characters of "boundary=" up to the next ';', trims
			// it and drops the quotes.
			int at = type == null ? -1 : type.indexOf("boundary=");
			if (at < 0 || !type.toLowerCase(Locale.US).startsWith("multipart/"))
			{
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				// Reads to the end of the stream, so a non-multipart body is delivered once and
				// whole.
				for (int n; (n = in.read(buf)) > 0; )
					all.write(buf, 0, n);
				deliver(all.toByteArray());
			}
			else
				readParts(in, "--" + type.substring(at + 9).split(";")[0].trim().replace("\"", ""));
		}
		catch (IOException e)
		{
			if (!stopped)
				Log.i(wrapper.TAG, "image " + pluginId + " from " + url + ": " + e);
		}
		finally
		{
			// Reads the field because the local c is out of scope here; the connection is
			// disconnected whether the run ended normally, by an error or by stop.
			if (connection != null)
				connection.disconnect();
		}
	}

	private void readParts(InputStream in, String delimiter) throws IOException
	{
		String line;
		// Skips any preamble up to the first delimiter line. Each pass of the loop below starts
		// just after a delimiter line, and the loop ends at the closing delimiter, the one
		// followed by "--".
		while ((line = readLine(in)) != null && !line.startsWith(delimiter)) { }
		while (line != null && !line.startsWith(delimiter + "--") && !stopped)
		{
			int length = -1;
			// Reads part headers up to the blank line; only Content-Length is used, matched
			// without regard to case, and 15 is the length of "content-length:".
			while ((line = readLine(in)) != null && line.length() != 0)
			{
				if (line.toLowerCase(Locale.US).startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			}
			if (line == null)
				return;
			byte[] frame;
			if (length >= 0)
			{
				frame = new byte[length];
				// Loops because read may return fewer bytes than asked for; if the stream ends
				// mid-frame, the method returns and the partial frame is never delivered.
				for (int n, done = 0; done < length; done += n)
				{
					if ((n = in.read(frame, done, length - done)) < 0)
						return;
				}
				// Skips the CRLF after the body and any other lines up to the next delimiter,
				// which the loop test then checks for the closing form.
				while ((line = readLine(in)) != null && !line.startsWith(delimiter)) { }
			}
			else
			{
				// Without a length the frame ends at CRLF plus delimiter; the CRLF is stripped
				// along with the delimiter because it belongs to the boundary.
				frame = readUntil(in, ("\r\n" + delimiter).getBytes("ISO-8859-1"));
				if (frame == null)
					return;
				// readUntil has already consumed the delimiter, so the rest of that line is read
				// and the delimiter is put back in front; this lets the loop test see the "--" of
				// the closing boundary.
				line = delimiter + readLine(in);
			}
			deliver(frame);
		}
	}

	/** The bytes before the pattern (whose first byte appears in it once), or null at the end. */
	private static byte[] readUntil(InputStream in, byte[] pattern) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int matched = 0;
		for (int b; (b = in.read()) >= 0; )
		{
			out.write(b);
			// On a mismatch the match restarts at 1 if the byte equals the pattern's first byte.
			// Example with pattern "\r\n--b" over "\r\r\n--b": the second \r fails at index 1,
			// restarts at 1, and the match then completes.
			if (b == pattern[matched])
				matched++;
			else
				matched = b == pattern[0] ? 1 : 0;
			if (matched == pattern.length)
			{
				byte[] all = out.toByteArray();
				// The frame is everything written so far minus the matched pattern at its end.
				byte[] frame = new byte[all.length - pattern.length];
				System.arraycopy(all, 0, frame, 0, frame.length);
				return frame;
			}
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int b;
		// Each byte becomes one char, so the line is read as ISO-8859-1. A trailing \r is dropped
		// so CRLF and LF lines read the same, and null means only end of stream with nothing read.
		while ((b = in.read()) >= 0 && b != '\n')
			line.append((char)b);
		if (b < 0 && line.length() == 0)
			return null;
		int end = line.length();
		return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
	}

	private void deliver(byte[] frame)
	{
		// Checked again here so nothing reaches the listener once stop has been seen.
		if (!stopped)
			listener.onImageData(this, frame, 0, frame.length);
	}
}
