/*
 * Checks FileLogger's rolling in the application's files directory: entries go to PepperLog0,
 * which is shifted to PepperLog1 and onward once it passes 3 MB, keeping PepperLog0 to PepperLog9
 * at most. start reads up to the first 60 characters of a log file to see which entry opens it.
 */
package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    private static String start(File file) throws IOException {
        char[] head = new char[60];
        try (FileReader in = new FileReader(file)) {
            return new String(head, 0, in.read(head));
        }
    }

    @Test
    public void aFileRollsOnceOver3MBAndOnlyTenFilesAreKept() throws Exception {
        FileLogger.init(RuntimeEnvironment.getApplication());
        FileLogger.shutdown();
        char[] big = new char[3 * 1024 * 1024];
        Arrays.fill(big, 'x');
        FileLogger.info("T", "entry0");
        // Together with entry0 this stays just under 3 MB, so no roll has happened yet.
        FileLogger.info("T", "entry1" + new String(big, 0, big.length - 100));
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        assertFalse(new File(dir, "PepperLog1").exists());
        // Each of these ten entries is over 3 MB on its own, so each one pushes the chain on by
        // one file and the oldest fall off past PepperLog9.
        for (int i = 2; i <= 11; i++) {
            FileLogger.info("T", "entry" + i + new String(big));
        }
        FileLogger.error("T", "last");
        assertTrue(start(new File(dir, "PepperLog0")).endsWith("<E/T> last\n"));
        assertTrue(start(new File(dir, "PepperLog1")).contains("<I/T> entry11x"));
        File oldest = new File(dir, "PepperLog9");
        assertTrue(start(oldest).contains("<I/T> entry3x"));
        // PepperLog9 holds only entry3: from its name to the end of the file there is the name,
        // the 3 MB body and one newline.
        assertEquals("entry3".length() + big.length + 1, Files.size(oldest.toPath()) - start(oldest).indexOf("entry3"));
        assertFalse(new File(dir, "PepperLog10").exists());
    }
}
