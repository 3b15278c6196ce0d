/*
 * Wraps one lazily created DatagramSocket with broadcast enabled. send opens the socket on first
 * use, and any IOException closes it, so the next send starts with a new socket.
 */
package com.altevel.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One UDP socket that the schedulers send their broadcast and multicast packets through, closed
 * by close() or by a failed send.
 *
 * The system property "altevel.discovery.host", when set, replaces every destination address
 * (runs and tests set it to 127.0.0.1); unset, the packets go where the caller says.
 */
public class UdpChannel {

	private DatagramSocket socket = null;

	/**
	 * Sends the first length bytes of data to dst:port.
	 *
	 * @return 是否发送成功
	 */
	public boolean send(String dst, int port, byte[] data, int length) {
		try {
			if (socket == null) {
				socket = new DatagramSocket();
				socket.setBroadcast(true);
			}
			// When the property is set, it replaces dst on every send. A host name, unlike a
			// literal address, is looked up again on each call.
			InetAddress address = InetAddress.getByName(System.getProperty("altevel.discovery.host", dst));
			socket.send(new DatagramPacket(data, length, address, port));
			return true;
		} catch (IOException e) {
			// A failure returns false instead of throwing and drops the socket so the next send
			// reopens it.
			close();
			return false;
		}
	}

	public void close() {
		if (socket != null) socket.close();
		socket = null;
	}
}
