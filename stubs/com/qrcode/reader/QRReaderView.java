// Stand-in for the QR code reader view library: opens the back camera and decodes its preview frames with zxing.
package com.qrcode.reader;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class QRReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QRReaderView";

    public interface OnCodeReadListener {
        void onCodeRead(String text, PointF[] points);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private OnCodeReadListener listener;
    private long autofocusInterval;

    private final Runnable autofocus = new Runnable() {
        public void run() {
            if (camera == null) return;
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                Log.w(TAG, "autofocus failed", e);
            }
            handler.postDelayed(this, autofocusInterval);
        }
    };

    public QRReaderView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** Opens the back camera and starts its preview; every preview frame is searched for a QR code. */
    public void startCamera() {
        if (camera != null) return;
        camera = Camera.open();
        if (camera == null) {
            Log.w(TAG, "no back camera");
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void setOnQRCodeReadListener(OnCodeReadListener listener) {
        this.listener = listener;
    }

    public void setAutofocusInterval(long intervalMs) {
        autofocusInterval = intervalMs;
        handler.removeCallbacks(autofocus);
        if (intervalMs > 0) handler.postDelayed(autofocus, intervalMs);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21 and the other preview formats start with the full-size luminance plane.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        ResultPoint[] found = result.getResultPoints();
        PointF[] points = new PointF[found == null ? 0 : found.length];
        for (int i = 0; i < points.length; i++) points[i] = new PointF(found[i].getX(), found[i].getY());
        if (listener != null) listener.onCodeRead(result.getText(), points);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w(TAG, "no preview display", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(autofocus);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
