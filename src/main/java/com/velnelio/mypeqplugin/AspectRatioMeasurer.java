package com.velnelio.mypeqplugin;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Computes a view size for video from MeasureSpecs, rotation, sample aspect ratio and scale mode.
 * The view is held weakly so this object does not keep it alive.
 */
public final class AspectRatioMeasurer {
	
	private WeakReference<View> viewRef;
	private int videoWidth;
	private int videoHeight;
	private int sarWidth;
	private int sarHeight;
	private int measuredWidth;
	private int measuredHeight;
	private int rotation;
	private int scaleMode = VideoRenderView.ASPECT_FIT_PARENT;
	
	
	public View getView() {
		
		return this.viewRef == null ? null : this.viewRef.get();
		
	}
	
	public AspectRatioMeasurer(View view) {
		
		this.viewRef = new WeakReference<View>(view);
		
	}
	
	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}
	
	public void setSampleAspectRatio(int num, int den) {
		sarWidth = num;
		sarHeight = den;
	}
	
	public void setRotation(int degrees) {
		
		rotation = degrees;
		
	}
	
	/**
	 * Arguments are MeasureSpecs. For 90 or 270 degrees they are swapped, so the stored results
	 * are in that swapped orientation.
	 */
	public void onMeasure(int width, int height) {
		
		if (rotation == 90 || rotation == 270) {
			
			int temp = width;
			width = height;
			height = temp;
			
		}
		
		// These defaults stand when the video size is unknown (zero or negative).
		int dw = View.getDefaultSize(videoWidth, width);
		int dh = View.getDefaultSize(videoHeight, height);
		
		if (scaleMode == VideoRenderView.ASPECT_MATCH_PARENT) {

			// fill: take the measure specs as they are
			dw = width;
			dh = height;
			
		} else if (videoWidth > 0 && videoHeight > 0) {
			
			int widthSpecMode = View.MeasureSpec.getMode(width);
			int widthSpecSize = View.MeasureSpec.getSize(width);
			int heightSpecMode = View.MeasureSpec.getMode(height);
			int heightSpecSize = View.MeasureSpec.getSize(height);
			
			if(widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {
			        // the max width and height are specified

				float specAspectRatio = (float)widthSpecSize / (float)heightSpecSize;
				
				float destAspectRatio;
				boolean wider;
				
				switch (scaleMode) {
				
				case VideoRenderView.ASPECT_16_9_FIT_PARENT:
					// 16:9
					destAspectRatio = 16.0f / 9.0f;
					if (rotation == 90 || rotation == 270) {
						destAspectRatio = 1.0f / destAspectRatio;						
					}
					break;
					
				case VideoRenderView.ASPECT_4_3_FIT_PARENT:
					// 4:3
					destAspectRatio = 4.0f / 3.0f;
					if (rotation == 90 || rotation == 270) {
						destAspectRatio = 1.0f / destAspectRatio;						
					}
					break;
					
				default:
					
					// Example: 720x576 with SAR 16:15 gives 1.25 * 16 / 15, about 1.333.
					destAspectRatio = videoWidth / (float)videoHeight;
		        	if (sarWidth > 0 && sarHeight > 0) {	        	    
		        	    destAspectRatio = destAspectRatio * sarWidth / sarHeight;
		        	}
					break;
					
				}
				
				// true when the content is relatively wider than the bounding box.
				wider = destAspectRatio > specAspectRatio;
				
				// specified the max size + scale mode
				switch (scaleMode) {
				
				case VideoRenderView.ASPECT_FIT_PARENT:
				case VideoRenderView.ASPECT_16_9_FIT_PARENT:
				case VideoRenderView.ASPECT_4_3_FIT_PARENT:
					// Fits inside the box. Example: 16:9 content in a 1080x1920 box is wider, so
					// dw = 1080 and dh = (int)(1080 / 1.778) = 607.
					if (wider) {		                
						
		            	// -- Expand to full screen width and calculate the height --
		            	dw = widthSpecSize;
		            	dh = (int)(dw / destAspectRatio);
		            	
		            } else {	
		            	
		            	// -- Expand to full screen height and calculate the width --
		            	dh = heightSpecSize;
		            	dw = (int)(dh * destAspectRatio);
		            	
		            }

					break;

				case VideoRenderView.ASPECT_FILL_PARENT:

					// Opposite choice: the content covers the box and overflows one side.
					if (wider) {		                
		            	
		            	dh = heightSpecSize;
		            	dw = (int)(dh * destAspectRatio);
		            	
		            } else {	
		            	
		            	dw = widthSpecSize;
		            	dh = (int)(dw / destAspectRatio);
		            	
		            }

					break;

				default:

					// never larger than the video itself
					if (wider) {

						// Same fit, but capped at the video's own pixel size.
						dw = Math.min(videoWidth, widthSpecSize);
						dh = (int)(dw / destAspectRatio);

					} else {

						dh = Math.min(videoHeight, heightSpecSize);
						dw = (int)(dh * destAspectRatio);

					}
					
					break;
					
				}
									
		    } else if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {

		        // the size is fixed
		        dw = widthSpecSize;
		        dh = heightSpecSize;

		        // for compatibility, we adjust size based on aspect ratio
		        if (videoWidth * dh < dw * videoHeight) {
		            dw = dh * videoWidth / videoHeight;
		        } else if (videoWidth * dh > dw * videoHeight) {
		            dh = dw * videoHeight / videoWidth;
		        }
		    } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
		        // only the width is fixed, adjust the height to match aspect ratio if possible
		        dw = widthSpecSize;
		        dh = dw * videoHeight / videoWidth;
		        if (heightSpecMode == View.MeasureSpec.AT_MOST && dh > heightSpecSize) {
		            // couldn't match aspect ratio within the constraints
		            dh = heightSpecSize;
		        }
		    } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
		        // only the height is fixed, adjust the width to match aspect ratio if possible
		        dh = heightSpecSize;
		        dw = dh * videoWidth / videoHeight;
		        if (widthSpecMode == View.MeasureSpec.AT_MOST && dw > widthSpecSize) {
		            // couldn't match aspect ratio within the constraints
		            dw = widthSpecSize;
		        }
		    } else {
		        // neither the width nor the height are fixed, try to use actual video size
		        dw = videoWidth;
		        dh = videoHeight;
		        if (heightSpecMode == View.MeasureSpec.AT_MOST && dh > heightSpecSize) {
		            // too tall, decrease both width and height
		            dh = heightSpecSize;
		            dw = videoWidth * dh / videoHeight;
		        }
		        if (widthSpecMode == View.MeasureSpec.AT_MOST && dw > widthSpecSize) {
		            // too wide, decrease both width and height
		            dw = widthSpecSize;
		            dh = videoHeight * dw / videoWidth;
		        }
		    }			
			
		}

		this.measuredWidth = dw;
		this.measuredHeight = dh;
		
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}
	
	public int getMeasuredHeight() {
		return measuredHeight;
	}

	public void setScaleMode(int scaleMode) {
		
		this.scaleMode = scaleMode;
		
	}	
	
}
