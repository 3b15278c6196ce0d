package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnono.safebyswann.PageShadow;
import com.pelnono.safebyswann.wrapper;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, CameraSlotsTest.OpenedCamera.class})
public class CameraSlotsTest {
    /** Keeps the camera the QR reader opens, so the test can hand it preview frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open() {
            return last = ShadowCamera.open();
        }
    }

    ActivityController<wrapper> controller;
    wrapper activity;
    WebView webView;
    velnelioPlugin plugin;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(wrapper.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(0x00100000)).getChildAt(0);
        plugin = (velnelioPlugin) shadowOf(webView).getJavascriptInterface("velnelioPlugin");
    }

    /** Closing the activity ends the slots' players and progress timers. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void openCamera(String path) {
        activity.dispatchSlotEvent(0, "velnelioPlugin", "camera", 0, 0, 1, 0.5, -1);
        plugin.cameraSetCallback("camera", "tmts.cameraEvent(%s);");
        plugin.cameraSetPath("camera", path);
        plugin.cameraPlay("camera");
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long count(String part) {
        return PageShadow.scripts(webView).stream().filter(s -> s.contains(part)).count();
    }

    @Test
    public void liveViewSendsPlayingTimeCompletionAndTapEvents() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        info.scheduleInfoAtOffset(40, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1/live"), info);
        openCamera("rtsp://127.0.0.1/live");
        advance(0);
        advance(40);
        PageShadow.await(webView, "tmts.cameraEvent({\"type\": 5})");
        advance(1960);
        PageShadow.await(webView, "{\"type\": 3, \"time\": 2.0, \"duration\": 10.0}");

        plugin.cameraPause("camera");
        advance(2000);
        Thread.sleep(300);
        advance(0);
        assertEquals(0, count("\"time\": 4.0"));

        plugin.cameraSeek("camera", 0.75);
        plugin.cameraPlay("camera");
        PageShadow.await(webView, "\"time\": 7.5,");
        advance(2500);
        PageShadow.await(webView, "{\"type\": 4}");
        PageShadow.await(webView, "\"time\": 10.0,");

        View view = activity.getFragmentManager().findFragmentByTag("velnelioPlugin:camera").getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        advance(500);
        PageShadow.await(webView, "{\"type\": 2}");
    }

    @Test
    public void aStreamThatCannotOpenSendsAnError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("rtsp://127.0.0.1/none"), new IOException("refused"));
        openCamera("rtsp://127.0.0.1/none");
        PageShadow.await(webView, "tmts.cameraEvent({\"type\": 6})");
        plugin.cameraPlay("camera");
        advance(100);
        assertEquals(1, count("\"type\": 6"));
        assertFalse(PageShadow.scripts(webView).toString().contains("\"type\": 5"));
    }

    @Test
    public void aQrCodeInThePreviewReachesThePageAndClosingWithoutOneAnswersEmpty() throws Exception {
        activity.dispatchSlotEvent(0, "velnelioPlugin", "qr", 0, 0, 1, 1, -1);
        plugin.qrSetCallback("qr", 7);
        advance(0);
        Camera.Size size = OpenedCamera.last.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("SWANN-CAM-0042", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int cx = x - (size.width - 200) / 2, cy = y - (size.height - 200) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[7](true, \"SWANN-CAM-0042\")");

        activity.dispatchSlotEvent(0, "velnelioPlugin", "qr2", 0, 0, 1, 1, -1);
        plugin.qrSetCallback("qr2", 8);
        advance(0);
        shadowOf(OpenedCamera.last).invokePreviewCallback(new byte[frame.length]);
        activity.dispatchSlotEvent(1, "velnelioPlugin", "qr2", 0, 0, 0, 0, -1);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[8](false, \"\")");
        assertEquals(1, count("_nativeCallbacks[8]"));
    }
}
