package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnono.safebyswann.wrapper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private static int[] measure(int mode, int videoW, int videoH, int rotation, int specMode, int w, int h) {
        AspectRatioMeasurer m = new AspectRatioMeasurer(null);
        m.setScaleMode(mode);
        m.setVideoSize(videoW, videoH);
        m.setRotation(rotation);
        m.onMeasure(MeasureSpec.makeMeasureSpec(w, specMode), MeasureSpec.makeMeasureSpec(h, specMode));
        return new int[] {m.getMeasuredWidth(), m.getMeasuredHeight()};
    }

    private static void assertSize(int w, int h, int[] size) {
        assertEquals(w + "x" + h, size[0] + "x" + size[1]);
    }

    @Test
    public void aspectRatioModes() {
        int most = MeasureSpec.AT_MOST;
        assertSize(1080, 607, measure(VideoRenderView.ASPECT_FIT_PARENT, 1920, 1080, 0, most, 1080, 1920));
        assertSize(3413, 1920, measure(VideoRenderView.ASPECT_FILL_PARENT, 1920, 1080, 0, most, 1080, 1920));
        assertSize(1000, 562, measure(VideoRenderView.ASPECT_16_9_FIT_PARENT, 640, 480, 0, most, 1000, 1000));
        assertSize(1000, 750, measure(VideoRenderView.ASPECT_4_3_FIT_PARENT, 1920, 1080, 0, most, 1000, 1000));
        assertSize(320, 180, measure(VideoRenderView.ASPECT_WRAP_CONTENT, 320, 180, 0, most, 1080, 1920));
        // Exact specs keep the video's ratio inside the fixed box; an unknown video size takes the box.
        assertSize(1000, 562, measure(VideoRenderView.ASPECT_FIT_PARENT, 1920, 1080, 0, MeasureSpec.EXACTLY, 1000, 1000));
        assertSize(500, 400, measure(VideoRenderView.ASPECT_FIT_PARENT, 0, 0, 0, most, 500, 400));
        // Rotated by 90 the box is measured turned: a 1920x1080 box fits 1920x1080 video as 1080x607.
        assertSize(1920, 1080, measure(VideoRenderView.ASPECT_FIT_PARENT, 1920, 1080, 0, most, 1920, 1080));
        assertSize(1080, 607, measure(VideoRenderView.ASPECT_FIT_PARENT, 1920, 1080, 90, most, 1920, 1080));
    }

    private static void pinch(View view, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        for (int step = 0; step <= 20; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 20;
            coords[0].x = cx - span / 2;
            coords[1].x = cx + span / 2;
            coords[0].y = coords[1].y = cy;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The video fills the slot at scale 1; pinching scales it between 1 and 6 times, never past. */
    @Test
    public void zoomLimits() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(0x00100000)).getChildAt(0);
        velnelioPlugin plugin = (velnelioPlugin) shadowOf(webView).getJavascriptInterface("velnelioPlugin");
        activity.dispatchSlotEvent(0, "velnelioPlugin", "camera", 0, 0, 1, 1, -1);
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getFragmentManager().findFragmentByTag("velnelioPlugin:camera").getView();
        Field field = CameraFragment.class.getDeclaredField("videoMatrix");
        field.setAccessible(true);
        float[] values = new float[9];
        Matrix matrix = (Matrix) field.get(null);

        matrix.getValues(values);
        assertEquals(1f, values[Matrix.MSCALE_X], 0.001f);
        pinch(view, 200, 600);
        matrix.getValues(values);
        float zoomed = values[Matrix.MSCALE_X];
        assertTrue("" + zoomed, zoomed > 1.5f && zoomed < 3.5f);
        pinch(view, 200, 1000);
        matrix.getValues(values);
        assertTrue("" + values[Matrix.MSCALE_X], values[Matrix.MSCALE_X] <= 6f && values[Matrix.MSCALE_X] > zoomed);
        pinch(view, 1200, 180);
        matrix.getValues(values);
        assertEquals(1f, values[Matrix.MSCALE_X], 0.001f);
    }
}
