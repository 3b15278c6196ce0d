/*
 * Supplies a zoomable image view plugin that shows a first image at once and then the frames an
 * ImageDownloader delivers. createView reuses a GestureImageView when one is passed in and always
 * calls load, which stops any earlier downloader, decodes the first image and starts a new
 * downloader from a background thread. Each frame is copied into pendingImageBytes under the
 * view's lock, and a message tells the handler's thread to decode it and draw it letterboxed on
 * black. Pinch zoom stays between 1 and 5, double tap resets it, and a horizontal fling at zoom 1
 * goes to the page as a swipe.
 */
package com.pelnono.safebyswann;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dranorix.plugin.PluginCallback;
import com.dranorix.plugin.ViewPlugin;
import com.dranorix.plugin.ViewPluginFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewPlugin implements ViewPluginFactory {
    private static final String LOG_TAG = "ImageViewPlugin";

    /**
     * One object serves as image display, plugin endpoint, downloader listener and handler
     * callback, and its monitor guards pendingImageBytes and the downloader hand-off.
     */
    private class GestureImageView extends
        RelativeLayout implements Handler.Callback, ImageDownloader.Listener, ViewPlugin {
        private Context context;
        private ImageView imageView;
        private ImageDownloader downloader;
        private Thread downloaderStarter;
        private PluginCallback callback;
        private Handler handler;
        private wrapper activity;

        private ScaleGestureDetector scaleDetector;
        private GestureDetector gestureDetector;
        private Matrix imageMatrix = new Matrix();
        /**
         * Total scale currently in imageMatrix; onScale keeps it between 1 and 5, onDoubleTap
         * resets it to 1, and onScroll and onFling use it to tell zoomed from unzoomed.
         */
        private float zoom = 1.0f;
        private int offsetX = 0;
        private int offsetY = 0;

        /**
         * Latest undrawn frame; onImageData writes it and applyPendingImage takes it, both under
         * this object's lock.
         */
        private byte[] pendingImageBytes;
        private Bitmap  currentBitmap;
        private Canvas  canvas;
        private int touchSlop;
        private int minFlingVelocity;

        public GestureImageView(Context context) {
            super(context);
            this.context = context;
            LayoutParams imageLayout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.imageView = new ImageView(context);
            this.imageView.setLayoutParams(imageLayout);
            addView(imageView);
            setClickable(true);
            // The handler belongs to the looper of the thread building the view, and its messages
            // come back to handleMessage.
            handler = new Handler(this);
            // A RelativeLayout skips onDraw by default; clearing this flag makes onDraw, and so
            // renderImage, run.
            setWillNotDraw(false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            scaleDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);
            invalidate();
            return true;
        }

        @Override
        public boolean wantGestures() {
            return false;
        }

        /**
         * url, auth and firstImage are all required; if any is missing, the JSONException is
         * reported through the callback with code 2 and no downloader is started. The context must
         * be a wrapper, as it is cast to run page scripts.
         */
        public void load(PluginCallback callback, JSONObject parameters) {
            this.callback = callback;
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
            gestureDetector = new GestureDetector(context, gestureListener);
            String url;
            String auth;
            String firstImage;
            try {
                url = parameters.get("url").toString();
                auth = parameters.get("auth").toString();
                firstImage = parameters.get("firstImage").toString();
                final int pluginId = callback.getId();
                final GestureImageView listener = this;
                activity = (wrapper)this.context;
                ViewConfiguration configuration = ViewConfiguration.get(activity);
                touchSlop = configuration.getScaledTouchSlop();
                minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

                // Stops the downloader from any earlier load before this one builds its own.
                close();
                pendingImageBytes = decodeImageBytes(firstImage);
                if (pendingImageBytes != null) {
                    currentBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(pendingImageBytes));
                }
                // The downloader is built and assigned on another thread. Until the assignment is
                // seen, onImageData ignores frames because who != downloader. A close or a newer
                // load that comes first stops the downloader this thread builds.
                downloaderStarter = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ImageDownloader started = new ImageDownloader((wrapper)GestureImageView.this.getContext(), pluginId, url, auth, listener);
                            synchronized (GestureImageView.this) {
                                if (downloaderStarter == Thread.currentThread()) {
                                    downloader = started;
                                } else {
                                    started.stop();
                                }
                            }
                        }
                    });
                downloaderStarter.start();
                // The MATRIX scale type lets imageMatrix, changed by the gesture listeners, decide
                // where the image sits.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(imageMatrix);
            } catch (JSONException e) {
                this.callback.onResult(false, 2, "Can't set parameters");
            }
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public synchronized void close() {
            downloaderStarter = null;
            if (downloader != null) {
                downloader.stop();
                downloader = null;
            }
        }

        private void dispatchGesture(String gesture) {
            // The script runs only if the page defines tmts.onNativeGesture, so a page without it
            // ignores swipes.
            activity.runJavascript("if (window.tmts && tmts.onNativeGesture) tmts.onNativeGesture('" + gesture + "');");
        }

        /**
         * Fits currentBitmap, keeping its aspect ratio, onto a black bitmap of the view's size
         * that becomes the ImageView's content; the gesture matrix then acts on that composed
         * image.
         */
        public void renderImage() {
            if (currentBitmap != null)
            {
                final Bitmap composed = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(composed);
                if (canvas != null) {
                    Paint paint = new Paint();
                    int width, height, x, y;

                    int bw = currentBitmap.getWidth();
                    int bh = currentBitmap.getHeight();
                    int cw = canvas.getWidth();
                    int ch = canvas.getHeight();

                    // Compares aspect ratios by cross-multiplying. For a 640x480 frame in a
                    // 1080x1920 view, 518400 is not above 1228800, so the width fills 1080, the
                    // height becomes 810 and y is 555, leaving bars above and below.
                    if (cw * bh > bw * ch) {
                        y = 0;
                        height = ch;
                        width = bw * height / bh;
                        x = (cw - width) / 2;
                    } else {
                        x = 0;
                        width = cw;
                        height = bh * width / bw;
                        y = (ch - height) / 2;
                    }
                    Rect rect = new Rect(x, y, x + width, y + height);
                    canvas.drawRGB(0, 0, 0);
                    canvas.drawBitmap(currentBitmap, null, rect, paint);
                    imageView.setImageBitmap(composed);
                }
            }
        }

        private void applyPendingImage() {
            byte[] pendingImageBytes;

            // The bytes are taken and cleared under the lock and decoded outside it; if several
            // frames arrive before a message is handled, only the newest is decoded, and later
            // messages find null and do nothing.
            synchronized (this) {
                pendingImageBytes = this.pendingImageBytes;
                this.pendingImageBytes = null;
            }
            if (pendingImageBytes != null) {
                Bitmap newBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(pendingImageBytes));
                // A frame that fails to decode leaves the previous image on screen.
                if (newBitmap != null) {
                    if (currentBitmap != null) {
                        // The ImageView shows the composed copy, not currentBitmap, so the old
                        // source can be released.
                        currentBitmap.recycle();
                    }
                    currentBitmap = newBitmap;
                    renderImage();
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_IMAGE_READY:
                applyPendingImage();
                return true;
            default:
                return false;
            }
        }

        @Override
        public void onImageData(ImageDownloader who, byte[] data, int offset, int size) {
            // Frames from any downloader other than the current one, such as one already stopped
            // by close, are dropped.
            if (who == downloader) {
                synchronized (this) {
                    // The slice is copied into a fresh array so the stored frame doesn't share the
                    // caller's buffer, and a newer frame simply replaces one not yet read.
                    pendingImageBytes = new byte[size];
                    System.arraycopy(data, offset, pendingImageBytes, 0, size);
                }
                handler.obtainMessage(MSG_IMAGE_READY).sendToTarget();
            }
        }

        private static final int MSG_IMAGE_READY = 1000;

        private ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float x = detector.getFocusX();
                float y = detector.getFocusY();
                float[] v = new float[9];
                float scale = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
                Log.d(LOG_TAG, "Scale: " + zoom);
                zoom *= scale;
                // Keeps total zoom within 1 to 5. An event that would leave that range clamps zoom
                // and scales the matrix only as far as the limit.
                if (zoom < 1 || zoom > 5) {
                    // For zoom 4 and a factor of 1.5, zoom would be 6, so the factor becomes 1.5 *
                    // 5 / 6 = 1.25 and zoom ends at 5.
                    scale *= Math.max(1, Math.min(zoom, 5)) / zoom;
                    zoom = Math.max(1, Math.min(zoom, 5));
                }
                imageMatrix.postScale(scale, scale, x, y);
                imageMatrix.getValues(v);
                // Indexes 2 and 5 are the matrix's x and y translation, and 0 and 4 its x and y
                // scale; since the composed image is exactly the view's size, its scaled width is
                // kx times getWidth().
                float px = v[2];
                float py = v[5];
                float kx = v[0];
                float ky = v[4];

                if (-px < 0) {
                    // Gap on the left: translating by -px moves the image back to the edge.
                } else if (-px + getWidth() > getWidth() * kx) {
                    px = px + kx * getWidth() - getWidth();
                } else {
                    px = 0;
                }

                if (-py < 0) {
                    // Gap at the top: translating by -py moves the image back to the edge.
                } else if (-py + getHeight() > getHeight() * ky) {
                    py = py + getHeight() * ky - getHeight();
                } else {
                    py = 0;
                }

                imageMatrix.postTranslate(-px, -py);
                imageView.setImageMatrix(imageMatrix);
                return true;
            }
        };

        private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom = 1;
                imageMatrix.setScale(zoom, zoom);
                imageView.setImageMatrix(imageMatrix);
                return true;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                    return false;
                }

                if (scaleDetector.isInProgress()) {
                    return false;
                }

                if (zoom == 1) {
                    return false;
                }

                float[] v = new float[9];
                imageMatrix.getValues(v);
                float px = v[2];
                float py = v[5];
                float kx = v[0];
                float ky = v[4];
                // Only scroll while the image keeps covering the view.
                if (-px + distanceX < 0 || -px + distanceX + getWidth() > kx * getWidth()) {
                    distanceX = 0;
                }
                if (-py + distanceY < 0 || -py + distanceY + getHeight() > ky * getHeight()) {
                    distanceY = 0;
                }
                imageMatrix.postTranslate(-distanceX, -distanceY);
                imageView.setImageMatrix(imageMatrix);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                try {
                    if (e1 == null || e2 == null) {
                        return false;
                    }

                    if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                        return false;
                    }

                    if (scaleDetector.isInProgress()) {
                        return false;
                    }

                    if (zoom > 1) {
                        return false;
                    }

                    float distanceX = e2.getX() - e1.getX();
                    float distanceY = e2.getY() - e1.getY();

                    if (Math.abs(distanceY) > Math.abs(distanceX) / 2) {
                        return false;
                    } else if (Math.abs(velocityX) < minFlingVelocity) {
                        return false;
                    } else if (Math.abs(distanceX) < touchSlop) {
                        return false;
                    } else {
                        dispatchGesture((distanceX < 0) ? "swipeleft" : "swiperight");
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }
        };

        /**
         * Only a string starting with the JPEG data URI prefix is decoded from Base64; anything
         * else, other data URIs included, is read as an asset under www/. A failed asset read
         * returns null, and load then shows no first image.
         */
        private byte[] decodeImageBytes(String url) {
            byte[] data;

            if (url.startsWith("data:image/jpeg;base64,")) {
                data = ImageDownloader.decodeBase64(url.substring("data:image/jpeg;base64,".length()));
            } else {
                try {
                    String path = "www/" + url;
                    InputStream is = context.getAssets().open(path);
                    data = new byte[is.available()];
                    is.read(data);
                    is.close();
                } catch (IOException e) {
                    data = null;
                }
            }
            return data;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            imageView.layout(l, t, r, b);
            int width = r - l;
            int height = b - t;
            if (width > 0 && height > 0)
            {
                // Works out the margins of a centred 4:3 box. For a 1080x1920 layout, 3240 is not
                // above 7680, so offsetY is (1920 - 810) / 2 = 555 and offsetX is 0.
                if (width * 3 > height * 4) {
                    offsetX = (width - height * 4 / 3) / 2;
                    offsetY = 0;
                } else {
                    offsetY = (height - width * 3 / 4) / 2;
                    offsetX = 0;
                }
            }
        }
        @Override
        protected void onDraw(Canvas canvas) {
            this.canvas = canvas;
            renderImage();
        }
    }

    @Override
    public ViewPlugin createView(Context context, int pluginId,
        PluginCallback callback, ViewPlugin plugin,
        JSONObject parameters) {
        GestureImageView view;
        // A GestureImageView passed in is reused, keeping its bitmap and zoom, while load replaces
        // its callback and downloader.
        if (plugin instanceof GestureImageView) {
            view = (GestureImageView)plugin;
        } else {
            view = new GestureImageView(context);
        }
        view.load(callback, parameters);
        return view;
    }
}
