/*
 * Checks that AWSPlugin uploads a local file to an S3Server on port 443 and reports the result to
 * the page through its numbered native callback. Each test gets a fresh activity, server and
 * random temp file, and tearDown closes the server and deletes the file.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.aws.velnelio.AWSPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import s3standin.S3Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AWSPluginTest {
    private S3Server s3;
    private WebView webView;
    private AWSPlugin aws;
    private byte[] clip = new byte[70000];
    private File file;

    @Before
    public void setUp() throws Exception {
        s3 = new S3Server(443, "velnelio-uploads");
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        webView = activity.chromeClient.webView;
        aws = (AWSPlugin) activity.plugins.get("AWSPlugin");
        // A fixed seed makes the 70000-byte clip the same on every run, so the stored object can
        // be compared byte for byte.
        new Random(7).nextBytes(clip);
        file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), clip);
    }

    @After
    public void tearDown() throws Exception {
        s3.close();
        file.delete();
    }

    @Test
    public void uploadReachesS3AndThePageHearsSuccess() throws Exception {
        aws.uploadFileToS3(1, "velnelio-uploads", "clips/a.mp4", file.getPath(), null);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[1](true, {});");
        assertArrayEquals(clip, s3.objects.get("velnelio-uploads/clips/a.mp4"));
    }

    @Test
    public void refusedUploadAnswersFailure() throws Exception {
        // The server was created with velnelio-uploads alone; an upload to another bucket must
        // answer false and leave the server with no objects.
        aws.uploadFileToS3(2, "velnelio-closed", "clips/b.mp4", file.getPath(), null);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[2](false, {});");
        assertTrue(s3.objects.isEmpty());
    }
}
