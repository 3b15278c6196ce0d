/*
 * Supplies a video view to a plugin framework. createView reuses the view the framework passes
 * back when it is this type, otherwise builds a new one, and loads the URL from the JSON field
 * "url" into it. Playback starts only when a URL has been loaded and the view's surface exists,
 * whichever happens last, and a media controller is attached at that moment and shown on every
 * touch. Completion and errors go back through PluginCallback, followed by a player reset, and
 * close stops playback and hides the controller.
 */
package com.pelnono.safebyswann;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dranorix.plugin.PluginCallback;
import com.dranorix.plugin.ViewPlugin;
import com.dranorix.plugin.ViewPluginFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that plays a video url the standard android way.
 */
public class MediaPlayerViewPlugin implements ViewPluginFactory
{
	
	/** Interface method */
	@Override
	public ViewPlugin createView( Context context, 
							int pluginId,
							PluginCallback listener, 
							ViewPlugin target, 
							JSONObject object )
	{
		VideoPlayerView view = null;
		
		// Reusing the existing view lets a new URL play in place without adding a second view.
		if( target instanceof VideoPlayerView )
		{
			view = (VideoPlayerView)target;
		} else {
			view = new VideoPlayerView( context );
		}
		
		view.loadVideo( listener, object );
		
		return view; 
	}
	
	public boolean isGestureEnabled( View src )
	{
		return false;
	}
	
	/**
	 * Video Player view implementation
	 */
	private class VideoPlayerView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback, ViewPlugin
	{
		private boolean surfaceReady;
		private boolean started;
		private SurfaceHolder holder;
		private MediaController controller;
		private PluginCallback listener;

		public VideoPlayerView( Context context )
		{
			super( context );

			this.setOnCompletionListener( this );
			this.setOnErrorListener( this );
			this.setClickable( true );
			
			this.holder = this.getHolder();
			this.holder.addCallback( this );
		}
		
		public void loadVideo( PluginCallback listener, JSONObject params )
		{
			this.listener = listener;
			this.started = false;
			
			String url = null;
			try
			{
				// get throws JSONException when "url" is missing, which is reported to the
				// listener as code 1.
				url = params.get( "url" ).toString();
				this.setVideoPath( url );
				this.startIfReady();
			} catch( JSONException ex )
			{
				this.listener.onResult( false, 1, "Can't set url" );
			} 
		}
		
		@Override
		public View getView()
		{
			return this;
		}
		
		private void startIfReady()
		{
			// started allows one start per loadVideo, even though the surface may be created
			// again.
			if( !this.started && this.surfaceReady )
			{
				this.controller = new MediaController( this.getContext() );
				this.controller.setMediaPlayer( this );
				this.controller.setAnchorView( this );
				this.setMediaController( this.controller );
				
				this.start();
				
				this.started = true;
			}
		}
		
		@Override
		public boolean onTouchEvent( MotionEvent event )
		{
			if( this.controller != null )
			{
				this.controller.show();
			}
				
			// Every touch is consumed and only shows the controller, so touches never reach views
			// underneath.
			return true;
		}
		
		/** Implementation for completion listener */
		@Override
		public void onCompletion( MediaPlayer mp )
		{
			// Code 0 signals normal completion; errors below use code 1 followed by the player's
			// what and extra values.
			this.listener.onResult( false, 0 );
			
			mp.reset();
		}
		
		/** Implementation for error listener */
		@Override
		public boolean onError( MediaPlayer mp, int what, int extra )
		{
			this.listener.onResult( false, 1, what, extra );
			
			mp.reset();
			
			// Returning true marks the error as handled, so VideoView shows no error dialog and
			// the completion listener is not also called.
			return true;
		}
		
		/** Implementation for ViewPlugin */
		@Override
		public void close()
		{
			try
			{
				this.stopPlayback();
			} catch( Exception ex ) {}

			if( this.controller != null )
			{
				this.controller.hide();
				this.controller = null;
			}
		}
		
		/** Gestures are not supported */
		@Override
		public boolean wantGestures()
		{
			return false;
		}
		
		/** Implementation for surface listener */
		@Override
		public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) { }
		
		/** Implementation for surface listener */
		@Override
		public void surfaceCreated( SurfaceHolder holder )
		{
			this.surfaceReady = true;
			
			this.startIfReady();
		}
		
		/** Implementation for surface listener */
		@Override
		public void surfaceDestroyed( SurfaceHolder holder )
		{
			// started stays true, so a recreated surface does not restart playback until loadVideo
			// is called again.
			this.surfaceReady = false;
		}
	};

}
