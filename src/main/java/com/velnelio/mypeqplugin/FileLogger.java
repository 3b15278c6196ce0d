/*
 * Writes timestamped, numbered log lines to a set of rotating files in the app's internal files
 * directory, and can bundle those files with a device report into a zip. The public static methods
 * are synchronized and forward to one shared instance, so all writes, rolls and archiving run one
 * at a time under the class lock. The file writer is opened lazily on the first write and closed
 * again by rolling, archiving or deletion, so the next write reopens file 0 in append mode. init
 * must run before archiving or crash-log handling, because those paths need the stored Context.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileLogger {

	private static final String LOG_TAG = "Logger";
	/**
	 * Files PepperLog0 to PepperLog9 are kept; a roll deletes index 9 and moves each lower index
	 * up by one.
	 */
	private static final int MAX_LOG_FILES = 10;
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes; the size is checked after each flushed line, so file 0
	 * passes this limit by up to one line before it is rolled.
	 */
	private static final int MAX_FILE_SIZE = 3 * 1024 * 1024;

	/**
	 * Created when the class loads; each static method acts on this one object.
	 */
	private static FileLogger instance = new FileLogger();

	/**
	 * Indexed by the level given to write: 0 D, 1 V, 2 I, 3 W, 4 E.
	 */
	private static final char[] LEVEL_CHARS = new char[] { 'D', 'V', 'I',
			'W', 'E' };

	private FileWriter writer;
	private Context context;
	private File logDir;
	private int sequence = 0;

	/**
	 * Reused for every line; both objects are mutable, so they depend on the callers holding the
	 * class lock.
	 */
	Date date = new Date();
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	private FileLogger() {

		// Timestamps are in UTC whatever the device time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

	}

	private void setContext(Context context) {

		this.context = context;
		// Log files and archives are all placed in this directory.
		this.logDir = context.getFilesDir();

	}

	private File logFile(int id) {

		// Index 0 is always the file being written; higher indexes hold older output.
		return new File(logDir, "PepperLog" + id);
	}

	private void rollLogFiles() {

		try {

			// The writer is closed before renaming so file 0 is complete, and nulling it makes the
			// next write open a new file 0.
			writer.close();

		} catch (Exception ex) {

			logException(LOG_TAG, "rollLogFiles() - exception when trying to close FileWriter: ", ex);

		}

		writer = null;

		// Working downward keeps every rename from landing on a file that has not been moved yet:
		// 9 is deleted, then 8 becomes 9, down to 0 becoming 1, leaving no file 0.
		for (int id = MAX_LOG_FILES - 1; id >= 0; id--) {

			File file = logFile(id);

			if (id == MAX_LOG_FILES - 1) {

				file.delete();

			} else {

				file.renameTo(logFile(id + 1));

			}

		}
	}

	/**
	 * Output line shape: "<sequence> <UTC timestamp> <level char/tag> message"; for example level
	 * 3 with tag "Net" writes "<W/Net> " before the message.
	 */
	private void write(int level, String tag, String msg, boolean immediate) {

		try {

			if (writer == null) {

				File file = logFile(0);

				// create file if necessary
				if (!file.exists()) {

					file.createNewFile();

				}

				writer = new FileWriter(file, true);

			}

			// Out-of-range levels are clamped, so 7 becomes 'E' and -2 becomes 'D'.
			if (level < 0) {

				level = 0;

			} else if (level >= LEVEL_CHARS.length) {

				level = LEVEL_CHARS.length - 1;

			}

			if (tag == null) {

				tag = "";

			}

			if (msg == null) {

				msg = "";

			}

			date.setTime(System.currentTimeMillis());

			// The pre-increment makes the first line number 1; the counter lives only in memory
			// and restarts with the process.
			msg = String.format(Locale.US, "%d %s <%c/%s> %s",
					++this.sequence, this.dateFormat.format(this.date),
					LEVEL_CHARS[level], tag, msg);

			writer.write(msg);

			// A message that already ends with a newline does not get a second one.
			if (!msg.endsWith("\n")) {

				writer.write("\n");

			}

			// Flushing first makes the length check below see the line just written.
			writer.flush();

			// roll log files if necessary
			if (logFile(0).length() > MAX_FILE_SIZE) {

				rollLogFiles();

			}

		} catch (Exception ex) {

			// Failures are reported only to logcat, so no exception reaches the caller.
			Log.e(LOG_TAG, "log(): Exception occurred: ", ex);

		}

	}

	/**
	 * Close errors are ignored so the files are deleted even if the writer is null or already
	 * closed.
	 */
	private void deleteLogFiles () {

		try {

			writer.close();

		} catch (Exception ex) {

		}

		writer = null;

		for (int id = 0; id <= MAX_LOG_FILES; id++) {

			File file = logFile(id);

			file.delete();
		}

	}
	
	/**
	 * Logs to logcat, then writes the message plus the full stack trace to the file at level 4.
	 */
	private void logException(String tag, String msg, Exception ex) {

		try {

			Log.e(tag, msg, ex);
			
			StringWriter buffer = new StringWriter();
			PrintWriter pw = new PrintWriter(buffer);
			ex.printStackTrace(pw);
			msg += "\n" + buffer.toString();
			
			write(4, tag, msg, true);

		} catch (Exception ex2) {

			Log.e(LOG_TAG, "logException(): exception occurred: ", ex);

		}

	}

	/**
	 * A file that does not exist is skipped without an entry; the input stream is closed in
	 * finally even when a zip write throws.
	 */
	private void addFileToZip(ZipOutputStream zos, File file, String name)
			throws IOException {

		FileInputStream fis = null;

		try {

			if (file.exists()) {

				ZipEntry entry = new ZipEntry(name);
				entry.setSize(file.length());
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);

				fis = new FileInputStream(file);

				byte[] buffer = new byte[8192];
				int n;
				while (true) {

					n = fis.read(buffer);

					if (n == -1) {

						break;

					}

					zos.write(buffer, 0, n);

				}

				zos.closeEntry();

			}

		} finally {

			if (fis != null) {

				fis.close();

			}

		}

	}

	private void addReportToZip(ZipOutputStream zos, String name)
			throws IOException {

		// The report is built in memory; closing the PrintWriter pushes its text into the buffer
		// before the bytes are read.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
		PrintWriter writer = new PrintWriter(buffer);
		DeviceInfoWriter.write(context, writer, null);
		writer.close();

		byte[] data = buffer.toByteArray(); 

		ZipEntry entry = new ZipEntry(name);
		entry.setSize(data.length);
		zos.putNextEntry(entry);
		zos.write(data);
		zos.closeEntry();

	}

	/**
	 * Turns createArchive's outcome into a JSON string: a null filename means no Context was set,
	 * and any exception becomes an error field.
	 */
	private String archiveAsJson(String zipName) {

		String result;

		try {

			String filename = this.createArchive(zipName);

			if (filename == null) {

				result = "{\"error\":\"Plugin not initialised\"}";

			} else {

				result = "{\"filename\":\"" + filename + "\"}";

			}

		} catch (Exception ex) {

			String error = ex.toString();
			// Falls back to a fixed text when the exception's string form is empty.
			if (error.length() == 0) {

				error = "Unknown error";

			}

			result = "{\"error\":\"" + error + "\"}";

		}

		return result;

	}

	/**
	 * Returns null without touching files when init has not run; otherwise returns the absolute
	 * path of the zip written into the log directory.
	 */
	private String createArchive(String zipName) throws IOException {

		String filename = null;

		if (context != null) {

			ZipOutputStream zos = null;

			try {

				// Closing the active writer makes sure file 0's contents are complete on disk
				// before it is copied.
				if (writer != null) {

					writer.close();
					writer = null;

				}

				if (zipName == null) {

					zipName = "Archive";

				}

				// With a null name the result is "Archive.zip"; an existing file of that name is
				// replaced.
				zipName += ".zip";

				File file = new File(logDir, zipName);

				FileOutputStream fos = new FileOutputStream(file);
				zos = new ZipOutputStream(new BufferedOutputStream(fos));

				addReportToZip(zos, "report.txt");

				for (int i = 0; i < MAX_LOG_FILES; i++) {

					// Entries are stored under logs/ with their original names; missing indexes
					// are skipped.
					addFileToZip(zos, logFile(i), "logs/PepperLog" + i);

				}

				// Set only after every entry is written, so an IOException leaves it null and
				// propagates to archiveAsJson.
				filename = file.getAbsolutePath();

			} finally {

				if (zos != null) {

					try {

						zos.close();

					} catch (Throwable t) {
					}

				}

			}

		}

		return filename;

	}
	
	// STATIC METHODS ---------------------------------------------------------

	public static synchronized void init(Context context) {
		// Must run before getArchive, clearCrashLogs or hasCrashLogs, which all use the stored
		// Context.
		instance.setContext(context);
	}

	public static synchronized void log(int level, String tag, String msg) {
		instance.write(level, tag, msg, true);
	}

	public static synchronized void logWithFlag(int level, String tag,
			String msg, boolean immediate) {
		instance.write(level, tag, msg, immediate);
	}
	
	
	/**
	 * Removes the rotated log files and the files in the crashlogs directory.
	 */
	public static synchronized void shutdown() {
		
		instance.deleteLogFiles();
		instance.deleteCrashLogs();
		
	}

	public static synchronized void clearCrashLogs() {
		
		instance.deleteCrashLogs();
		
	}

	public static synchronized void logException3(String tag, String msg, Exception ex) {
		instance.logException(tag, msg, ex);
	}

	public static synchronized void debug(String tag, String msg) {
		instance.write(0, tag, msg, true);
	}

	public static synchronized void verbose(String tag, String msg) {
		instance.write(1, tag, msg, true);
	}

	public static synchronized void info(String tag, String msg) {
		instance.write(2, tag, msg, true);
	}

	public static synchronized void warn(String tag, String msg) {
		instance.write(3, tag, msg, true);
	}

	public static synchronized void error(String tag, String msg) {
		instance.write(4, tag, msg, true);
	}

	public static synchronized void logError(String tag, String msg,
			Exception ex) {
		instance.logException(tag, msg, ex);
	}

	public static synchronized String getArchive(String zipName) {

		return instance.archiveAsJson(zipName);

	}
	
	/**
	 * Deletes only the entries directly inside filesDir/crashlogs; the directory itself is kept.
	 */
	public void deleteCrashLogs () {
		
		File crashDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "crashlogs");

		if (crashDir.exists()) {
			
			File[] files = crashDir.listFiles();
			
			for (int i = 0; i < files.length; i++) {
				
				files[i].delete();
			}
			
		}
		
	}
	
	/**
	 * True only when the crashlogs directory exists and lists at least one entry.
	 */
	public boolean hasCrashLogs () {
		
		File crashDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "crashlogs");

		if (crashDir.exists() && crashDir.list().length > 0) {
			
			return true;
		}
		
		return false;
	}

}
