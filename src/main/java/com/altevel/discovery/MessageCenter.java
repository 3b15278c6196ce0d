/*
 * Singleton bridge from worker threads to the UI. Producers post Messages with what 10000 or 10001
 * and a Bundle holding ip, mac, ver, cap and ext to handler, which runs on the main looper and
 * calls the listener that Discovery.setListener stored.
 */
package com.altevel.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Singleton that hands what the listener and the scanner found to the facade's listener on the
 * main thread: what 10000 (notify) becomes onNotify(...), what 10001 (scan answer) becomes onScanAnswer(...).
 */
public class MessageCenter {

	private static MessageCenter instance = null;

	// Discovery.setListener 设置的监听器
	Discovery.Listener listener = null;

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whatever thread posted. The
	 * listener is read once into l so a concurrent setListener(null) can't change it between the
	 * check and the call; messages without a listener, or with any other what, are dropped.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Discovery.Listener l = listener;
			if (l == null) {
				return;
			}
			Bundle b = msg.getData();
			if (msg.what == 10000) {
				l.onNotify(b.getString("ip"), b.getString("mac"), b.getString("ver"), b.getString("cap"), b.getString("ext"));
			} else if (msg.what == 10001) {
				l.onScanAnswer(b.getString("ip"), b.getString("mac"), b.getString("ver"), b.getString("cap"), b.getString("ext"));
			}
		}
	};

	private MessageCenter() {
	}

	public static synchronized MessageCenter getInstance() {
		if (null == instance) {
			instance = new MessageCenter();
		}
		return instance;
	}
}
