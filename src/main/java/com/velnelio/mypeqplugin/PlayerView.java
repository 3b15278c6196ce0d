/*
 * Wraps one IjkMediaPlayer per video path and keeps two values: the state the player has reached,
 * and the target state that start, pause and stop last asked for. openVideo builds a player and
 * prepares it asynchronously; onPlayerPrepared then applies any seek stored too early and starts
 * playback if the target is PLAYING. The nested SurfaceRenderView supplies the drawing surface and
 * sizes itself from the video, and whichever comes second of surface creation and player creation
 * binds the two. Player callbacks compare their player with the current one, so late events from a
 * released player are dropped.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The video view CameraFragment drives: one player per path, drawn through a render view. Calls
 * made before the player is prepared (start, seek) are kept and applied once it is. The progress
 * timer reads duration, position and completion from its own thread, so the state is guarded by
 * this view's lock; the listeners are called outside it.
 */
public class PlayerView extends FrameLayout {
    private static final String TAG = "PlayerView";

    /**
     * The negative ERROR value and IDLE and PREPARING are the states in which isInPlaybackState
     * refuses calls; the rest accept start, pause and seek directly.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final SurfaceRenderView renderView;
    /**
     * Set under the lock when the surface is created; openVideo binds a new player to it if it
     * exists, otherwise onSurfaceCreated binds the player later.
     */
    private VideoRenderView.RenderHolder renderHolder;
    private IMediaPlayer player;
    private String path;
    private int state = STATE_IDLE;
    /**
     * Read when preparation finishes: PLAYING there makes onPlayerPrepared call start(), so a
     * start requested while preparing is not lost.
     */
    private int targetState = STATE_IDLE;
    /**
     * Milliseconds requested before preparation; 0 means none, so a seek to 0 made while preparing
     * is not kept.
     */
    private long seekWhenPrepared;

    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnInfoListener infoListener;

