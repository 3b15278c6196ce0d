/*
 * Facade singleton that writes its settings into PacketBuilder's static fields and starts or stops
 * the singletons that do the work. setListener stores the callback in MessageCenter, which
 * delivers notify and scan answers on the main thread, and startListening opens the notify socket.
 * stop halts only the config sender and the scanner; nothing here stops the notify listener once
 * it has started.
 */
package com.altevel.discovery;

/**
 * Facade of the discovery library: the notify listener, the config packet sending of
 * ProbeScheduler and the DeviceScanner search.
 */
public class Discovery {

	// 设备发现回调：ip, mac, ver, cap, ext
	public interface Listener {
		void onNotify(String ip, String mac, String ver, String cap, String ext);
		void onScanAnswer(String ip, String mac, String ver, String cap, String ext);
	}

	/**
	 * Created lazily by getInstance, which is synchronized so two threads can't each create an
	 * instance.
	 */
	private static Discovery instance = null;

	private Discovery() {
	}

	/**
	 * 单例
	 */
	public static synchronized Discovery getInstance() {
		if (null == instance) {
			instance = new Discovery();
		}
		return instance;
	}

	/**
	 * Sets the listener that notify packets (onNotify) and scan answers (onScanAnswer) reach.
	 */
	public void setListener(Listener listener) {
		// The listener lives in MessageCenter, whose handler reads it for every message; setting
		// null makes the handler drop messages.
		MessageCenter.getInstance().listener = listener;
	}

	/**
	 * Starts the notify listener.
	 *
	 * @param port 0 picks the first free port from 25010
	 * @return the port listened on, -1 on failure
	 */
	public int startListening(int port) {
		return NotifyListener.getInstance().startListening(port);
	}

	/**
	 * Sets the extra data sent after the ssid and password; null clears it.
	 */
	public void setExtraData(byte[] data, int length) {
		// With null the array isn't touched; only the length drops to 0, so older bytes stay in
		// PacketBuilder.extraData but count as none. Otherwise length bytes are copied into that
		// shared buffer, and arraycopy throws if either array is shorter than length.
		if (data == null) {
			length = 0;
		} else {
			System.arraycopy(data, 0, PacketBuilder.extraData, 0, length);
		}
		PacketBuilder.extraLength = length;
	}

	/**
	 * Starts sending the config packets for timeoutMs.
	 */
	public void startConfig(String ssid, String password, int timeoutMs) {
		// These are static fields, so each call replaces the settings of an earlier config run.
		PacketBuilder.ssid = ssid;
		PacketBuilder.password = password;
		PacketBuilder.timeout = timeoutMs;
		ProbeScheduler.getInstance().start();
	}

	/**
	 * Starts a device search.
	 */
	public void startScan() {
		DeviceScanner.getInstance().start();
	}

	/**
	 * Stops sending and searching.
	 */
	public void stop() {
		ProbeScheduler.getInstance().stop();
		DeviceScanner.getInstance().stop();
	}
}
