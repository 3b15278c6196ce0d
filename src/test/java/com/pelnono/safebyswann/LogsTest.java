/*
 * Checks the plugin's file logging end to end: a logged line lands in PepperLog0 under the app
 * files directory, the archive packs a device report with the logs, and clearing deletes the file.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnelio.mypeqplugin.velnelioPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page logs a line, gets the log archive with the device report, and clears the logs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class LogsTest {
    @Test
    public void logArchiveAndClear() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        velnelioPlugin plugin = (velnelioPlugin) activity.plugins.get("velnelioPlugin");
        // FileLogger is process-wide: an earlier test in this JVM may have left its file open elsewhere.
        plugin.clearLogs();
        plugin.log(3, "page", "camera 12 offline");
        File log = new File(activity.getFilesDir(), "PepperLog0");
        // Level 3 is written as W, with the tag and message after whatever prefix the logger adds,
        // and the line ends in a newline.
        assertTrue(Files.readString(log.toPath()).endsWith(" <W/page> camera 12 offline\n"));

        plugin.getLogArchive(4, "Logs");
        File zip = new File(activity.getFilesDir(), "Logs.zip");
        PageShadow.await(activity.chromeClient.webView,
                "PLUGIN._nativeCallbacks[4](true, {\"filename\":\"" + zip.getAbsolutePath() + "\"})");
        try (ZipFile archive = new ZipFile(zip)) {
            String report = new String(archive.getInputStream(archive.getEntry("report.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report.startsWith("Created ") && report.contains("\n\nDevice\n    OS Version: "));
            // The logs folder in the archive holds the log file exactly as it stands on disk.
            assertEquals(Files.readString(log.toPath()),
                    new String(archive.getInputStream(archive.getEntry("logs/PepperLog0")).readAllBytes(), StandardCharsets.UTF_8));
        }

        plugin.clearLogs();
        assertFalse(log.exists());
    }
}
