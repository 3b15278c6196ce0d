/*
 * Drives the velnelioPlugin camera slots inside a real wrapper activity: live video through
 * Robolectric's ShadowMediaPlayer, QR reading from hand-built preview frames, and pinch zoom on
 * the video view. Each test opens a slot with dispatchSlotEvent, calls the plugin's JavaScript
 * methods directly and moves the main looper's clock with advance. Events come back as scripts
 * recorded by PageShadow, which the tests await or count. OpenedCamera keeps the camera the reader
 * opens so frames can be fed to it, and close tears the activity down so players and timers end
 * with each test.
 */
package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnono.safebyswann.PageShadow;
import com.pelnono.safebyswann.wrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
        /**
         * Set on every open, so it always holds the camera opened most recently; the QR test reads
         * it after each surface is created.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera, so the camera behaves as usual and is only recorded.
            return last = ShadowCamera.open(cameraId);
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
        // The web view is taken as the first child of the view found by that id, and the plugin is
        // the object registered under its interface name.
        webView = (WebView) ((ViewGroup) activity.findViewById(0x00100000)).getChildAt(0);
        plugin = (velnelioPlugin) shadowOf(webView).getJavascriptInterface("velnelioPlugin");
    }

    /** Closing the activity ends the slots' players and progress timers. */
    @After
    public void close() {
        // Pausing, stopping and destroying in that order ends the slots' players and timers before
        // the next test.
        controller.pause().stop().destroy();
    }

    private void openCamera(String path) {
        // Slot event 0 creates the camera slot across the full width and top half; the callback
        // template then gets each event's JSON in place of %s.
        activity.dispatchSlotEvent(0, "velnelioPlugin", "camera", 0, 0, 1, 0.5, -1);
        plugin.cameraSetCallback("camera", "tmts.cameraEvent(%s);");
        plugin.cameraSetPath("camera", path);
        plugin.cameraPlay("camera");
    }

    private void advance(long ms) {
        // Runs the main-looper tasks that fall due within ms of the clock; advance(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long count(String part) {
        // Counts the recorded page scripts that contain part, to check that an event was not sent,
        // or was sent only once.
        return PageShadow.scripts(webView).stream().filter(s -> s.contains(part)).count();
    }

    @Test
    public void liveViewSendsPlayingTimeCompletionAndTapEvents() throws Exception {
        // A 10 s stream with no preparation delay that reports rendering start 40 ms in, which the
        // page gets as type 5.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        info.scheduleInfoAtOffset(40, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1/live"), info);
        openCamera("rtsp://127.0.0.1/live");
        advance(0);
        advance(40);
        PageShadow.await(webView, "tmts.cameraEvent({\"type\": 5})");
        // At 2000 ms the time event reports 2.0 of 10.0 seconds.
        advance(1960);
        PageShadow.await(webView, "{\"type\": 3, \"time\": 2.0, \"duration\": 10.0}");

        plugin.cameraPause("camera");
        // Two seconds paused, plus a real 300 ms sleep, give any timer or background thread a
        // chance to post; a 4.0 time would mean the pause did not stop it.
        advance(2000);
        Thread.sleep(300);
        advance(0);
        assertEquals(0, count("\"time\": 4.0"));

        // Seeking to 0.75 of 10 s puts playback at 7.5; 2500 ms more reaches the end, which gives
        // completion type 4 and a final time of 10.0.
        plugin.cameraSeek("camera", 0.75);
        plugin.cameraPlay("camera");
        PageShadow.await(webView, "\"time\": 7.5,");
        advance(2500);
        PageShadow.await(webView, "{\"type\": 4}");
        PageShadow.await(webView, "\"time\": 10.0,");

        View view = activity.getFragmentManager().findFragmentByTag("velnelioPlugin:camera").getView();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap; advancing 500 ms lets
        // whatever the tap posts run before type 2 is awaited.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        advance(500);
        PageShadow.await(webView, "{\"type\": 2}");
    }

    /** A second play before the stream is ready leaves one timer, so a seek after the pause sends nothing. */
    @Test
    public void playingTwiceThenPausingStopsTimeEvents() throws Exception {
        // A 500 ms preparation delay keeps the stream unready, so the second cameraPlay arrives
        // before it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1/twice"), new ShadowMediaPlayer.MediaInfo(10000, 500));
        openCamera("rtsp://127.0.0.1/twice");
        advance(0);
        plugin.cameraPlay("camera");
        advance(1000);
        PageShadow.await(webView, "\"type\": 3");
        plugin.cameraPause("camera");
        // Seeking to 0.5 would report 5.0 if a timer still ran after the pause; the sleep between
        // looper runs lets a background post land first.
        plugin.cameraSeek("camera", 0.5);
        advance(0);
        Thread.sleep(300);
        advance(0);
        assertEquals(0, count("\"time\": 5.0,"));
    }

    @Test
    public void aStreamThatCannotOpenSendsAnError() throws Exception {
        // Opening this source throws IOException, which reaches the page as type 6; a later play
        // must neither repeat the error nor report rendering start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("rtsp://127.0.0.1/none"), new IOException("refused"));
        openCamera("rtsp://127.0.0.1/none");
        PageShadow.await(webView, "tmts.cameraEvent({\"type\": 6})");
        plugin.cameraPlay("camera");
        advance(100);
        assertEquals(1, count("\"type\": 6"));
        assertFalse(PageShadow.scripts(webView).toString().contains("\"type\": 5"));
    }

    /** The slot's reader view gets its surface, on which it opens the camera, and the surface's size. */
    private void createSurface(String slot) {
        // The reader's SurfaceView is the first child of the slot's fragment view.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.getFragmentManager().findFragmentByTag("velnelioPlugin:" + slot).getView()).getChildAt(0);
        Surface surface = new Surface(new SurfaceTexture(false));
        // The proxy returns a real Surface for getSurface and passes every other call to the
        // view's own holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(view.getHolder(), args));
        // Each registered callback gets surfaceCreated and then surfaceChanged with the view's
        // size, the order a real surface reports them in.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
    }

    @Test
    public void aQrCodeInThePreviewReachesThePageAndClosingWithoutOneAnswersEmpty() throws Exception {
        // The camera feature and a camera 0 entry let the reader find a camera and open it.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity.dispatchSlotEvent(0, "velnelioPlugin", "qr", 0, 0, 1, 1, -1);
        plugin.qrSetCallback("qr", 7);
        advance(0);
        createSurface("qr");
        Camera.Size size = OpenedCamera.last.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("CAM-0042", BarcodeFormat.QR_CODE, 200, 200);
        // The frame holds width times height luma bytes followed by half as many chroma bytes, 3/2
        // bytes per pixel.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            int x = i % size.width - 20, y = i / size.width - 20;
            // The code's 200 by 200 modules are drawn black at offset 20, 20 on a white luma
            // plane. Rows from height onward lie past the luma plane and get the neutral chroma
            // value 128.
            frame[i] = (byte) (y >= size.height - 20 ? 128 : x >= 0 && y >= 0 && x < 200 && y < 200 && code.get(x, y) ? 0 : 255);
        }
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[7](true, \"CAM-0042\")");
        // A second frame with the same code must not produce a second answer for callback 7.
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame);
        advance(0);
        assertEquals(1, count("_nativeCallbacks[7]"));

        activity.dispatchSlotEvent(0, "velnelioPlugin", "qr2", 0, 0, 1, 1, -1);
        plugin.qrSetCallback("qr2", 8);
        advance(0);
        createSurface("qr2");
        // A frame of zeros holds no code, so closing the slot with event 1 must answer false with
        // an empty string, exactly once.
        shadowOf(OpenedCamera.last).invokePreviewCallback(new byte[frame.length]);
        activity.dispatchSlotEvent(1, "velnelioPlugin", "qr2", 0, 0, 0, 0, -1);
        PageShadow.await(webView, "PLUGIN._nativeCallbacks[8](false, \"\")");
        assertEquals(1, count("_nativeCallbacks[8]"));
    }

    private static void pinch(View view, float from, float to) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // Step -1 puts the first finger down and step 0 the second, with pointer index 1 in the
        // action's high byte. Steps 1 to 20 move the fingers, and steps 21 and 22 lift them.
        for (int step = -1; step <= 22; step++) {
            // The span grows linearly over steps 0 to 20 and holds outside them; from 200 to 600
            // it is 400 at step 10, with both fingers kept centred at x 100.
            float span = from + (to - from) * Math.max(0, Math.min(step, 20)) / 20;
            coords[0].x = 100 - span / 2;
            coords[1].x = 100 + span / 2;
            int action = step < 0 ? MotionEvent.ACTION_DOWN : step == 0 ? MotionEvent.ACTION_POINTER_DOWN | 0x100
                    : step == 21 ? MotionEvent.ACTION_POINTER_UP | 0x100 : step == 22 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int pointers = step < 0 || step == 22 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step + 10, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static float scale() throws Exception {
        Field field = CameraFragment.class.getDeclaredField("videoMatrix");
        field.setAccessible(true);
        float[] values = new float[9];
        ((Matrix) field.get(null)).getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The video fills the slot at scale 1; pinching scales it between 1 and 6 times, never past. */
    @Test
    public void zoomLimits() throws Exception {
        activity.dispatchSlotEvent(0, "velnelioPlugin", "camera", 0, 0, 1, 1, -1);
        advance(0);
        View view = activity.getFragmentManager().findFragmentByTag("velnelioPlugin:camera").getView();
        assertEquals(1f, scale(), 0.001f);
        // Spreading from 200 to 600 is a threefold change in span; the test only requires a scale
        // between 1.5 and 3.5.
        pinch(view, 200, 600);
        float zoomed = scale();
        assertTrue(zoomed > 1.5f && zoomed < 3.5f);
        // A fivefold spread from the current zoom must grow it but stop at 6.
        pinch(view, 200, 1000);
        assertTrue(scale() <= 6f && scale() > zoomed);
        // Pinching from 1200 down to 180 would shrink past the fill scale, which is held at 1.
        pinch(view, 1200, 180);
        assertEquals(1f, scale(), 0.001f);
    }
}
