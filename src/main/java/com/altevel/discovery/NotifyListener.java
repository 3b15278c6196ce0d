/*
 * Receives UDP notifications from provisioned devices and reports each smartok event once per MAC.
 * Each report goes both as a Message to MessageCenter's handler and to an optional DeviceListener.
 * startListening stops any earlier listening, binds a socket, resets the seen-MAC list and
 * schedules listenLoop on a static single-thread executor. listenLoop blocks on receive and passes
 * each datagram to handleNotify. stop() clears the flag, cancels the task and closes the socket,
 * which makes a pending receive fail and end the loop. MulticastScheduler calls stop() when its
 * send loop finishes.
 */
package com.altevel.discovery;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NotifyListener {

	// 设备发现监听器
	public static interface DeviceListener{
		/**
		 * Called on the listener's executor thread, after the Message has been sent.
		 */
		void onDeviceFound(String ip, String mac, String ver, String cap, String ext);
	}
	
	// 监听器
	public void setDiscovery(DeviceListener listener){
		// Passing null turns the callback off; the Message is still sent.
		discovery=listener;
	}
	
	private DeviceListener discovery = null;

	// 单例
	private static NotifyListener instance = null;
	
	// 监听用的线程池
	private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	// 设备配网后异步通知的 UDP 监听程序。
	private DatagramSocket socket = null;
	
	// 已经通知过的 mac
	private String[] seenMacs = new String[128];
	/**
	 * Number of valid entries in seenMacs. startListening resets it, and it stops growing at 128,
	 * after which new MACs are reported but not remembered.
	 */
	private int seenCount = 0;


	// 控制标志
	private boolean listening = false;

	// 正在监听的 task
	private ScheduledFuture<?> listenTask = null;
	
	private NotifyListener() {
		
	}

	/**
	 * 单例
	 */
	public static NotifyListener getInstance () {
		if (null == instance) {
			instance = new NotifyListener();
		}

		return instance;
	}

	/**
	 * 强制停止监听。
	 * 
	 * 此操作会取消正在进行的监听任务，关闭 UDP Socket，并等待 10 毫秒。
	 */
	public void stop () {
		// 标记
		listening = false;

		// 取消任务
		if (listenTask != null) listenTask.cancel(true);
		// Closing the socket is what wakes a listenLoop blocked in receive, since that receive has
		// no timeout.
		listenTask = null;

		// 关闭 UDP Socket，然后等待 10 毫秒
		closeSocket();		
		SystemClock.sleep(10);
	}

	/**
	 * 启动异步 UDP 监听过程。
	 * 
	 * 在默认的后台线程池启动监听任务，强制重新监听。
	 * 编码使用系统默认编码。
	 * 
	 * @param port 监听的端口，为 0 时从 25010 开始自动寻找可用端口。
	 * @return 正在监听的端口。如果返回 -1 则启动失败。
	 */
	public int startListening (int port) {
		// 先停止上一次监听
		stop();

		// Tries 25010, 25011 and so on, and returns the first port that binds.
		if (port == 0) {
			// 自动获得一个有效的监听端口
			port = 25010;
			while (bindSocket(port) == false) {
				port ++;
			}
		} else {
			// 执行初始化绑定
			if (bindSocket(port) == false) {
				// On failure nothing is scheduled and listening stays false.
				return -1;
			}
		}

		// 清空 MAC 列表（用于去除重复）
		seenCount = 0;

		// 延迟 1 毫秒启动监听过程
		listening = true;
		listenTask = executor.schedule(new Runnable() {
			public void run() {
				// 忽略监听过程中的异常
				try {
					listenLoop();
				} catch (Exception e) {
				}
			}
		}, 1, TimeUnit.MILLISECONDS);

		return port;
	}

	/**
	 * 绑定 UDP Socket，指定端口。
	 * 
	 * @return 是否绑定成功
	 */
	private boolean bindSocket (int port) {
		boolean binded = false;

		try {
			socket =  new DatagramSocket(port);
			binded = true;
		} catch (Exception e) {
			// closeSocket also sets the field to null, so a failed attempt leaves no socket in the
			// field.
			closeSocket();
			binded = false;
		}

		return binded;
	}
	
	/**
	 * 关闭 UDP Socket
	 */
	private void closeSocket () {
		try {
			if (socket != null) {
				socket.close();
			}

			socket = null;
		} catch (Exception e) {
		}
	}

	/**
	 * 接收数据包，并把来源地址追加到 ip
	 * 
	 * @return 收到的字节数，失败时为 0
	 */
	public int receivePacket(DatagramSocket socket, byte[] b, StringBuffer ip) {
		int nread = 0;
		if (null != socket) {
			try {
				DatagramPacket packet = new DatagramPacket(b, b.length);
				socket.receive(packet);
				String fromip = packet.getAddress().getHostAddress();
				ip.append(fromip);
				nread = packet.getLength();
			} catch (IOException e) {
				nread = 0;
			}
		}
		return nread;
	}

	/**
	 * 不断循环监听回包。在 startListening() 之后被调用。
	 */
	private void listenLoop () {
		// Working on a local copy keeps this loop on its own socket even if stop() nulls the field
		// or a new startListening binds another.
		DatagramSocket socket = this.socket;
		// Notifications longer than 1024 bytes are cut to the buffer size.
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);

		// The receive has no timeout. Any receive error, including the socket being closed by
		// stop(), ends the loop, which closes only the socket it received on.
		while (listening == true) {
			// 尝试收到一个包
			int nread = 0;
			try {
				socket.receive(packet);
				nread = packet.getLength();
			} catch (IOException e) {
				// 接收出错时关闭 Socket
				break;
			}

			if (nread > 0) {
				String fromip = packet.getAddress().getHostAddress();
				// Decoded with the platform default charset.
				String line = new String(buf, 0, nread);
				handleNotify(fromip, line);
			}
		}

		socket.close();
	}
	
	/**
	 * handleNotify
	 * 
	 * xcmd_notify:xx:event=smartok,mac=1:2:3:4:5:6,ver=1.2,cap=x;y;,\r\n
	 */
	void handleNotify(String ip, String ntf) {
		ProtocolUtils.SplitResult result = ProtocolUtils.splitOnce(ntf, ":");
		// Fields must come in the fixed order event=smartok, mac, ver, cap, and any mismatch drops
		// the notification without a report. The text after the first colon up to the next colon,
		// the sequence field, is discarded. ext is whatever follows the cap pair.
		if (result.key.equals("xcmd_notify")) {
			// 第一对是事件名称
			ProtocolUtils.SplitResult pairs = ProtocolUtils.splitTwice(ProtocolUtils.splitOnce(result.rest, ":").rest, "=", ",");

			// 检查事件的合法性
			if (pairs.key.equals("event") && pairs.value.equals("smartok")) {
				pairs = ProtocolUtils.splitTwice(pairs.rest, "=", ",");
				if (pairs.key.equals("mac")) {
					// 保存 MAC
					String mac = pairs.value;
					pairs = ProtocolUtils.splitTwice(pairs.rest, "=", ",");
					if (pairs.key.equals("ver")) {
						String ver = pairs.value;
						pairs = ProtocolUtils.splitTwice(pairs.rest, "=", ",");
						if (pairs.key.equals("cap")) {
							String cap = pairs.value;
							String ext = pairs.rest;
							
							// 检查是否已经通知过
							for (int i = 0; i < seenCount; i ++) {
								// Entries below seenCount are always set, so none of them is null
								// here.
								if (seenMacs[i].equals(mac) == true) {
									return;
								}
							}

							// 记录该 MAC
							if (seenCount < seenMacs.length) {
								seenMacs[seenCount] = mac;
								seenCount ++;
							}

							// 通知之
							Message msg = new Message();
							// Receivers read the device by the bundle keys ip, mac, ver, cap and
							// ext.
							msg.what = 10000;
							Bundle b = new Bundle();
							b.putString("ip", ip);
							b.putString("mac", mac);
							b.putString("ver", ver);
							b.putString("cap", cap);
							b.putString("ext", ext);
							msg.setData(b);
							MessageCenter.getInstance().handler.sendMessage(msg);
							// Runs on the listener thread; a listener that blocks delays the next
							// receive.
							if (discovery != null) {
								discovery.onDeviceFound(ip, mac, ver, cap, ext);
							}
						}
					}
				}
			}
		}
	}
}
