/*
 * Shows a camera-based QR code reader on a black container and passes the decoded text to a
 * ResultCallback. The reader view is created and its camera started in onCreateView, with this
 * fragment as its read listener. onQRCodeRead forwards only the first read that finds a callback
 * and marks the fragment as answered. If the view is destroyed before any read was forwarded,
 * onDestroyView sends an empty string so the caller always gets an answer when a callback is set.
 * The callback has to be set with setCallback before reads are expected.
 */
package com.velnelio.mypeqplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

/**
 * 
 * Fragment that shows a QR code reader and passes the scanned text
 * to its callback.
 * 
 */
@SuppressLint("ValidFragment")
public class QRCodeReaderFragment extends Fragment implements QRCodeReaderView.OnQRCodeReadListener {

	private static final String TAG = "QRCodeReaderFragment";

	private ResultCallback callback;
	private QRCodeReaderView readerView;
	private LinearLayout container;
	/**
	 * Never reset, so after one result this fragment reports nothing more, even if its view is
	 * created again.
	 */
	private boolean resultReceived = false;

	/**
	 * The framework rebuilds fragments through this no-argument constructor; the callback is not
	 * restored then and must be set again.
	 */
	public QRCodeReaderFragment() {
	}

	public void setCallback(ResultCallback callback) {

		this.callback = callback;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FileLogger.debug(TAG, "onCreateView() - " + this);

		Activity activity = getActivity();

		this.container = new LinearLayout(activity);

		// FrameLayout params with centered gravity; they take effect only if the parent is a
		// FrameLayout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		this.container.setLayoutParams(params);
		this.container.setBackgroundColor(Color.BLACK);

		this.readerView = new QRCodeReaderView(activity);
		this.container.addView(this.readerView);

		// The camera starts while the view is built, before the listener is attached.
		this.readerView.startCamera();
		this.readerView.setOnQRCodeReadListener(this);
		// Autofocus is retriggered every 1000 ms.
		this.readerView.setAutofocusInterval(1000L);
		
		return this.container;

	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		
		// Only the first read that reaches a callback is passed on. resultReceived is set before the
		// callback so that onDestroyView does not add an empty result after a real one.
		if (this.resultReceived || this.callback == null) return;
		this.resultReceived = true;
		
		ResultCallback local = this.callback;
		if (local != null) {
			local.onResult(text);
		}

	}

	private class ContainerLayout extends LinearLayout {

		public ContainerLayout(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			try {

				FileLogger.info(TAG, "ContainerLayout.onLayout()");

			} catch (Exception e) {

				FileLogger.logError(TAG, "ContainerLayout.onLayout() - Exception occurred: ", e);

			}

		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {

			super.onVisibilityChanged(changedView, visibility);

			isShown();

			FileLogger.info(TAG, "onVisibilityChanged()");

		}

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

	/**
	 * The view is being destroyed.
	 * 
	 * If no result was received, make sure we fire a negative callback.
	 * 
	 */
	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// An empty string tells the callback that no code was read.
		if (!this.resultReceived && this.callback != null) {
			this.callback.onResult("");
		}
		
	}

}
