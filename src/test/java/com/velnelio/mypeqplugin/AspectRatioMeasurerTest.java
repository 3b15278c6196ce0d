/*
 * Checks how AspectRatioMeasurer sizes a video view for each VideoRenderView scale mode, video
 * size, rotation and measure spec. measure builds a fresh measurer for each case and returns the
 * measured width and height, and assertSize compares them as one WxH string, so a failure shows
 * both.
 */
package com.velnelio.mypeqplugin;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioMeasurerTest {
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
        // Fitting 1920x1080 video into 1080 wide keeps 16:9: 1080 times 1080 over 1920 is 607.5,
        // kept as 607. Fill instead matches the 1920 height, giving 3413 wide.
        assertSize(1080, 607, measure(VideoRenderView.ASPECT_FIT_PARENT, 1920, 1080, 0, most, 1080, 1920));
        assertSize(3413, 1920, measure(VideoRenderView.ASPECT_FILL_PARENT, 1920, 1080, 0, most, 1080, 1920));
        // The fixed-ratio modes ignore the video's own shape: 1000 wide gives 562 high for 16:9
        // and 750 for 4:3.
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
}
