/*
 * Hosts an IjkMediaPlayer-backed PlayerView inside a container that draws it through one shared
 * Matrix, so pinch, drag and double-tap change the picture's scale and offset without a relayout.
 * onCreateView wires up the player's completion, error and info callbacks and the touch detectors.
 * Pinch and double-tap go through applyZoom and drags through onScroll; both write videoMatrix,
 * which dispatchDraw reads on its continuous redraws. play, pause, release, seekToFraction and
 * setMuted drive the player and a 50 ms progress timer. Player and gesture events are reported to
 * JavaScript as small JSON objects formatted into jsCallbackFormat, and nothing is sent until that
 * format is set.
 */
package com.velnelio.mypeqplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appsee.Appsee;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * This class represents the camera view.
 */
@SuppressLint("ValidFragment")
public class CameraFragment extends Fragment {
    private static final String TAG = "CameraFragment";

    /**
     * Values for the "type" field of the JSON that sendJsEvent passes to JavaScript, one per kind
     * of event.
     */
    private static final int EVENT_OTHER = 1;
    private static final int EVENT_TAP = 2;
    private static final int EVENT_TIME = 3;
    private static final int EVENT_COMPLETION = 4;
    private static final int EVENT_PLAYING = 5;
    private static final int EVENT_ERROR = 6;


    /**
     * Period of the progress timer started in play. Each tick reports only if the position
     * changed, so at most 20 time events are sent per second.
     */
    private static final int PROGRESS_INTERVAL_MS = 50;


    private PlayerView videoView;
    private ZoomContainer container;
    /**
     * Static, so one matrix is shared by every instance of this fragment. applyZoom and onScroll
     * write it, and ZoomContainer.dispatchDraw reads it on each frame.
     */
    private static Matrix videoMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private String videoPath;
    private Timer progressTimer;
    /**
     * Starts at -1 so the first tick with a known duration always reports; after that, a tick
     * reports only when the position differs from this value.
     */
    private int lastReportedPosition = -1;
    private boolean started = false;

    /**
     * Format string with one %s slot that receives the event JSON; while it is null, sendJsEvent
     * drops every event.
     */
    private String jsCallbackFormat;
    /**
     * When true, the completion listener calls play again, so the video loops.
     */
    private boolean autoPlay = false;

    /**
     * Frame that places its children at the top-left and draws its first child through
     * videoMatrix, so zoom and pan are drawing transforms only.
     */
    private class ZoomContainer extends FrameLayout {
        public ZoomContainer(final Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(final Canvas canvas) {

            // Only the child at index 0 is drawn and super.dispatchDraw is not called, so any
            // further children are never painted.
            final int childCount = this.getChildCount();
            if (childCount != 0) {
                final View child = this.getChildAt(0);
                canvas.save();
                // setMatrix replaces the canvas transform instead of concatenating with it; save
                // and restore keep that transform out of later drawing.
                canvas.setMatrix(videoMatrix);
                child.draw(canvas);
                canvas.restore();
                // Invalidating here asks for another frame straight away, so the container redraws
                // continuously. This is what makes matrix changes from onScroll, which does not
                // invalidate, appear on screen.
                getRootView().invalidate();
                invalidate();
            }
        }


        @Override
        protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
            final int count = this.getChildCount();
            final int parentLeft = 0;
            final int parentRight = r - l;
            final int parentTop = 0;
            final int parentBottom = b - t;

            // Each visible child gets its measured size at the top-left corner plus its margins.
            // Gravity in the layout params is not used; centring is left to the matrix.
            for (int i = 0; i < count; i++) {
                final View view = this.getChildAt(i);

                if (view.getVisibility() == View.GONE) {
                    continue;
                }

                final LayoutParams lp = (LayoutParams) view.getLayoutParams();
                final int width = view.getMeasuredWidth();
                final int height = view.getMeasuredHeight();

                int childLeft;
                int childTop;

                childLeft = parentLeft + lp.leftMargin;
                childTop = parentTop + lp.topMargin;

                view.layout(childLeft, childTop, childLeft + width, childTop + height);
            }

            // On orientation change, the matrix must be reset to some default value
            // The important values are scale, x translation and y translation
            CameraFragment.this.applyZoom(true, 0, 0, 0, true);
        }

