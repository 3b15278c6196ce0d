package com.altevel.discovery;

/**
 * Facade of the discovery library: the notify listener, the config packet sending of
 * ProbeScheduler and the DeviceScanner search.
 */
public class g {

	// 设备发现回调：ip, mac, ver, cap, ext
	public interface a_2 {
		void a(String ip, String mac, String ver, String cap, String ext);
		void b(String ip, String mac, String ver, String cap, String ext);
	}

	private static g instance = null;

	private g() {
	}

	/**
	 * 单例
	 */
	public static synchronized g a() {
		if (null == instance) {
			instance = new g();
		}
		return instance;
	}

	/**
	 * Sets the listener that notify packets (a) and scan answers (b) reach.
	 */
	public void a(a_2 listener) {
		MessageCenter.getInstance().listener = listener;
	}

	/**
	 * Starts the notify listener.
	 *
	 * @param port 0 picks the first free port from 25010
	 * @return the port listened on, -1 on failure
	 */
	public int a(int port) {
		return NotifyListener.getInstance().startListening(port);
	}

	/**
	 * Sets the extra data sent after the ssid and password; null clears it.
	 */
	public void a(byte[] data, int length) {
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
	public void a(String ssid, String password, int timeoutMs) {
		PacketBuilder.ssid = ssid;
		PacketBuilder.password = password;
		PacketBuilder.timeout = timeoutMs;
		ProbeScheduler.getInstance().start();
	}

	/**
	 * Starts a device search.
	 */
	public void d() {
		DeviceScanner.getInstance().start();
	}

	/**
	 * Stops sending and searching.
	 */
	public void f() {
		ProbeScheduler.getInstance().stop();
		DeviceScanner.getInstance().stop();
	}
}