    public PlayerView(final Context context) {
        super(context);
        this.renderView = new SurfaceRenderView(context);
        this.renderView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.renderView.addRenderCallback(new VideoRenderView.RenderCallback() {
            @Override
            public void onSurfaceChanged(@NonNull final VideoRenderView.RenderHolder holder, final int format, final int width, final int height) {
            }

            @Override
            public void onSurfaceChanged(@NonNull final VideoRenderView.RenderHolder holder, final int width, final int height) {
            }

            @Override
            public void onSurfaceCreated(@NonNull final VideoRenderView.RenderHolder holder) {
                // Holding the view lock here and in openVideo means one of the two always sees the
                // other's object, so the player gets bound exactly when both exist.
                synchronized (PlayerView.this) {
                    PlayerView.this.renderHolder = holder;
                    if (PlayerView.this.player != null) holder.bindMediaPlayer(PlayerView.this.player);
                }
            }
        });
        addView(this.renderView);
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnInfoListener(final IMediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    /** Opens the path in a new player, dropping the current one; playback starts with start(). */
    public void setVideoPath(final String path) {
        this.path = path;
        // A new path drops any pending seek meant for the old one.
        this.seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        final IMediaPlayer mp;
        boolean failed = false;
        synchronized (this) {
            // The old player is released first; its late callbacks then fail the mp != player test
            // and do nothing.
            releasePlayer();
            if (this.path == null) return;
            mp = this.player = new IjkMediaPlayer();
            mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final IMediaPlayer mp) {
                    onPlayerPrepared(mp);
                }
            });
            mp.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(final IMediaPlayer mp, final int width, final int height) {
                    PlayerView.this.renderView.setVideoSize(width, height);
                }
            });
            mp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final IMediaPlayer mp) {
                    synchronized (PlayerView.this) {
                        // Ignores completion from a player that has since been replaced or
                        // released.
                        if (mp != PlayerView.this.player) return;
                        PlayerView.this.state = STATE_COMPLETED;
                        PlayerView.this.targetState = STATE_COMPLETED;
                    }
                    // The listener runs outside the lock, so it may call back into this view
                    // without blocking the progress timer.
                    if (PlayerView.this.completionListener != null) PlayerView.this.completionListener.onCompletion(mp);
                }
            });
            mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final IMediaPlayer mp, final int what, final int extra) {
                    return onPlayerError(mp, what, extra);
                }
            });
            mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(final IMediaPlayer mp, final int what, final int extra) {
                    return PlayerView.this.infoListener != null && PlayerView.this.infoListener.onInfo(mp, what, extra);
                }
            });
            // Binds now if the surface already exists; otherwise onSurfaceCreated does it.
            if (this.renderHolder != null) this.renderHolder.bindMediaPlayer(mp);
            try {
                mp.setDataSource(this.path);
                mp.prepareAsync();
                // PREPARING is set only after both calls return without throwing.
                this.state = STATE_PREPARING;
            } catch (final Exception e) {
                FileLogger.logError(TAG, "Unable to open " + this.path, e);
                mp.release();
                this.player = null;
                this.state = STATE_ERROR;
                this.targetState = STATE_ERROR;
                failed = true;
            }
        }
        // Called after the lock is released, with MEDIA_ERROR_UNKNOWN and extra 0; mp here is the
        // player that was just released.
        if (failed && this.errorListener != null) this.errorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }

    private void onPlayerPrepared(final IMediaPlayer mp) {
        synchronized (this) {
            if (mp != this.player) return;
            this.state = STATE_PREPARED;
            this.renderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            // Applies the seek stored by seekTo before preparation, then clears it so it is not
            // applied again.
            if (this.seekWhenPrepared != 0) mp.seekTo(this.seekWhenPrepared);
            this.seekWhenPrepared = 0;
        }
        // targetState is read outside the lock; start() takes the lock again and, with state now
        // PREPARED, starts the player at once.
        if (this.targetState == STATE_PLAYING) start();
    }

    private boolean onPlayerError(final IMediaPlayer mp, final int what, final int extra) {
        synchronized (this) {
            // An error from a replaced player is reported as handled and changes nothing.
            if (mp != this.player) return true;
            this.state = STATE_ERROR;
            this.targetState = STATE_ERROR;
        }
        FileLogger.error(TAG, "Playback error " + what + "/" + extra);
        // With no listener the error counts as handled; otherwise the listener's answer goes back
        // to the player.
        return this.errorListener == null || this.errorListener.onError(mp, what, extra);
    }

    private void releasePlayer() {
        // Callers hold the lock; targetState is left as it was, so stopPlayback and openVideo set
        // it themselves where needed.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.state = STATE_IDLE;
    }

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and COMPLETED count as playback states, so start() after
        // completion restarts the same player rather than opening a new one.
        return this.player != null && this.state != STATE_ERROR && this.state != STATE_IDLE && this.state != STATE_PREPARING;
    }

    public synchronized boolean isPlaying() {
        return isInPlaybackState() && this.player.isPlaying();
    }

    public synchronized boolean isCompleted() {
        return this.state == STATE_COMPLETED;
    }

    /** Plays now if prepared, else once prepared; a stopped player is opened again on its path, a failed one is not. */
    public void start() {
        synchronized (this) {
            // Recorded even when the player cannot start yet, so onPlayerPrepared starts it later.
            this.targetState = STATE_PLAYING;
            if (isInPlaybackState()) {
                this.player.start();
                this.state = STATE_PLAYING;
                return;
            }
            // Only an IDLE view with no player and a known path is reopened; PREPARING waits for
            // its prepared callback, and ERROR stays failed.
            if (this.state != STATE_IDLE || this.player != null || this.path == null) return;
        }
        // openVideo takes the lock itself; the new player starts once prepared because targetState
        // is already PLAYING.
        openVideo();
    }

    public synchronized void pause() {
        // Only a player that is playing is paused, but the target becomes PAUSED in every case, so
        // a start pending on preparation is cancelled.
        if (isInPlaybackState() && this.player.isPlaying()) {
            this.player.pause();
            this.state = STATE_PAUSED;
        }
        this.targetState = STATE_PAUSED;
    }

    /** Stops and drops the player; start() opens the path again. */
    public synchronized void stopPlayback() {
        // The player is stopped before it is released, and the view is left IDLE with no player,
        // which is the case start() reopens.
        if (this.player != null) this.player.stop();
        releasePlayer();
        this.targetState = STATE_IDLE;
    }

    /** In milliseconds; -1 while unknown. */
    public synchronized int getDuration() {
        // Gives -1 while idle, preparing or failed; the player's long duration is narrowed to int.
        return isInPlaybackState() ? (int) this.player.getDuration() : -1;
    }

    public synchronized int getCurrentPosition() {
        // Gives 0 when no playback state is reached, so progress reads as the start.
        return isInPlaybackState() ? (int) this.player.getCurrentPosition() : 0;
    }

    public synchronized void seekTo(final int msec) {
        if (isInPlaybackState()) {
            this.player.seekTo(msec);
            this.seekWhenPrepared = 0;
        } else {
            // A later early request replaces an earlier one: seekTo(5000) then seekTo(8000) while
            // preparing seeks once, to 8000.
            this.seekWhenPrepared = msec;
        }
    }

    public synchronized void setVolume(final float left, final float right) {
        // Applies only to the current player; a player made later by openVideo does not inherit
        // this volume.
        if (this.player != null) this.player.setVolume(left, right);
    }

    /**
     * The render view: a SurfaceView sized by AspectRatioMeasurer from the video size, its sample
     * aspect ratio, rotation and aspect mode, that hands its surface to the registered callbacks.
     */
    static class SurfaceRenderView extends SurfaceView implements VideoRenderView, SurfaceHolder.Callback {
        /**
         * Holds the video size, sample aspect ratio, rotation and scale mode, and computes the
         * measured size from them in onMeasure.
         */
        private final AspectRatioMeasurer measurer = new AspectRatioMeasurer(this);
        /**
         * Copy-on-write, so callbacks can be added or removed while surface events are iterating
         * over the list.
         */
        private final List<RenderCallback> callbacks = new CopyOnWriteArrayList<RenderCallback>();
        private final RenderHolder holder = new RenderHolder() {
            @NonNull
            @Override
            public VideoRenderView getRenderView() {
                return SurfaceRenderView.this;
            }

            @Override
            public SurfaceTexture getSurfaceTexture() {
                // A SurfaceView has no SurfaceTexture, so this holder always answers null and
                // players are bound through the SurfaceHolder instead.
                return null;
            }

            @Override
            public SurfaceHolder getSurfaceHolder() {
                return getHolder();
            }

            @Override
            public Surface getSurface() {
                return getHolder().getSurface();
            }

            @Override
            public void bindMediaPlayer(final IMediaPlayer mp) {
                // Makes this view's SurfaceHolder the player's display; a null player is ignored.
                if (mp != null) mp.setDisplay(getHolder());
            }
        };
        /**
         * The last surface state, kept so that a callback added later can be told it at once.
         */
        private boolean ready;
        private int format;
        private int width;
        private int height;

        SurfaceRenderView(final Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        @Override
        public void setVideoSize(final int width, final int height) {
            // Zero or negative sizes, as reported before the video size is known, are ignored.
            if (width > 0 && height > 0) {
                this.measurer.setVideoSize(width, height);
                // The surface buffer takes the exact video size, while the view's own size comes
                // from the measurer in onMeasure.
                getHolder().setFixedSize(width, height);
                requestLayout();
            }
        }

        @Override
        public void setVideoSampleAspectRatio(final int num, final int den) {
            if (num > 0 && den > 0) {
                this.measurer.setSampleAspectRatio(num, den);
                requestLayout();
            }
        }

        @Override
        public void setVideoRotation(final int degree) {
            this.measurer.setRotation(degree);
            // The rotation goes both to the measurer, for sizing, and to the view itself, for
            // drawing.
            setRotation(degree);
            requestLayout();
        }

        @Override
        public void setAspectRatio(final int aspectRatio) {
            this.measurer.setScaleMode(aspectRatio);
            requestLayout();
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            this.measurer.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Whatever the measure specs, the view takes the size the measurer computed.
            setMeasuredDimension(this.measurer.getMeasuredWidth(), this.measurer.getMeasuredHeight());
        }

        @Override
        public void addRenderCallback(@NonNull final RenderCallback callback) {
            this.callbacks.add(callback);
            // A callback added after the surface exists is told at once, with the last recorded
            // format and size; before the first surfaceChanged these are 0.
            if (this.ready) {
                callback.onSurfaceCreated(this.holder);
                callback.onSurfaceChanged(this.holder, this.format, this.width, this.height);
            }
        }

        @Override
        public void removeRenderCallback(@NonNull final RenderCallback callback) {
            this.callbacks.remove(callback);
        }

        @Override
        public boolean isReady() {
            return this.ready;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
            this.ready = true;
            for (final RenderCallback callback : this.callbacks) callback.onSurfaceCreated(this.holder);
        }

        @Override
        public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
            this.format = format;
            this.width = width;
            this.height = height;
            for (final RenderCallback callback : this.callbacks) callback.onSurfaceChanged(this.holder, format, width, height);
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
            // Only the flag is cleared; callbacks are not told, and the player keeps the display
            // it was given.
            this.ready = false;
        }
    }
}
