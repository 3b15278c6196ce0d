/*
 * Shows a live camera preview with an optional image overlay and a shutter button, and saves one
 * photo to a file, then reports the path to a listener. configure must be called first: it stores
 * the save path, the maximum photo size and the listener, adds the overlay, and opens the camera.
 * resume reopens the camera and pause releases it. The inner surface opens and configures the
 * camera, but starts the preview only once a start has been requested and the surface exists. A
 * shutter tap autofocuses and then takes a picture; the photo is shrunk to fit the maximum size
 * and re-encoded as JPEG, or written unchanged when it already fits or decoding fails.
 */
package com.pelnono.safebyswann;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CameraView extends ViewGroup implements View.OnClickListener {
	/**
	 * Maximum width and height of the saved photo. configure overwrites the 640 by 480 defaults,
	 * and their ratio also steers which preview size the camera is given.
	 */
	int previewWidth = 640;
	int previewHeight = 480;
	String savePath;
	/**
	 * The preview size the camera actually accepted, read back after the parameters are set; while
	 * it is null, onLayout uses the view's own size, so the preview fills the view.
	 */
	Camera.Size previewSize;
	OnPhotoSavedListener listener;

	private CameraSurface preview;
	private ImageView overlayView;
	private ImageButton shutterButton;

	public CameraView(Context ctx) {
		super(ctx);
		preview = new CameraSurface(ctx);
		// Children draw in the order they are added, so the overlay that configure adds later is
		// drawn above the preview.
		addView(preview, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		shutterButton = new ImageButton(ctx);
		shutterButton.setImageResource(android.R.drawable.btn_radio);
		shutterButton.setBackgroundColor(Color.TRANSPARENT);
		addView(shutterButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		shutterButton.setOnClickListener(this);
	}

	public void configure(String savePath, int maxWidth, int maxHeight,
			String src, OnPhotoSavedListener l) {
		this.savePath = savePath;
		previewWidth = maxWidth;
		previewHeight = maxHeight;
		listener = l;

		setupOverlay(src);
		// The camera is opened only after previewWidth and previewHeight are stored, because
		// configureParameters reads them when it picks the preview size.
		preview.start();
	}
	public void resume() {
		preview.start();

	}
	public void pause() {
		preview.stop(true);
	}
	private void setupOverlay(String src) {
		if (src == null || src.length() == 0) return;
		try {
			Bitmap bmp;
			// Sources not starting with '/' are read from the app assets under www/, and others
			// are read as absolute file paths; any failure, such as a missing asset, leaves the
			// view without an overlay.
			if (src.charAt(0) != '/') {
				InputStream in = getContext().getAssets().open("www/" + src);
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} else {
				bmp = BitmapFactory.decodeFile(src);
			}
			overlayView = new ImageView(getContext());
			overlayView.setImageBitmap(bmp);
			overlayView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			addView(overlayView, lp);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
		// The children are measured with the same specs so that the shutter button has a measured
		// size when onLayout pins it.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed && getChildCount() > 0) {
			int w = r - l;
			int h = b - t;
			int pw = previewSize != null? previewSize.width : w;
			int ph = previewSize != null? previewSize.height : h;

			int cl, ct, cw, ch;
			// The ratios are compared by cross-multiplying instead of dividing. For a 1000x600
			// view and a 640x480 preview, 1000*480=480000 > 600*640=384000, so the view is the
			// wider one: the preview gets full height 600 and width 640*600/480=800, centred at
			// left (1000-800)/2=100.
			if (w * ph > h * pw) {
				cw = pw * h / ph;
				ch = h;
				cl = (w - cw) / 2;
				ct = 0;
			} else {
				cw = w;
				ch = ph * w / pw;
				cl = 0;
				ct = (h - ch) / 2;
			}
			preview.layout(cl, ct, cl + cw, ct + ch);

			if (overlayView != null) {
				// The overlay takes the exact preview rectangle so that it lines up with the
				// camera image.
				overlayView.layout(cl, ct, cl + cw, ct + ch);
			}

			// The shutter button is pinned to the top-right corner at its measured size.
			shutterButton.layout(w - shutterButton.getMeasuredWidth(), 0, w,
					shutterButton.getMeasuredHeight());
		}
	}

	@Override
	public void onClick(View src) {
		preview.focusAndCapture();
	}

	private class CameraSurface extends SurfaceView implements
			SurfaceHolder.Callback {
		boolean surfaceReady;
		boolean previewing;
		/**
		 * Records that a preview is wanted so that surfaceChanged can start it once the surface
		 * exists; only stop clears it.
		 */
		boolean startRequested;
		Camera camera;
		SurfaceHolder holder;

		CameraSurface(Context ctx) {
			super(ctx);

			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Opens the camera when it is not open yet. It starts the preview now if the surface is
		 * ready, or leaves the flag for surfaceChanged to act on later. A repeat call while
		 * previewing does nothing.
		 */
		public void start() {
			startRequested = true;
			if (camera == null) openCamera();
			if (camera != null && surfaceReady && !previewing) {
				startPreview();
			}
		}
		/**
		 * Passing true also releases the camera, so the next start has to reopen and reconfigure
		 * it.
		 */
		public void stop(boolean release) {
			startRequested = false;
			if (previewing) {
				stopPreview();
			}
			if (release) {
				releaseCamera();
			}
		}
		public void focusAndCapture() {
			if (previewing) {
				// The callback takes the picture whether or not focusing succeeded.
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						takePicture();
					}
				});
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReady = true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// startRequested is kept, so a recreated surface restarts the preview through
			// surfaceChanged.
			stopPreview();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			surfaceReady = true;

			if (startRequested) {
				// Stops and restarts the preview so that it runs on the new surface geometry.
				stopPreview();
				startPreview();
			}
		}

		void stopPreview() {
			if (previewing) {
				previewing = false;
				camera.stopPreview();
			}
		}
		void startPreview() {
			stopPreview();

			// Without a surface, the request is only recorded, and surfaceChanged starts the
			// preview later.
			if (!surfaceReady) {
				startRequested = true;
				return;
			}
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				// The flag is set only after a successful start, so a failed start leaves it false
				// and a later start can retry.
				previewing = true;
			} catch (Exception ex) {
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		void openCamera() {
			// Camera.open() with no argument opens the first back-facing camera.
			camera = Camera.open();
			configureParameters();
		}
		void releaseCamera() {
			if (previewing) stopPreview();
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}

		boolean contains(List<String> list, String val) {
			for (String s : list) if (s.equals(val)) return true;
			return false;
		}
		/**
		 * Returns the largest-area size whose width/height ratio lies within threshold of
		 * aspectRatio, or the largest size overall when threshold is negative. It returns null for
		 * a null list or when nothing matches. With a 4:3 target (1.333) and threshold 0.1,
		 * 1280x720 (ratio 1.778) is skipped and 640x480 qualifies.
		 */
		Camera.Size chooseSize(List<Camera.Size> list, double aspectRatio,
				double threshold) {
			Camera.Size res = null;
			if (list == null) return null;
			long maxSize = 0;
			for (Camera.Size size : list) {
				if (threshold < 0 ||
						Math.abs((double)size.width / size.height -
							aspectRatio) <= threshold)
				{
					// The area is multiplied in long so that large sizes cannot overflow int.
					long area = (long)size.width * size.height;
					if (area > maxSize) {
						maxSize = area;
						res = size;
					}
				}
			}
			return res;
		}

		void configureParameters() {
			Camera.Parameters params = camera.getParameters();

			List<String> modes = params.getSupportedFlashModes();
			if (modes != null) {
				// Flash preference is auto, then always-on; focus preference below is macro, then
				// auto. Unsupported modes are left at the camera default.
				if (contains(modes, Camera.Parameters.FLASH_MODE_AUTO)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				} else if (contains(
						modes, Camera.Parameters.FLASH_MODE_ON)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				}
			}

			modes = params.getSupportedFocusModes();
			if (modes != null) {
				if (contains(modes, Camera.Parameters.FOCUS_MODE_MACRO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				} else if (contains(
						modes, Camera.Parameters.FOCUS_MODE_AUTO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}

			try {
				List<Integer> pictFormats =
					params.getSupportedPictureFormats();
				// JPEG is requested only when the camera lists it; any failure here keeps the
				// default format.
				for (Integer pf : pictFormats) {
					if (pf.intValue() == ImageFormat.JPEG) {
						params.setPictureFormat(ImageFormat.JPEG);
					}
				}
			} catch (Throwable ex) {}

			// A negative threshold picks the largest picture size at any aspect ratio.
			Camera.Size bestSize = chooseSize(
				params.getSupportedPictureSizes(), 0, -1
			);
			if (bestSize != null) {
				params.setPictureSize(bestSize.width, bestSize.height);
			}
			List<Camera.Size> sizes =
				params.getSupportedPreviewSizes();
			// Prefers the largest preview within 0.1 of the maximum photo's aspect ratio, and
			// otherwise falls back to the largest preview of any shape.
			bestSize = chooseSize(sizes,
				(double)previewWidth / previewHeight, 0.1);
			if (bestSize == null) {
				bestSize = chooseSize(sizes, 0, -1);
			}
			if (bestSize != null) {
				params.setPreviewSize(bestSize.width, bestSize.height);
			}

			camera.setParameters(params);

			// The parameters are read back because the camera may not apply the requested preview
			// size exactly.
			params = camera.getParameters();
			previewSize = params.getPreviewSize();
		}

		/**
		 * Retries the decode with inSampleSize 1, 2, 4 and so on up to 64, each step halving both
		 * sides, so a failure at full size such as running out of memory falls back to a smaller
		 * bitmap. After 64 it rethrows the last failure.
		 */
		Bitmap decodeSampled(byte[] data, BitmapFactory.Options options)
			throws Throwable
		{
			Throwable lastException = null;
			for (int s = 1; s < 128; s *= 2) {
				try {
					if (s > 1) options.inSampleSize = s;
					return BitmapFactory.decodeByteArray(
						data, 0, data.length, options
					);
				} catch (Throwable ex) {
					lastException = ex;
				}
			}
			throw lastException;
		}

		void takePicture() {
			camera.takePicture(null, null,
				new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera c) {
						try {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							
							Bitmap bmp = decodeSampled(data, opt);
							
							// Scales only when the decoded image exceeds a limit, by the smaller
							// ratio so that both sides fit. A 3264x2448 image with an 800x800
							// limit gives f=800/3264≈0.245 and a result of 800x600.
							if (opt.outWidth > previewWidth ||
									opt.outHeight > previewHeight)
							{
								float f = Math.min((float)previewWidth / opt.outWidth,
										(float)previewHeight / opt.outHeight);
								bmp = Bitmap.createScaledBitmap(bmp,
										Math.round(opt.outWidth * f), Math.round(opt.outHeight * f),
										true);
								FileOutputStream fs =
									new FileOutputStream(savePath);
								try {
									// Re-encodes the scaled bitmap as JPEG at quality 85,
									// replacing any existing file at savePath.
									bmp.compress(
										Bitmap.CompressFormat.JPEG, 85, fs
									);
								} finally {
									fs.close();
								}

								listener.onPhotoSaved(savePath);
								return;
							}
						} catch (Throwable ex) {
							// Fall back to saving the raw picture data
						}
						// Reached when the image already fits within the limits or when scaling or
						// saving failed; the camera's bytes are written to the file as delivered.
						try {
							FileOutputStream fs =
								new FileOutputStream(savePath);

							try {
								fs.write(data);
							} finally {
								fs.close();
							}

							listener.onPhotoSaved(savePath);
						} catch (FileNotFoundException e) {
							listener.onPhotoSaved(null);
						} catch (IOException e) {
							listener.onPhotoSaved(null);
						} catch (Exception e) {
						}
					}
				}
			);
			// Taking a picture stops the camera preview, so the flag is cleared right away and a
			// later start restarts the preview.
			previewing = false;
		}
	}

	/** savedPath is null when the photo could not be written. */
	public interface OnPhotoSavedListener {
		void onPhotoSaved(String savedPath);
	}
}
