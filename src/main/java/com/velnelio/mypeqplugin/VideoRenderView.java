/*
 * Declares the contract between a video player and the view that draws it. The player passes in
 * video size, sample aspect ratio, rotation and one of six ASPECT_ modes, and registers
 * RenderCallbacks to hear when the surface is created or changed. Each callback receives a
 * RenderHolder, which exposes whichever of SurfaceTexture, SurfaceHolder or Surface the
 * implementation has, and binds an IMediaPlayer to it.
 */
package com.velnelio.mypeqplugin;

import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface VideoRenderView {
    int ASPECT_FIT_PARENT = 0;
    int ASPECT_FILL_PARENT = 1;
    int ASPECT_WRAP_CONTENT = 2;
    int ASPECT_MATCH_PARENT = 3;
    int ASPECT_16_9_FIT_PARENT = 4;
    int ASPECT_4_3_FIT_PARENT = 5;

    void setVideoSize(int width, int height);

    void setVideoSampleAspectRatio(int num, int den);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);


    void addRenderCallback(@NonNull RenderCallback callback);

    void removeRenderCallback(@NonNull RenderCallback callback);

    boolean isReady();

    View getView();

    public interface RenderCallback{

        /**
         * Two onSurfaceChanged overloads exist; this one also passes the pixel format.
         */
        public void onSurfaceChanged(@NonNull RenderHolder holder, int format, int width, int height);

        public void onSurfaceChanged(@NonNull RenderHolder holder, int width, int height);

        void onSurfaceCreated(@NonNull RenderHolder holder);

    }

    interface RenderHolder{

        @NonNull
        VideoRenderView getRenderView();

        @Nullable
        SurfaceTexture getSurfaceTexture();

        @Nullable
        SurfaceHolder getSurfaceHolder();

        @Nullable
        Surface getSurface();

        void bindMediaPlayer(IMediaPlayer mp);
    }
}
