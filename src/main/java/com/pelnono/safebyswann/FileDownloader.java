/*
 * Downloads one URL on its own thread into either the app's private files directory or a
 * timestamped file in the public Pictures folder. It reports progress, completion, failure or
 * cancellation to page script through tmts.fileDownloadCallback. Construction alone starts the
 * transfer: the constructor registers the instance in a static table under its id and starts the
 * thread. cancelById finds an instance there and aborts it by disconnecting the connection and
 * closing the stream. run wraps download so that any exception cancels the transfer, deletes a
 * partly written file and reports the error; the table entry is always removed at the end.
 */
package com.pelnono.safebyswann;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class FileDownloader implements Runnable {
	/**
	 * Downloads in progress, keyed by id. Hashtable methods are synchronized, so cancelById and
	 * finishing threads can use the table together; a new download with a reused id replaces the
	 * old entry.
	 */
	private static Hashtable<Integer, FileDownloader> activeDownloads =
		new Hashtable<Integer, FileDownloader>();

	private wrapper host;
	private int id;
	private String url;
	private String fileName;
	private String baseDir;
	private boolean makeUnique;
	private boolean saveToPictures;
	private String subDir;
	private String localPath;
	private File localFile;
	private HttpURLConnection connection;
	private InputStream input;
	private boolean outputOpened;
	/**
	 * Set by cancel and polled by the copy loop; it also turns the final callback into a
	 * cancellation report.
	 */
	private boolean cancelled;

	public FileDownloader(wrapper host, int id, String url,
			String baseDir, String fileName, boolean makeUnique, boolean saveToPictures, String subDir)
	{
		this.host = host;
		this.id = id;
		this.url = url;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.makeUnique = makeUnique;
		this.saveToPictures = saveToPictures;
		this.subDir = subDir;

		// The download is registered before its thread starts, so cancelById can find it
		// immediately.
		activeDownloads.put(new Integer(id), this);
		new Thread(this).start();
	}

	public static void cancelById(int id) {
		FileDownloader dl = activeDownloads.remove(new Integer(id));
		if (dl != null) dl.cancel();
	}
	public void cancel() {
		// Disconnecting and closing the stream make a blocked network call in the download thread
		// fail and end. Errors are ignored because either may already be closed.
		try {
			cancelled = true;
			if (connection != null) connection.disconnect();
			if (input != null) input.close();
		} catch (Throwable t) { }
	}

	private void scanMedia() {
		// Asks the media scanner to index the new file so that it appears in the device's media
		// library.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(localFile);
		scanIntent.setData(contentUri);
		host.sendBroadcast(scanIntent);
	}

	/**
	 * Create a File for saving an image or video
	 */
	private FileOutputStream openPictureFile()
		throws FileNotFoundException
	{
		// create local dir if not existing
		Log.i("test", "state:" + Environment.getExternalStorageState());
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subDir);
		Log.i("test", "Path:" + dir.getAbsolutePath());
		if (!dir.exists() && !dir.mkdirs()) {
			Log.i("test", "failed to create directory ");
			return null;
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
		File mediaFile;
		String filePath;		
		
		Log.i("test", "mBaseDir: " + baseDir);
		// baseDir picks the name pattern: "image" gives IMG<timestamp>.jpg and "video" gives
		// VID<timestamp>.mp4, and fileName is not used. Any other value returns null, which
		// download turns into an exception.
		if (baseDir.equals("image")){
			filePath = dir.getPath() + File.separator +
		            "IMG"+ timeStamp + ".jpg";
			Log.i("test", "filePath: " + filePath);
			mediaFile = new File(filePath);
		} else if (baseDir.equals("video")){
			filePath = dir.getPath() + File.separator +
		            "VID"+ timeStamp + ".mp4";
			Log.i("test", "filePath: " + filePath);
			mediaFile = new File(filePath);
		} else {
		    Log.i("test", "Not valid mBaseDir");
		    return null;
		}  
		localPath = filePath;
		localFile = mediaFile;
		// false opens the file for overwriting rather than appending.
		return new FileOutputStream(mediaFile, false);
	}
	private FileOutputStream openInternalFile()
		throws FileNotFoundException
	{
		String dir =
			host.getFilesDir().getAbsolutePath();
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		String name = fileName;
		String prefix;
		String suffix;

		// Splits at the last dot, so "photo.v2.jpg" becomes prefix "photo.v2" and suffix ".jpg"; a
		// name without a dot gets an empty suffix.
		int lastDotIndex = fileName.lastIndexOf('.');
		if (lastDotIndex >= 0) {
			prefix = fileName.substring(0, lastDotIndex);
			suffix = fileName.substring(lastDotIndex);
		} else {
			prefix = fileName;
			suffix = "";
		}

		// The counter starts from the low 20 bits of the clock and is incremented before use. If
		// differ is 123456 and "a.jpg" exists, the next try is "a123457.jpg". Without makeUnique,
		// the first name is used and any existing file is overwritten.
		long differ = System.currentTimeMillis() & 0xFFFFF;
		for (;;) {
			localPath = dir + name;
			if (!makeUnique || !(new File(localPath)).exists()) break;
			name = prefix + (++differ) + suffix;
		}
		Log.i("test","FileDownload.openOutputFile(Path=" + localPath + ")");
		// openFileOutput writes into the same files directory that localPath points to, so
		// localPath names the file actually written.
		return host.openFileOutput(name,
			Context.MODE_PRIVATE);
	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	private void notifyCallback(String args) {
		Log.i("test", "FileDownload.callback(Path=" + localPath + ")");
		// The guard lets a page without the callback ignore the call. Progress arguments are path,
		// content type, bytes so far, expected total, true while still running, true and an empty
		// string.
		String cmd = "if (window.tmts && tmts.fileDownloadCallback) " +
			"tmts.fileDownloadCallback(" + id + "," + args + ");";
		host.runJavascript(cmd);
	}

	private void download()
		throws Exception
	{
		connection = (HttpURLConnection)
			(new URL(url)).openConnection();
		connection.setReadTimeout(60000);

		CookieManager manager =
			CookieManager.getInstance();
		// Copies the WebView's cookies for this URL so that the request carries the same session
		// as the page.
		if (manager != null) {
			String cookieText = manager.getCookie(url);
			if (cookieText != null && cookieText.length() > 0) {
				connection.addRequestProperty("Cookie", cookieText);
			}
		}
		
		int responseCode = connection.getResponseCode();
		// a cancelled download reports status 0
		if (cancelled) {
			responseCode = 0;
		}
		if (responseCode != HttpURLConnection.HTTP_OK) {
			// Reports false with the status, for example false,404, and creates no local file.
			notifyCallback("false," + responseCode);
			connection.disconnect();
		} else {
			input = connection.getInputStream();
			byte[] buf = new byte[8 * 1024];

			String contentType = connection.getContentType();
			if (contentType == null) contentType = "";
			// -1 when the server sends no length; the loop below then runs until end of stream.
			int hintSize = connection.getContentLength();
			
			OutputStream out = null;
			if (saveToPictures) {
				out = openPictureFile();
			} else {
				out = openInternalFile();
			}
			if (out == null) throw new Exception("Failed to open local output file for download");

			outputOpened = true;

			long downloaded = 0;
			try {
				// Progress is reported before each read, so the first report is always 0 bytes,
				// and the loop stops at the expected length, at end of stream or on cancellation.
				while ((hintSize < 0 ||
							downloaded < hintSize) && !cancelled)
				{
					notifyCallback(jsString(localPath) + "," +
							jsString(contentType) + "," + downloaded +
							"," + hintSize + ",true,true,''");

					int bytesRead = input.read(buf, 0, buf.length);
					if (bytesRead < 0) break;
					downloaded += bytesRead;
					out.write(buf, 0, bytesRead);
				}
			} finally {
				out.close();
				// The stream is closed before a cancelled file is deleted.
				if (cancelled) deletePartial();
			}

			if (cancelled) {
				notifyCallback("'',0");
			} else {
				if (saveToPictures) {
					scanMedia();
				}
				notifyCallback(jsString(localPath) + "," +
						jsString(contentType) + "," + downloaded +
						"," + hintSize + ",false,true,''");
			}

			// Removes this finished download from the table; the cancel that cancelById also makes
			// only closes the finished connection.
			cancelById(id);
		}
	}

	private void deletePartial() {
		// Only files this download actually opened are deleted, since localPath may be unset
		// before then.
		if (outputOpened) {
			(new File(localPath)).delete();
		}
	}

	@Override
	public void run() {
		try {
			download();
		} catch (Throwable ex) {
			Log.i("test", "exception: " + ex.toString());
			 
			for (int i = 0; i < ex.getStackTrace().length; i++){
				Log.i("test", "file: " + ex.getStackTrace()[i].getFileName());
				Log.i("test", "line: " + ex.getStackTrace()[i].getLineNumber());
				Log.i("test", "getMethodName: " + ex.getStackTrace()[i].getMethodName());
			}
			
			// Closes the connection before the partial file is removed and the error text is
			// reported as false,0,'message'.
			cancel();
			deletePartial();
			notifyCallback("false,0," +
					jsString(ex.toString()));
		}
		// Runs on every outcome, so no entry stays in the table after the thread ends.
		activeDownloads.remove(new Integer(id));
	}
}
