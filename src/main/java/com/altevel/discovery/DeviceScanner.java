/*
 * Broadcasts numbered UDP info requests and collects the devices that answer, posting each newly
 * seen device to MessageCenter's handler. start() schedules runScan on a static single-thread
 * executor. runScan opens a socket with a 1 ms receive timeout and alternates between sending a
 * probe every probeIntervalMs, up to maxProbes probes, and short polls for replies, each of which
 * goes to handleResponse. The devices list is cleared at the start of every scan and keeps one
 * entry per MAC. A scan ends when stop() clears running or after the last probe has been sent.
 */
package com.altevel.discovery;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceScanner {

	// 单例
	private static DeviceScanner instance = null;

	// 搜索用的线程池
	private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	// 正在搜索的 task
	private ScheduledFuture<?> scanTask = null;

	// 搜索到的设备列表
	private class DeviceInfo {
		public String mac = "";
		public String ip = "";
	}
	/**
	 * Pairs of MAC and source IP found in the current scan. runScan clears it first, and
	 * handleResponse adds a pair only when indexOfDevice finds no entry with that MAC, all on the
	 * executor thread.
	 */
	public ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	// 配置参数
	public int maxProbes = 20;
	/**
	 * A probe goes out only when strictly more than this many milliseconds have passed since the
	 * last one, so with 100 the gap is at least 101 ms.
	 */
	public int probeIntervalMs = 100;	// 每次探测的间隔

	// 控制标志
	public volatile boolean running = false;
	
	private DeviceScanner() {
	}

	/**
	 * Linear search by exact string comparison of the MAC, returning the list index or -1 when
	 * absent.
	 */
	private int indexOfDevice(String mac) {
		for (int i = 0; i < devices.size(); i ++) {
			if (devices.get(i).mac.equals(mac)) {
				return i;
			}
		}
		return -1;
	}

	private void addDevice(String mac, String ip) {
		DeviceInfo info = new DeviceInfo();
		info.mac = mac;
		info.ip = ip;
		devices.add(info);
	}
	

	/**
	 * 获取单例
	 */
	public static DeviceScanner getInstance() {
		// Created on the first call; later calls return the same object.
		if (null == instance) {
			instance = new DeviceScanner();
		}
		return instance;
	}

	/**
	 * 强制停止设备搜索。
	 * 
	 * 此操作会取消正在进行的搜索任务，并等待 10 毫秒。
	 */
	public void stop () {
		running = false;
		// cancel(true) interrupts the scan thread, and the loop also exits at its next check of
		// running.
		if (scanTask != null) scanTask.cancel(true);
		scanTask = null;
		SystemClock.sleep(10);
	}

	/**
	 * 启动 UDP 搜索过程。
	 * 
	 * 在默认的后台搜索线程池启动搜索任务，编码使用系统默认编码。
	 */
	public void start () {
		// 标记为运行中
		running = true;

		// 延迟 1 毫秒启动搜索过程
		scanTask = executor.schedule(new Runnable() {
			public void run() {
				// 忽略搜索过程中的异常
				try {
					// Any exception thrown out of runScan ends that scan and is discarded here.
					runScan();
				} catch (Exception e) {
				}
			}
		}, 1, TimeUnit.MILLISECONDS);
	}

	/**
	 * 循环发送探测包
	 */
	private void runScan () {
		// Replies longer than 512 bytes are cut to the buffer size when received.
		byte[] buf = new byte[512];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		// The destination can be overridden through the system property; otherwise probes go to
		// the limited broadcast address on port 25000.
		String dst = System.getProperty("altevel.discovery.host", "255.255.255.255");
		int dstPort = 25000;
		int cnt = 0;
		long lastTx = 0;

		// createSocket returns null on failure. In that case sendPacket sends nothing, and the
		// receive call throws a NullPointerException that is not an IOException, so the scan ends
		// through the catch in start().
		DatagramSocket socket = createSocket();

		// Starting each scan with an empty list means a device found in an earlier scan is posted
		// again.
		devices.clear();

		while (running == true) {
			long now = System.currentTimeMillis();

			// 最多发送 maxProbes 个探测包
			if (cnt >= maxProbes) {
				// The count is checked before sending, so the loop stops on the pass after the
				// last probe. That probe gets only the single 1 ms receive that follows it.
				break;
			}

			// 间隔到一定时间，发送一个广播包
			if (now - lastTx > probeIntervalMs) {
				// The sequence field runs from 0 to maxProbes - 1, for example 0 to 19 with the
				// default of 20.
				String txData = String.format("xcmd_req:%d:cmd=info,\r\n", cnt);
				sendString(socket, txData, dst, dstPort);
				cnt ++;
				lastTx = now;
			}

			int nread = 0;
			try {
				// With the 1 ms timeout, an idle socket throws SocketTimeoutException, which is an
				// IOException. nread stays 0, so the loop acts as a poll between sends.
				socket.receive(packet);
				nread = packet.getLength();
			} catch (IOException e) {
			}
			if (nread > 0) {
				String fromip = packet.getAddress().getHostAddress();
				// Decoded with the platform default charset.
				String line = new String(buf, 0, nread);
				handleResponse(fromip, line);
			}
		}

		closeSocket(socket);
	}

	/**
	 * 创建 UDP 通信对象，失败时返回 null
	 */
	private DatagramSocket createSocket () {
		DatagramSocket socket = null;

		try {
			socket = new DatagramSocket();
			// The short timeout keeps receive from blocking the send schedule in runScan.
			socket.setSoTimeout(1);		// 设定 1 毫秒超时
		} catch (IOException e) {
			socket = null;
		}
		
		return socket;
	}
	
	/**
	 * 释放 UDP 通信对象
	 */
	private void closeSocket(DatagramSocket socket) {
		try {
			if (null != socket) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 基本的字节型 UDP 包发送
	 * 
	 * @return 是否发送成功
	 */
	private boolean sendPacket(DatagramSocket socket, byte[] tx, int length, String ip, int port) {
		boolean result = false;
		if (null != socket) {
			try {
				// An unresolvable host raises UnknownHostException, which is an IOException, so
				// the method reports false instead of throwing.
				InetAddress address = InetAddress.getByName(ip);
				socket.send(new DatagramPacket(tx, length, address, port));
				result = true;
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * 字符串型的 UDP 包发送，默认使用系统默认编码。
	 * 
	 * @return 是否发送成功
	 */
	private boolean sendString(DatagramSocket socket, String data, String ip, int port) {
		return sendPacket(socket, data.getBytes(), data.length(), ip, port);
	}
	
	/**
	 * 接收数据包，并把来源地址追加到 ip
	 * 
	 * @return 收到的字节数，失败时为 0
	 */
	public int receivePacket(DatagramSocket socket, byte[] buf, StringBuffer ip) {
		// Blocks for at most the socket's timeout. On a timeout or other IOException it returns 0
		// and leaves ip unchanged.
		int nread = 0;
		if (null != socket) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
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
	 * handleResponse
	 * 
	 * xcmd_rsp:xxx:ret=0,mac=1:2:3:4:5:6,ver=1.2.3.4,cap=x;y,...\r\n
	 */
	private void handleResponse(String ip, String rsp) {
		// The first field must be xcmd_rsp. The key=value pairs are then read in order until the
		// first key that is not ret, mac or ver. Only when that key is cap is a device recorded,
		// so mac and ver must come before cap. A missing mac leaves it as the empty string, and
		// ext is whatever follows the cap pair.
		ProtocolUtils.SplitResult result = ProtocolUtils.splitOnce(rsp, ":");
		if (result.key.equals("xcmd_rsp")) {
			String mac = "";
			String ver = "";
			// Discards the text up to the next colon, which is the sequence field in the
			// documented format.
			ProtocolUtils.SplitResult pairs = ProtocolUtils.splitOnce(result.rest, ":");
			while (true) {
				pairs = ProtocolUtils.splitTwice(pairs.rest, "=", ",");

				// 依次处理每一个 字段 = 值 对
				if (pairs.key.equals("ret")) {
					// not in use
				} else if (pairs.key.equals("mac")) {
					mac = pairs.value;
				} else if (pairs.key.equals("ver")) {
					ver = pairs.value;
				} else {
					// Any key other than ret, mac or ver ends parsing here, whether or not it was
					// cap.
					if (pairs.key.equals("cap")) {
						String cap = pairs.value;
						String ext = pairs.rest;
						// Only the first reply per MAC in a scan is recorded and posted; a later
						// reply from another IP with the same MAC is ignored.
						if (indexOfDevice(mac) < 0) {
							// 找到一个新的设备
							this.addDevice(mac, ip);

							// Receivers read the device by the bundle keys ip, mac, ver, cap and
							// ext.
							Message msg = new Message();
							msg.what = 10001;
							Bundle b = new Bundle();
							b.putString("ip", ip);
							b.putString("mac", mac);
							b.putString("ver", ver);
							b.putString("cap", cap);
							b.putString("ext", ext);
							msg.setData(b);
							MessageCenter.getInstance().handler.sendMessage(msg);
						}
					}
					
					// 其他字段，直接退出
					break;
				}
			}
		}
	}
}
