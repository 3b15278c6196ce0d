/*
 * Writes a plain-text report: a creation timestamp, an optional block of caller-supplied
 * diagnostics, device facts from ActivityManager, StatFs, Locale and the default display, and
 * every Java system property. The static write entry point wraps the given PrintWriter in a
 * one-shot instance and runs writeReport. Each entry goes through write(key, value) as an indented
 * "key: value" line. The writer is neither flushed nor closed here.
 */
package com.velnelio.mypeqplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A helper class that writes a report of device information and system properties to a writer.
 */
public class DeviceInfoWriter {

    private static final String TAG = "DeviceInfoWriter";
    private PrintWriter writer;
    private Context context;
    private String diagnostics;
    
    private DeviceInfoWriter(Context context, PrintWriter pw, String diagnostics) {
        writer = pw;
        this.context = context;
        this.diagnostics = diagnostics;
    }
    
    private void write(String key, String value) {
        writer.write("    " + key + ": " + value + "\n");
    }
    
    private void write(String key, long value) {
        write(key, new Long(value).toString());
    }
    
    @SuppressWarnings("deprecation")
	private void writeDeviceInfo() {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        
        write("OS Version", Build.VERSION.RELEASE);
        write("Device model", Build.MODEL);
        write("Manufacturer", Build.MANUFACTURER);
        write("Available memory", mi.availMem);
        write("Low memory?", mi.lowMemory ? "true" : "false");
        write("Threshold", mi.threshold);

        // Total memory is read reflectively and is left out of the report when the field can't be
        // read, which is signalled by -1.
        long totalMem = getTotalMemory(mi);
        if (totalMem >= 0) {
            write("Total memory", totalMem);
        }

        // Sizes are block counts times the block size, in bytes. "Used" is the total minus free
        // blocks, while "available" counts only the blocks open to the app, so used and available
        // need not add up to the total.
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = fs.getBlockSize();
        long totalInternalStorage = blockSize * fs.getBlockCount();
        write("Internal storage total", totalInternalStorage);
        write("Internal storage available", blockSize * fs.getAvailableBlocks());
        write("Internal storage used", totalInternalStorage - blockSize * fs.getFreeBlocks());
        
        write("Language", Locale.getDefault().getLanguage());
        write("Locale", Locale.getDefault().getCountry());
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dpy = wm.getDefaultDisplay();
        Point size = new Point();           
        dpy.getSize(size);        
        write("Display size",size.x + "x" + size.y);
        DisplayMetrics dm = new DisplayMetrics();
        dpy.getMetrics(dm);
        write("Pixel density", dm.xdpi + "x" + dm.ydpi);
    }
    
    private static long getTotalMemory(ActivityManager.MemoryInfo mi) {
        long totalMem = -1;
        try {
            Field f = mi.getClass().getField("totalMem");
            // Any failure, such as a missing field, leaves the value at -1.
            totalMem = (Long) f.get(mi);
        } catch (Exception e) {
            FileLogger.debug(TAG, "onConnectionFailed() - error sending intent: " + e);
        }
        return totalMem;
    }
    
    private void writeSystemProperties() {
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            write(entry.getKey().toString(), entry.getValue().toString());
        }
    }
    private void writeReport() {
        // The timestamp includes milliseconds and the local time-zone offset, formatted with the
        // default locale.
        final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
        java.text.DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        writer.write("Created " + df.format(new Date()));
        
        if (diagnostics != null && !diagnostics.isEmpty()) {
            writer.write("\n\nDiagnostics report\n    ");
            for (int i = 0; i < diagnostics.length(); i++) {
                char c = diagnostics.charAt(i);
                writer.write(c);
                // Each newline is followed by the four-space indent unless it is the final
                // character. So "a\nb\n" becomes "    a\n    b\n", with no dangling indent after
                // the last line.
                if (c == '\n' && i != diagnostics.length() - 1) {
                    writer.write("    ");
                }
            }
            writer.write("\n\n");
        }
        
        writer.write("\n\nDevice\n");
        writeDeviceInfo();

        writer.write("\n\nSystem properties\n");
        writeSystemProperties();
    }
    
    public static void write(Context context, PrintWriter writer, String diagnostics) {
        new DeviceInfoWriter(context, writer, diagnostics).writeReport();
    }
    

}
