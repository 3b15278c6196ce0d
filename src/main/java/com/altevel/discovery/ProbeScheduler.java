/*
 * Runs two sender loops in parallel, each on its own static single-thread executor, until
 * PacketBuilder.timeout expires or stop() clears running. sendMulticastLoop encodes the smart
 * config packet two bytes per multicast group address. When multicastEnabled is set, each burst
 * also sends the wifi packet in the MulticastScheduler style. broadcastLoop encodes each byte of
 * the same packet in the lengths of a pair of broadcast datagrams. Repeat counts, datagram lengths
 * and waits come from static fields that applyConfig can overwrite. Each wait is a loop of 1 ms
 * sleeps that checks running, and the first failed send records a negative code in
 * PacketBuilder.errorCode and ends that loop.
 */
package com.altevel.discovery;

import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 设备配网：Probe 协议
 * 
 * 在独立的组播线程和广播线程执行 Probe 协议。
 * 
 * 提供 start(), stop(), shutdown() 和 instance 操作。instance 采用 singleton。
 * 
 * 发送失败时在 PacketBuilder.errorCode 中记录错误码并结束发送。
 */
public class ProbeScheduler {

	private static ProbeScheduler instance;
	
	/**
	 * Adds the MulticastScheduler-style block after every burst of sendMulticastLoop.
	 */
	public static boolean multicastEnabled = false;
	/**
	 * Shared by both loops. Neither loop clears it when it ends by timeout or error; only stop()
	 * does.
	 */
	public static volatile boolean running = false;
	
	// Single Thread Executor Service
	private static ScheduledExecutorService primaryExecutor = Executors.newSingleThreadScheduledExecutor();
	// Secondary Single Thread Executor Service
	private static ScheduledExecutorService secondaryExecutor = Executors.newSingleThreadScheduledExecutor();
	
	private ScheduledFuture<?> primaryTask = null;
	private ScheduledFuture<?> secondaryTask = null;
	
	// 以下参数可由 applyConfig 覆盖，依次对应配置的 b[0] ~ b[13]
	private static int initOffset = 0x1E;
	/**
	 * Values ending in Count, Tail or Repeat are numbers of 1 ms sleeps or repetitions; initOffset
	 * and baseOffset are base datagram lengths. For example, packetGapCount 0x1E gives about 30 ms
	 * between multicast datagrams.
	 */
	private static int packetGapCount = 0x1E;
	private static int groupGapCount = 0x64;
	private static int idleCount = 0x00;
	private static int repeatCount = 0x01;
	private static int sweepCount = 0x01;
	private static int burstCount = 0x05;
	private static int baseOffset = 0x1E;
	private static int sleepCount = 0x0F;
	private static int tailCount = 0x64;
	private static int idleTail = 0x00;
	private static int broadcastRepeat = 0x01;
	private static int innerRepeat = 0x01;
	private static int outerRepeat = 0x05;
	
	/**
	 * Added to baseOffset for the third marker length and twice, as 1 + offset + 1, for the index
	 * datagrams.
	 */
	private static final int DEFAULT_FLAG = 0x01;
	/**
	 * Gap of 102 that keeps every byte-value length above every index length.
	 */
	private static final int SECTION_OFFSET = 0x66;
	
	private ProbeScheduler(){
		
	}
	
	/**
	 * Singleton
	 */
	public static ProbeScheduler getInstance(){
		try{
			if (null == instance)
				synchronized (ProbeScheduler.class) {
					if (null == instance)
						instance = new ProbeScheduler();
				}
		}catch(Throwable t){
			throw t;
		}
		return instance;
	}
	