        @Override
        protected void onVisibilityChanged(final View changedView, final int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // isShown is true only while this view and all its ancestors are visible and attached,
            // so hiding any parent releases the player and showing it again calls play.
            final boolean shouldPlay = this.isShown();
            FileLogger.info(TAG, "onVisibilityChanged()");
            try {
                if (CameraFragment.this.videoView != null) {
                    if (shouldPlay) {
                        CameraFragment.this.play();
                    } else {
                        CameraFragment.this.release();
                    }
                }
            } catch (final Exception e) {
                FileLogger.error("Error", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // The detector's scale factor is the ratio since the previous event, so it is applied
            // incrementally around the pinch focus point.
            CameraFragment.this.applyZoom(false, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
            return true;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            CameraFragment.this.sendJsEvent("{\"type\": " + EVENT_TAP + "}");
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            final float[] values = new float[9];
            videoMatrix.getValues(values);
            // Compares the current scale with the fit-to-height scale (container height over video
            // height). When they are equal it resets to minScale; otherwise it resets to
            // fit-to-height. With a 1080x1920 container and a 640x360 view this toggles between
            // 1920/360 = 5.33 and 1080/640 = 1.69. In landscape, minScale is that same
            // fit-to-height value, so both branches give the same result.
            final boolean atDefaultZoomLevel = values[Matrix.MSCALE_X] == CameraFragment.this.container.getHeight() / (float) (CameraFragment.this.videoView.getHeight());
            if (atDefaultZoomLevel) {
                CameraFragment.this.applyZoom(true, 0, 0, 0, true);
            } else {
                CameraFragment.this.applyZoom(true, 0, 0, 0, false);
            }
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            final int containerWidth = CameraFragment.this.container.getWidth();
            final int containerHeight = CameraFragment.this.container.getHeight();
            final float[] matrixValues = new float[9];
            videoMatrix.getValues(matrixValues);
            // The picture's on-screen size is its laid-out size times the current scale.
            float scaledVideoWidth = CameraFragment.this.videoView.getWidth() * matrixValues[Matrix.MSCALE_X];
            float scaledVideoHeight = CameraFragment.this.videoView.getHeight() * matrixValues[Matrix.MSCALE_Y];
            // distanceX and distanceY are the previous touch position minus the current one. A
            // positive value means the finger moved left or up, and the picture follows by
            // lowering its translation.
            final int dirX = distanceX > 0 ? 1 : -1;
            final int dirY = distanceY > 0 ? 1 : -1;
            // Each overflow starts as this measure of how far the picture reaches past the
            // container, is capped by the drag distance and floored at 0. When the picture is
            // narrower than the container it sits centred at a positive offset, this value is
            // negative, and that axis does not move.
            float overflowX = (scaledVideoWidth - containerWidth - matrixValues[Matrix.MTRANS_X]);
            float overflowY = (scaledVideoHeight - containerHeight - matrixValues[Matrix.MTRANS_Y]);
            overflowX = Math.min(overflowX, distanceX * dirX);
            overflowY = Math.min(overflowY, distanceY * dirY);
            overflowX = Math.max(overflowX, 0);
            overflowY = Math.max(overflowY, 0);
            if (overflowX > 0) {
                matrixValues[Matrix.MTRANS_X] -= overflowX * dirX;
                // The new offset is clamped to the range [container size - scaled size, 0], so an
                // edge of the picture never moves inside the container. Example: scaled width
                // 2000, container 1000, offset -500 and distanceX 30 give overflow min(1500, 30) =
                // 30 and a new offset of -530, which lies within [-1000, 0].
                matrixValues[Matrix.MTRANS_X] = Math.min(matrixValues[Matrix.MTRANS_X], 0);
                matrixValues[Matrix.MTRANS_X] = Math.max(matrixValues[Matrix.MTRANS_X], containerWidth - scaledVideoWidth);
            }
            if (overflowY > 0) {
                matrixValues[Matrix.MTRANS_Y] -= overflowY * dirY;
                matrixValues[Matrix.MTRANS_Y] = Math.min(matrixValues[Matrix.MTRANS_Y], 0);
                matrixValues[Matrix.MTRANS_Y] = Math.max(matrixValues[Matrix.MTRANS_Y], containerHeight - scaledVideoHeight);
            }
            // No invalidate is needed here; the container's continuous redraw picks up the new
            // matrix on the next frame.
            videoMatrix.setValues(matrixValues);
            return true;
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        FileLogger.debug(TAG, "onCreateView() - " + this);
        final Activity activity = this.getActivity();
        this.container = new ZoomContainer(activity);
        this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        this.container.setBackgroundColor(Color.BLACK);

        // The native player libraries are loaded before the PlayerView is built.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        this.videoView = new PlayerView(activity);
        Appsee.markViewAsSensitive(videoView);
        this.videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.container.addView(this.videoView);

        this.videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final IMediaPlayer mp) {
                CameraFragment.this.sendJsEvent("{\"type\": " + EVENT_COMPLETION + "}");
                // With autoPlay set, completion calls play again. That restarts playback and the
                // progress timer unless the view still reports that it is playing.
                if (autoPlay) play();
            }
        });

        this.videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final IMediaPlayer mp, final int what, final int extra) {
                CameraFragment.this.sendJsEvent("{\"type\": " + EVENT_ERROR + "}");
                // Returning true marks the error as handled. JavaScript learns only that an error
                // happened, not the what or extra codes.
                return true;
            }
        });

        this.videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final IMediaPlayer mp, final int what, final int extra) {
                // Either the first rendered video frame or the first audio output counts as
                // playback starting, and both send EVENT_PLAYING.
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START || what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
                    FileLogger.info(TAG, "Video or audio has started playing");
                    CameraFragment.this.sendJsEvent("{\"type\": " + EVENT_PLAYING + "}");
                }
                return true;
            }
        });

        this.gestureDetector = new GestureDetector(activity, this.gestureListener);
        this.scaleDetector = new ScaleGestureDetector(activity, this.scaleListener);

        this.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Every touch goes to both detectors, so taps, drags and pinches are recognised
                // from the same stream. Returning true claims the whole gesture for the container.
                CameraFragment.this.gestureDetector.onTouchEvent(event);
                CameraFragment.this.scaleDetector.onTouchEvent(event);
                return true;
            }
        });

        // Passing null keeps any path that was set before the view existed and applies it to the
        // new view.
        setVideoPath(null);

        return this.container;

    }

    @Override
    public void onPause() {
        FileLogger.info(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        FileLogger.info(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        FileLogger.info(TAG, "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback and cancels the progress timer when the view is torn down.
        release();
    }

    /**
     * A null argument never clears the stored path; it only reapplies the current one. A path
     * given while there is no view is stored, and onCreateView applies it later.
     */
    public synchronized void setVideoPath(final String videoPath) {
        if (videoPath != null) this.videoPath = videoPath;
        if (this.videoView != null && this.videoPath != null) this.videoView.setVideoPath(this.videoPath);
    }

    /**
     * Returns false while there is no view or no path, and true when the player is already playing
     * or has just been started. Each start replaces the progress timer. The timer's task runs on
     * the Timer's own thread and sends EVENT_TIME with the position and duration in seconds.
     */
    public synchronized boolean play() {
        if (this.videoView != null && this.videoPath != null) {
            if (this.videoView.isPlaying()) {
                return true;
            } else {
                this.videoView.start();
                // Cancelling the old timer first keeps a single timer reporting at a time.
                if (this.progressTimer != null) this.progressTimer.cancel();
                this.progressTimer = new Timer();
                this.progressTimer.scheduleAtFixedRate(new TimerTask() {
                    private boolean ticked = false;

                    @Override
                    public synchronized void run() {
                        if (CameraFragment.this.videoView != null) {
                            final int duration = CameraFragment.this.videoView.getDuration();
                            int position = CameraFragment.this.videoView.getCurrentPosition();
                            // Once the player reports completion, the position is forced to the
                            // duration so that the last report reaches the end.
                            if (CameraFragment.this.videoView.isCompleted()) position = duration;
                            if (duration > 0 && CameraFragment.this.lastReportedPosition != position) {
                                // Milliseconds are divided by 1000.0 to give seconds: position
                                // 1500 and duration 60000 send "time": 1.5, "duration": 60.0.
                                // Ticks before the duration is known (0 or less) send nothing.
                                CameraFragment.this.sendJsEvent("{\"type\": " + EVENT_TIME + ", \"time\": " + position / 1000.0 + ", \"duration\": " + duration / 1000.0 + "}");
                                CameraFragment.this.lastReportedPosition = position;
                            }
                        }
                    }

                }, 0, PROGRESS_INTERVAL_MS);
                return true;
            }

        }
        return false;
    }

    /**
     * Stops playback rather than pausing it. Like pause, it cancels and drops the progress timer,
     * and play creates a new one.
     */
    public synchronized void release() {
        if (this.videoView != null) this.videoView.stopPlayback();
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    /**
     * Pauses without stopping playback and cancels the timer, so no time events are sent until
     * play starts a new timer.
     */
    public synchronized void pause() {
        if (this.videoView != null) this.videoView.pause();
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    public synchronized void seekToFraction(final double fraction) {
        if (this.videoView != null) {
            final int duration = this.videoView.getDuration();
            // The fraction is multiplied by the duration in milliseconds and truncated, with no
            // clamping: 0.25 of 60000 seeks to 15000. Nothing happens while the duration is
            // unknown.
            if (duration > 0) this.videoView.seekTo((int) (duration * fraction));
        }
    }

    public synchronized void setMuted(final boolean muted) {
        if (this.videoView != null) this.videoView.setVolume(muted ? 0.0f : 1.0f, muted ? 0.0f : 1.0f);
    }

    public void setCallbackFormat(final String format) {
        this.jsCallbackFormat = format;
    }

    public void setAutoPlay(final boolean b) {
        this.autoPlay = b;
    }

    /**
     * The event JSON fills the format's slot, and the resulting script is queued through
     * velnelioPlugin.QueueJavascript.
     */
    private void sendJsEvent(final String value) {
        if (this.jsCallbackFormat != null) velnelioPlugin.QueueJavascript(String.format(this.jsCallbackFormat, value));
    }

    /**
     * Multiplies the shared matrix by scaleIncrement around (translateX, translateY); with
     * constrainOnly it replaces the scale outright instead. It then keeps the scale within
     * [minScale, 6 × minScale] and centres any axis on which the picture is smaller than the
     * container.
     */
    private void applyZoom(final boolean constrainOnly, final float scaleIncrement, final float translateX, final float translateY, final boolean fillScreen) {
        FileLogger.debug(TAG, "Scale increment: " + scaleIncrement);
        final int cw = this.container.getWidth();
        final int ch = this.container.getHeight();
        final int vw = this.videoView.getWidth();
        final int vh = this.videoView.getHeight();
        float minScale;
        // minScale fits the shorter container side: the height in landscape, the width in
        // portrait. Example: a 1080x1920 container and a 640x360 view give minScale 1080/640 =
        // 1.6875 and maxScale 10.125.
        if (cw > ch) {
            minScale = ch / (float) vh;
        } else {
            minScale = cw / (float) vw;
        }
        final float maxScale = 6 * minScale;
        final float[] matrixValues = new float[9];
        // Reset calls pass a scale of 0, which collapses the matrix; that is harmless because
        // constrainOnly then rewrites the scale and both translations. Scaled on a copy, so a step
        // past maxScale leaves videoMatrix as it was.
        final Matrix scaled = new Matrix(videoMatrix);
        scaled.postScale(scaleIncrement, scaleIncrement, translateX, translateY);
        scaled.getValues(matrixValues);
        if (constrainOnly) {
            // Resets ignore the computed scale and use fit-to-height, or minScale when fillScreen
            // is set.
            float scaleX = ch / (float) vh;
            if (fillScreen) scaleX = minScale;
            matrixValues[Matrix.MSCALE_X] = scaleX;
            matrixValues[Matrix.MSCALE_Y] = scaleX;
        }
        if (matrixValues[Matrix.MSCALE_X] > maxScale) return;
        // Zooming out below the minimum clamps to the minimum instead of rejecting the step,
        // unlike the maximum check above.
        if (matrixValues[Matrix.MSCALE_X] < minScale) {
            matrixValues[Matrix.MSCALE_X] = minScale;
            matrixValues[Matrix.MSCALE_Y] = minScale;
        }
        FileLogger.debug(TAG, "New scale: " + matrixValues[Matrix.MSCALE_X]);
        FileLogger.debug(TAG, "ContainerViewSize: " + cw + "/" + ch);
        FileLogger.debug(TAG, "VideoViewSize: " + vw + "/" + vh);
        final float scaledVideoWidth = matrixValues[Matrix.MSCALE_X] * vw;
        final float scaledVideoHeight = matrixValues[Matrix.MSCALE_Y] * vh;
        final float transX = (cw - scaledVideoWidth) / 2;
        final float transY = (ch - scaledVideoHeight) / 2;
        // An axis whose scaled size fits inside the container is centred, and resets centre both
        // axes even when that gives a negative offset. Otherwise the translation from postScale is
        // kept, so a pinch stays anchored at its focus. Example: scale 1.6875 with the sizes above
        // gives 1080x607.5, so transX is 0 and transY is (1920 - 607.5) / 2 = 656.25.
        if (transX >= 0 || constrainOnly) matrixValues[Matrix.MTRANS_X] = transX;
        if (transY >= 0 || constrainOnly) matrixValues[Matrix.MTRANS_Y] = transY;
        videoMatrix.setValues(matrixValues);
    }
}
