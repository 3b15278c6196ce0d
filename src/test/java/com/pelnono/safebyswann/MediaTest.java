package com.pelnono.safebyswann;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Downloads, uploads, photos and the view plugins, driven by the page through "wrapper". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, MediaTest.PhotoCamera.class})
public class MediaTest {
    wrapper activity;
    WebView page;
    HttpServer server;
    String base;
    final Map<String, Object> got = new ConcurrentHashMap<String, Object>();

    /** The phone's camera: focuses at once, lists raw YUV pictures too, takes a 1280x960 JPEG (raw YUV when set so). */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, null);
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            params.set("picture-format-values", "yuv422i-yuyv,jpeg");
            return params;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(getParameters().getPictureFormat() == ImageFormat.YUY2 ? new byte[1280 * 960 * 2] : jpeg(1280, 960), null);
        }
    }

    /** The gallery a picture is picked from. */
    public static class Gallery extends ContentProvider {
        static String path;
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(p);
            cursor.addRow(new Object[] { path });
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out); }
        catch (IOException e) { throw new AssertionError(e); }
        return out.toByteArray();
    }

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(wrapper.class).setup().get();
        page = activity.chromeClient.webView;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Keeps the request and answers path with body, chunk bytes every 50 ms. */
    void serve(String path, String type, byte[] body, int chunk) {
        server.createContext(path, ex -> {
            got.put("method", ex.getRequestMethod());
            got.put("headers", ex.getRequestHeaders());
            got.put("body", ex.getRequestBody().readAllBytes());
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            for (int at = 0; at < body.length; at += chunk) {
                out.write(body, at, Math.min(chunk, body.length - at));
                out.flush();
                sleep(chunk < body.length ? 50 : 0);
            }
            ex.close();
        });
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    static JSONObject part(int kind, String name, String value) throws Exception {
        return new JSONObject().put("kind", kind).put("name", name).put("value", value);
    }

    @Test
    public void downloadsIntoAppFilesAndCancels() throws Exception {
        byte[] body = new byte[20000];
        new Random(7).nextBytes(body);
        serve("/file", "application/octet-stream", body, body.length);
        serve("/slow", "application/octet-stream", body, 100);
        String path = new File(activity.getFilesDir(), "a.bin").getPath(), type = "','application/octet-stream',";
        activity.downloadFile(1, base + "/file", "", "a.bin", false, false, "");
        PageShadow.await(page, "fileDownloadCallback(1,'" + path + type + "0,20000,true,true,'')");
        PageShadow.await(page, "fileDownloadCallback(1,'" + path + type + "20000,20000,false,true,'')");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

        String slow = new File(activity.getFilesDir(), "b.bin").getPath();
        activity.downloadFile(2, base + "/slow", "", "b.bin", false, false, "");
        PageShadow.await(page, "fileDownloadCallback(2,'" + slow + type + "0,20000,true");
        activity.cancelDownload(2);
        PageShadow.await(page, "fileDownloadCallback(2,'',0)");
        assertFalse(new File(slow).exists());
    }

    @Test
    public void uploadsPartsAndRawBody() throws Exception {
        serve("/up", "text/plain", "stored".getBytes(), 6);
        File file = new File(activity.getFilesDir(), "f.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 0, (byte) 255});
        String disposition = "Content-Disposition: form-data; name=";
        JSONArray parts = new JSONArray().put(part(0, disposition + "\"t\"", "hello"))
                .put(part(1, disposition + "\"f\"; filename=\"f.bin\"", file.getPath()))
                .put(part(3, disposition + "\"b\"", Base64.encodeToString("raw bytes".getBytes(), 0)));
        activity.upload(base + "/up", parts.toString(), "{\"X-Token\":\"abc\"}");
        PageShadow.await(page, "tmts.uploadResponse(true,200,\"text\\/plain\",\"stored\",{");
        Headers headers = (Headers) got.get("headers");
        assertEquals("abc", headers.getFirst("X-Token"));
        String boundary = headers.getFirst("Content-Type").split("boundary=")[1];
        String expected = "--B\r\n" + disposition + "\"t\"\r\n\r\nhello\r\n--B\r\n" + disposition + "\"f\"; filename=\"f.bin\"\r\n\r\n"
                + "\u0001\u0002\u0000\u00ff\r\n--B\r\n" + disposition + "\"b\"\r\n\r\nraw bytes\r\n--B--";
        assertEquals(expected.replace("B", boundary), new String((byte[]) got.get("body"), "ISO-8859-1"));

        PageShadow.scripts(page).clear();
        activity.uploadRaw(base + "/up", "PUT", "application/json", "{\"a\":1}", "");
        PageShadow.await(page, "tmts.uploadResponse(true,200,\"text\\/plain\",\"stored\",{");
        assertEquals("PUT", got.get("method"));
        assertEquals("application/json", ((Headers) got.get("headers")).getFirst("Content-Type"));
        assertEquals("{\"a\":1}", new String((byte[]) got.get("body"), "UTF-8"));

        server.createContext("/gone", ex -> {   // an error status: the page gets it and its body
            ex.sendResponseHeaders(404, 7);
            ex.getResponseBody().write("no cam!".getBytes());
            ex.close();
        });
        activity.uploadRaw(base + "/gone", "PUT", "text/plain", "x", "");
        PageShadow.await(page, "tmts.uploadResponse(true,404,\"\",\"no cam!\",{");
    }

    /** The side of the square PNG that the script hands the page. */
    static int squarePng(String script, String prefix) throws Exception {
        int start = script.indexOf(prefix) + prefix.length();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.decode(script.substring(start, script.indexOf('"', start)).replace("\\/", "/"), 0)));
        assertEquals(image.getWidth(), image.getHeight());
        return image.getWidth();
    }

    @Test
    public void photoAndPickedPictureComeBackAsSquarePng() throws Exception {
        activity.setPhotoMaxDimension(300);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity.takePhoto(640, 640, "");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup camera = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        shadowOf((SurfaceView) camera.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        camera.getChildAt(1).performClick();
        String prefix = "tmts.photoCallback(\"data:image\\/png;base64,";
        assertEquals(300, squarePng(PageShadow.await(page, prefix), prefix));
        assertNull(camera.getParent());
        BitmapFactory.Options saved = new BitmapFactory.Options();   // scaled within 640x640, not stretched
        BitmapFactory.decodeFile(CameraActivity.getPhotoPath(), saved);
        assertEquals("640x480", saved.outWidth + "x" + saved.outHeight);

        File picked = new File(activity.getFilesDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(800, 500));
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        PageShadow.scripts(page).clear();
        activity.pickPhoto();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/7")));
        assertEquals(300, squarePng(PageShadow.await(page, prefix), prefix));
    }

    /** Runs the main looper until the image view shows a picture whose drawing mentions text. */
    static void awaitShown(ImageView image, String text) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (image.getDrawable() != null
                    && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription().contains(text)) return;
        }
        throw new AssertionError("not shown: " + text);
    }

    static MotionEvent pinch(int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        for (int i = 0; i < 2; i++) {
            pointers[i].id = i;
            at[i].x = x + (i - 0.5f) * span;
            at[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void imagePluginShowsFirstImageThenMjpegFramesAndSwipes() throws Exception {
        server.createContext("/mjpeg", ex -> {
            got.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
            got.merge("open", 1, (a, b) -> (Integer) a + (Integer) b);
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            try {
                for (int i = 0; ; i++, sleep(20)) {  // until the plugin closes the stream: with and without Content-Length
                    byte[] data = (byte[]) got.get("frame");
                    if (data == null) continue;
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\n" + (i % 2 == 0 ? "Content-Length: " + data.length + "\r\n" : "")
                            + "\r\n").getBytes());
                    out.write(data);
                    out.write("\r\n".getBytes());
                    out.flush();
                }
            } finally {
                got.merge("open", -1, (a, b) -> (Integer) a + (Integer) b);
            }
        });
        String first = "data:image/jpeg;base64," + Base64.encodeToString(jpeg(40, 10), 0);
        String options = new JSONObject().put("url", base + "/mjpeg").put("auth", "Basic dTpw").put("firstImage", first).toString();
        activity.loadViewPlugin("image", 5, options);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup view = (ViewGroup) activity.pluginView.getChildAt(0);
        ImageView image = (ImageView) view.getChildAt(0);
        int width = view.getWidth(), height = view.getHeight();
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        awaitShown(image, "height=" + width / 4 + " and width=" + width);
        got.put("frame", jpeg(10, 40));
        awaitShown(image, "height=" + height + " and width=" + height / 4);
        got.put("frame", jpeg(40, 20));
        awaitShown(image, "height=" + width / 2 + " and width=" + width);
        assertEquals("Basic dTpw", got.get("auth"));

        long t = android.os.SystemClock.uptimeMillis();
        float[] xs = { 0.8f, 0.6f, 0.4f, 0.2f };
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.pluginView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, width * xs[i], height / 2, 0));
        }
        PageShadow.await(page, "tmts.onNativeGesture('swipeleft');");
        // a pinch from 250 to 375 pixels apart: the view shows the whole zoom, 1.5
        float[] scale = pinch(view, image, width / 2, height / 2, 200, 250, 300, 375);
        assertEquals(1.5f, scale[Matrix.MSCALE_X], 0.001f);
        // then 0.75 of that about the top left corner: the image moves to cover the right and bottom edges
        scale = pinch(view, image, 0, 0, 300, 400, 300);
        assertEquals(-0.125f * width, scale[Matrix.MTRANS_X], 1);
        assertEquals(-0.125f * height, scale[Matrix.MTRANS_Y], 1);
        // a pinch past 5x stops the image at 5x
        assertEquals(5, pinch(view, image, width / 2, height / 2, 200, 250, 1000, 1500)[Matrix.MSCALE_X], 0.01f);
        activity.closeViewPlugin();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent().getParent());

        // loads in quick succession, then a close: every stream ends
        for (int i = 0; i < 5; i++) activity.loadViewPlugin("image", 6, options);
        activity.closeViewPlugin();
        sleep(500);
        for (long end = System.currentTimeMillis() + 5000; (Integer) got.get("open") > 0; sleep(10)) {
            assertTrue("streams still open", System.currentTimeMillis() < end);
        }
        // a load without its parameters fails, and a touch on its view does no harm
        activity.loadViewPlugin("image", 7, "{}");
        PageShadow.await(page, "getImageDataCallback(7,2,false,");
        activity.pluginView.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    /** Pinches view about (x, y) through the given spans; gives the image's matrix values. */
    static float[] pinch(View view, ImageView image, float x, float y, float... spans) {
        for (int i = 0; i < spans.length; i++) {
            view.dispatchTouchEvent(pinch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, spans[i]));
        }
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void videoPluginReportsCompletionAndError() throws Exception {
        activity.loadViewPlugin("video", 9, new JSONObject().put("url", base + "/v.mp4").toString());
        shadowOf(Looper.getMainLooper()).idle();
        VideoView video = (VideoView) activity.pluginView.getChildAt(0);
        assertEquals(base + "/v.mp4", shadowOf(video).getVideoPath());
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        PageShadow.await(page, "window.tmts.getImageDataCallback(9,0,false);");
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), 1, -1004);
        PageShadow.await(page, "window.tmts.getImageDataCallback(9,1,false,1,-1004);");
        // the surface starts the video; after a pause, a new url in the same view starts again
        ((SurfaceHolder.Callback) video).surfaceCreated(video.getHolder());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        video.pause();
        activity.loadViewPlugin("video", 9, new JSONObject().put("url", base + "/w.mp4").toString());
        assertSame(video, activity.pluginView.getChildAt(0));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // a plugin view that wants gestures: a tap is a click for the page
        View tap = new View(activity);
        activity.viewPluginFactories.put("tap", (c, id, cb, old, o) -> new com.dranorix.plugin.ViewPlugin() {
            public View getView() { return tap; }
            public boolean wantGestures() { return true; }
            public void close() { }
        });
        activity.loadViewPlugin("tap", 3, "{}");
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        PageShadow.await(page, "tmts.onNativeGesture('click');");
    }

    // Finer points of downloads, uploads and photos.

    @Test
    public void downloadNamesAreMadeUniqueAndEscapedForThePage() throws Exception {
        serve("/n", "text/plain; note=\"x'y\"", "abc".getBytes(), 3);
        String name = "it's \"a\"<b>\n\\.txt", dir = activity.getFilesDir().getPath() + "/";
        String escaped = "'" + dir + "it\\'s \\\"a\\\"\\u003cb\\u003e\\n\\\\", type = "'text/plain; note=\\\"x\\'y\\\"',";
        activity.downloadFile(1, base + "/n", "", name, true, false, "");
        PageShadow.await(page, "fileDownloadCallback(1," + escaped + ".txt'," + type + "3,3,false");
        activity.downloadFile(2, base + "/n", "", name, true, false, "");
        String second = PageShadow.await(page, "fileDownloadCallback(2,");
        String unique = second.substring(second.indexOf(escaped) + escaped.length(), second.indexOf(".txt'"));
        assertTrue(unique, unique.matches("\\d+"));
        PageShadow.await(page, "fileDownloadCallback(2," + escaped + unique + ".txt'," + type + "3,3,false");
        activity.downloadFile(3, base + "/n", "", name, false, false, "");
        PageShadow.await(page, "fileDownloadCallback(3," + escaped + ".txt'," + type + "3,3,false");
        assertTrue(new File(dir + name).exists() && new File(dir + name.replace(".txt", unique + ".txt")).exists());
    }

    @Test
    public void uploadContentLengthMatchesTheBytesSent() throws Exception {
        serve("/up", "text/plain", "ok".getBytes(), 2);
        File empty = new File(activity.getFilesDir(), "empty");
        assertTrue(empty.createNewFile());
        activity.upload(base + "/up", new JSONArray().put(part(0, "A: t", "\u017c\u00f3\u0142w \u20ac"))
                .put(part(1, "A: e", empty.getPath())).put(part(3, "A: b", "")).toString(), "");
        PageShadow.await(page, "tmts.uploadResponse(true,200");
        int sent = ((byte[]) got.get("body")).length;
        PageShadow.await(page, "tmts.uploadProgress(" + sent + "," + sent + ");");
    }

    @Test
    public void photosTurnByExifAndScaleToTheMaximum() throws Exception {
        File file = new File(activity.getFilesDir(), "p.jpg");
        Files.write(file.toPath(), jpeg(300, 200));
        assertEquals(0, CameraActivity.getExifRotation(file.getPath()));
        assertEquals(0, CameraActivity.getExifRotation(file.getPath() + ".missing"));
        for (int[] turn : new int[][] { {1, 0}, {3, 180}, {6, 90}, {8, 270}, {2, 0} }) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + turn[0]);
            exif.saveAttributes();
            assertEquals(turn[1], CameraActivity.getExifRotation(file.getPath()));
        }
        for (int[] size : new int[][] { {2000, 1500, 400, 400}, {300, 200, 640, 200}, {90, 500, 50, 50} }) {
            Files.write(file.toPath(), jpeg(size[0], size[1]));
            CameraActivity.setMaxDimension(size[2]);
            String uri = CameraActivity.buildDataUri(file.getPath(), Uri.fromFile(file), activity.getContentResolver());
            assertEquals(size[3], squarePng(uri + '"', "base64,"));
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(file.toPath(), new byte[0]);   // a cancelled camera leaves the photo file empty
        assertNull(CameraActivity.buildDataUri(file.getPath(), Uri.fromFile(file), activity.getContentResolver()));
    }
}