	/**
	 * 在默认的组播和广播线程同时启动配网过程。
	 */
	public void start(){
		// Both loops start one second later and measure the same timeout from this time.
		PacketBuilder.startTime = System.currentTimeMillis();
		PacketBuilder.lastSendTime = PacketBuilder.startTime;
		running = true;
		
		primaryTask = primaryExecutor.schedule(new Runnable(){
			@Override
			public void run(){
				try{
					sendMulticastLoop();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, 1, TimeUnit.SECONDS);
		
		secondaryTask = secondaryExecutor.schedule(new Runnable(){
			@Override
			public void run(){
				try{
					broadcastLoop();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, 1, TimeUnit.SECONDS);
	}
	
	/**
	 * 停止配网过程的组播包和广播包发送。
	 */
	public void stop(){
		// Returns without waiting for the loops; each exits at its next running check.
		running = false;
		if(primaryTask != null)
			primaryTask.cancel(true);
		if(secondaryTask != null)
			secondaryTask.cancel(true);
		primaryTask = null;
		secondaryTask = null;
	}
	
	/**
	 * 强制停任务。关闭线程池
	 */
	public void shutdown(){
		// Does not clear running, and the static executors cannot be restarted afterwards.
		if(primaryTask != null)
			primaryTask.cancel(true);
		if(secondaryTask != null)
			secondaryTask.cancel(true);
		if(primaryExecutor.isShutdown() == false)
			primaryExecutor.shutdown();
		if(secondaryExecutor.isShutdown() == false)
			secondaryExecutor.shutdown();
	}
	
	/**
	 * 应用配置参数，长度不足 14 字节时忽略。
	 * 
	 * @param b 配置 byte[]
	 * @param l 配置长度
	 */
	public void applyConfig (byte b[], int l) {
		// Each byte is signed, so config values from 0x80 to 0xFF become negative. A negative
		// count makes its loop run zero times.
		if (l < 14) {
			return;
		}
		
		initOffset = b[0];
		packetGapCount = b[1];
		groupGapCount = b[2];
		idleCount = b[3];
		repeatCount = b[4];
		sweepCount = b[5];
		burstCount = b[6];
		baseOffset = b[7];
		sleepCount = b[8];
		tailCount = b[9];
		idleTail = b[10];		
		broadcastRepeat = b[11];
		innerRepeat = b[12];
		outerRepeat = b[13];
	}

	/**
	 * 构建 UDP 组播包，并且添加 checksum（8bit）
	 * 
	 * @param ssid wifi 名称
	 * @param password wifi 密码
	 * @param pkt 输出的数据包，首字节为 checksum
	 * @return 数据包长度
	 */
	private int buildPacket(String ssid, String password, byte[] pkt){
		byte[] b = new byte[256];
		int i0 = 0;
		int ssidLength = ssid.length();
		int passwordLength = password.length();
		b[i0 ++] = (byte)ssidLength;
		b[i0 ++] = (byte)passwordLength;
		System.arraycopy(ssid.getBytes(), 0, b, i0, ssidLength);
		i0 += ssidLength;
		System.arraycopy(password.getBytes(), 0, b, i0, passwordLength);
		i0 += passwordLength;
		pkt[0] = ProtocolUtils.checksum(b, i0);
		System.arraycopy(b, 0, pkt, 1, i0);
		++ i0;
		return i0;
	}
	
	private void sendMulticastLoop(){
		UdpChannel ch = new UdpChannel();
		byte[] b0 = new byte[1024];
		byte[] si = new byte[128];
		byte[] pw = new byte[128];
		
		// initial as zero
		for (int i = 0; i < 128; ++ i)
			si[i] = 0;
		for (int i = 0; i < 128; ++ i)
			pw[i] = 0;
		
		// The 128-byte buffers hold the smart config packet, at most MAX_SIZE (100) bytes, plus
		// the zero padding read when a length is odd.
		int len0 = PacketBuilder.buildSmartConfigPacket(si);
		int len1 = PacketBuilder.buildWifiPacket(pw);

		// 初始化数据包
		for(int i = 0; i < 1024; ++i)
			b0[i] = (byte)((i >> 2) & 0x00FF);
		
		final int additionalRepeat = 3;
		final int additionalWait = 10;
		final int groupIndexOffset = 1;
		final int broadcastGap = 20;
		
		// Each burst sends repeatCount initial probes, sweepCount data sweeps, a group gap and the
		// optional multicast block. After burstCount bursts comes an idleCount wait.
		while((System.currentTimeMillis() < (PacketBuilder.startTime + PacketBuilder.timeout)) && running){
			for (int b = 0; b < burstCount && running; ++ b) {
				for (int r = 0; r < repeatCount && running; ++ r) {
					// 发送初始探测包，单一数据包
					String dst = "239.120.108.119";
					int port = 6001;
					// The first failure of an initial probe stores -101 and ends the loop.
					if (!ch.send(dst, port, b0, initOffset)) {
						PacketBuilder.errorCode = -101;
						return;
					}
					PacketBuilder.lastSendTime = System.currentTimeMillis();
					
					// 发送间隔
					for (int wi = 0; wi < packetGapCount && running; ++ wi) {
						SystemClock.sleep(1);
					}
				} // repeat
				
				// 发送数据，每两个字节编码到一个组播地址中
				for (int s = 0; s < sweepCount && running; ++ s) {
					// Steps two bytes at a time; with an odd len0 the last pair reads a zero
					// padding byte.
					for(int i = 0; i < len0 && running; i += 2){
						int x0 = si[i] & 0xFF;
						int x1 = si[i + 1] & 0xFF;
						
						// i advances by 2, so i % 4 alternates the prefix per pair: pairs at i 0
						// and 4 use the first, pairs at i 2 and 6 the second.
						String dst = (i % 4 == 0) ? String.format("239.108.%d.%d", x0, x1) : String.format("239.119.%d.%d", x0, x1) ;
						// The datagram length carries the pair index: with initOffset 30, the pair
						// at i = 6 is sent as 33 bytes.
						int port = 6001;
						
						// 发送失败则记录错误码并返回
						if (!ch.send(dst, port, b0, initOffset + i / 2)) {
							PacketBuilder.errorCode = -102;
							return;
						}
						PacketBuilder.lastSendTime = System.currentTimeMillis();
						
						for (int wi = 0; wi < packetGapCount && running; ++ wi) {
							SystemClock.sleep(1);
						}
					} // data block
				} // sweep

				// 分组间隔
				for (int wi = 0; wi < groupGapCount && running; ++ wi) {
					SystemClock.sleep(1);
				}
				
				// Same sequence as MulticastScheduler.sendLoop, but over the buildWifiPacket
				// layout, with 10 ms gaps and a 20 ms pause.
				if (multicastEnabled) {
					{
						// 发送 3 个起始包
						for(int ai = 0; ai < additionalRepeat && running; ++ ai){
							String dst0 = "239.88.0.0";
							int port0 = 6001;
							if (!ch.send(dst0, port0, b0, 30)) {
								PacketBuilder.errorCode = -110;
								return;
							}
							PacketBuilder.lastSendTime = System.currentTimeMillis();
							
							// 发送间隔
							for (int w1 = 0; w1 < additionalWait && running; ++ w1) {
								SystemClock.sleep(1);
							}
						}
						
						// 发送 ssid 和 password 数据
						for(int i = 0, offset = 0; offset < len1 && running; ++offset, ++offset, ++ i){
							int x0 = pw[offset] & 0xFF;
							int x1 = pw[offset + 1] & 0xFF;
							
							String dst0 = (i % 2 == 0) ? String.format("239.76.%d.%d", x0, x1) : String.format("239.87.%d.%d", x0, x1) ;
							int port0 = 6001;
							// Pair n goes out as 30 + n + 1 bytes, so pair 0 is 31 bytes.
							if (!ch.send(dst0, port0, b0, 30 + i + groupIndexOffset)) {
								PacketBuilder.errorCode = -111;
								return;
							}
							PacketBuilder.lastSendTime = System.currentTimeMillis();
							for (int wi = 0; wi < additionalWait && running; ++ wi) {
								SystemClock.sleep(1);
							}
						} // data block
						
						// 暂停一段时间再进行下一次广播
						for (int wi = 0; wi < broadcastGap && running; ++ wi) {
							SystemClock.sleep(1);
						}
					} // internal

				}
				
			} // burst
			
			// 每轮最后的等待
			for (int wi = 0; wi < idleCount && running; ++ wi) {
				SystemClock.sleep(1);
			}
		}
		ch.close();
	}
	
	/**
	 * Each outer repeat sends three marker lengths, then two groups of datagrams per packet byte:
	 * one whose length carries the byte value and one whose length carries its position. The
	 * markers are baseOffset, baseOffset + 102 + 256 and baseOffset + 1. With the default
	 * baseOffset of 30, index lengths fall in 32 to 131 (offset at most 99), value lengths in 132
	 * to 387, and the 388 marker sits just above them.
	 */
	private void broadcastLoop(){
		UdpChannel ch = new UdpChannel();
		byte[] b0 = new byte[1024];
		byte[] ss = new byte[128];

		// initial
		for (int i = 0; i < 128; ++ i)
			ss[i] = 0;
		// Built again here, so this loop does not share buffers with sendMulticastLoop.
		int len = PacketBuilder.buildSmartConfigPacket(ss);
		
		for(int i = 0; i < 1024; ++i)
			b0[i] = (byte)((i >> 2) & 0x00FF);
		
		while((System.currentTimeMillis() < (PacketBuilder.startTime + PacketBuilder.timeout)) && running){
			for (int o = 0; o < outerRepeat && running; ++ o) {

				// 长度为 baseOffset 的广播包
				for(int ai = 0; ai < broadcastRepeat && running; ++ ai){
					String dst0 = "255.255.255.255";
					int port0 = 6001;
					// Each step sets its own code, from -201 to -205, so errorCode shows which
					// send failed.
					if (!ch.send(dst0, port0, b0, baseOffset)) {
						PacketBuilder.errorCode = -201;
						return;
					}
					PacketBuilder.lastSendTime = System.currentTimeMillis();
					for (int w = 0; w < sleepCount && running; ++ w) {
						SystemClock.sleep(1);
					}
				}
				
				// 长度为 baseOffset + SECTION_OFFSET + 256 的广播包
				for(int ai = 0; ai < broadcastRepeat && running; ++ ai){
					String dst0 = "255.255.255.255";
					int port0 = 6001;
					if (!ch.send(dst0, port0, b0, baseOffset + SECTION_OFFSET + 256)) {
						PacketBuilder.errorCode = -202;
						return;
					}
					PacketBuilder.lastSendTime = System.currentTimeMillis();
					for (int w = 0; w < sleepCount && running; ++ w) {
						SystemClock.sleep(1);
					}
				}
				
				// 长度为 baseOffset + 1 的广播包
				for(int ai = 0; ai < broadcastRepeat && running; ++ ai){
					String dst0 = "255.255.255.255";
					int port0 = 6001;
					if (!ch.send(dst0, port0, b0, baseOffset + DEFAULT_FLAG)) {
						PacketBuilder.errorCode = -203;
						return;
					}
					PacketBuilder.lastSendTime = System.currentTimeMillis();
					for (int w = 0; w < sleepCount && running; ++ w) {
						SystemClock.sleep(1);
					}
				}
				
				// 每个字节用一对广播包的长度编码：数据值和序号
				for(int offset = 0; offset < len && running; ++ offset){
					// For a byte value of 65 at offset 3 with baseOffset 30, the value datagram is
					// 197 bytes and the index datagram is 35 bytes.
					int x0 = ss[offset] & 0xFF;

					for (int wi = 0; wi < innerRepeat && running; ++ wi) {
						String dst0 = "255.255.255.255";
						int port0 = 6001;
						if (!ch.send(dst0, port0, b0, baseOffset + SECTION_OFFSET + x0)) {
							PacketBuilder.errorCode = -204;
							return;
						}
						PacketBuilder.lastSendTime = System.currentTimeMillis();
						for (int w = 0; w < sleepCount && running; ++ w) {
							SystemClock.sleep(1);
						}
					}
					
					for (int wi = 0; wi < innerRepeat && running; ++ wi) {
						// baseOffset + 序号
						// 序号 = 1 + offset + 1
						String dst0 = "255.255.255.255";
						int port0 = 6001;
						if (!ch.send(dst0, port0, b0, baseOffset + DEFAULT_FLAG + offset + DEFAULT_FLAG)) {
							PacketBuilder.errorCode = -205;
							return;
						}
						PacketBuilder.lastSendTime = System.currentTimeMillis();
						for (int w = 0; w < sleepCount && running; ++ w) {
							SystemClock.sleep(1);
						}
					}
					
				} // data block

				// 每轮最后一个睡眠 slumber
				for (int wi = 0; wi < tailCount && running; ++ wi) {
					// Pause after each pass over the packet, before the next outer repeat.
					SystemClock.sleep(1);
				}
			
			}
			
			// 每轮最后的等待
			for (int wi = 0; wi < idleTail && running; ++ wi) {
				// Wait after outerRepeat passes, before the timeout is checked again.
				SystemClock.sleep(1);
			}
		}
		ch.close();
	}

}
