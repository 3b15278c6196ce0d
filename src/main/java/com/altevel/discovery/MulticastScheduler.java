/*
 * Sends PacketBuilder.ssid and password through multicast destination addresses. sendLoop builds a
 * checksummed packet, then repeats rounds until the timeout or stop: three marker datagrams, then
 * one datagram per two packet bytes. The two bytes become the last two octets of the group
 * address, and the datagram length carries the pair index. start() sets PacketBuilder's timing
 * fields and schedules the loop one second later on a static single-thread executor. stop() waits
 * for that executor to drain. When the loop ends it clears running and stops NotifyListener.
 */
package com.altevel.discovery;

import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 设备配网：Multicast 协议
 * 
 * 在独立的组播线程执行组播协议。提供 start(), stop(), shutdown() 和 instance
 * 操作。instance 采用 singleton。
 */
public class MulticastScheduler {

	private static MulticastScheduler instance;
	
	/**
	 * Base datagram length: marker datagrams are 30 bytes and the datagram for pair n is 30 + n +
	 * 1 bytes.
	 */
	private static final int dataOffset = 30;
	private static final int sleepMs = 10;
	private static final int pauseMs = 200;
	
	/**
	 * Static and read between every datagram, so clearing it stops the loop within one 10 ms step.
	 */
	public static volatile boolean running = false;
	
	private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> task;
	
	private MulticastScheduler(){
		
	}
	
	/**
	 * Singleton
	 */
	public static MulticastScheduler getInstance(){
		try{
			if (null == instance)
				synchronized (MulticastScheduler.class) {
					if (null == instance)
						instance = new MulticastScheduler();
				}
		}catch(Throwable t){
			throw t;
		}
		return instance;
	}
	
	/**
	 * 在默认的组播线程启动配网过程。
	 */
	public void start(){
		// The loop sends until currentTimeMillis reaches startTime + PacketBuilder.timeout, which
		// is 60000 ms at the start.
		PacketBuilder.startTime = System.currentTimeMillis();
		PacketBuilder.lastSendTime = PacketBuilder.startTime;
		running = true;
		task = executor.schedule(new Runnable(){
			@Override
			public void run(){
				try{
					sendLoop();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, 1, TimeUnit.SECONDS);
	}
	
	/**
	 * 停止配网过程的多播组包发送。
	 */
	public void stop(){
		running = false;
		if(task != null)
			task.cancel(true);
		task = null;
		// Waits for a running loop to end, so that it cannot carry on, or clear running, after a
		// following start().
		try{
			executor.submit(new Runnable(){
				@Override
				public void run(){
				}
			}).get();
		}catch(Exception e){
		}
	}
	
	/**
	 * 强制停任务。关闭线程池
	 */
	public void shutdown(){
		// The executor is static and never recreated, so after this a call to start() throws
		// RejectedExecutionException from schedule.
		running = false;
		if(task != null)
			task.cancel(true);
		if(executor.isShutdown() == false)
			executor.shutdown();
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
		// Layout is [checksum][ssid byte length][password byte length][ssid][password]. For ssid
		// "ab" and password "xyz", b holds 2, 3 and the 5 text bytes (7 bytes), pkt gets the
		// checksum plus those, and the method returns 8.
		byte[] b = new byte[256];
		int i0 = 0;
		int ssidLength = ssid.getBytes().length;
		int passwordLength = password.getBytes().length;
		b[i0 ++] = (byte)ssidLength;
		b[i0 ++] = (byte)passwordLength;
		System.arraycopy(ssid.getBytes(), 0, b, i0, ssidLength);
		i0 += ssidLength;
		System.arraycopy(password.getBytes(), 0, b, i0, passwordLength);
		i0 += passwordLength;
		pkt[0] = ProtocolUtils.checksum(b, i0);
		System.arraycopy(b, 0, pkt, 1, i0);
		// Counts the checksum byte placed in front.
		++ i0;
		return i0;
	}
	
	private void sendLoop(){
		UdpChannel ch = new UdpChannel();
		byte[] b0 = new byte[128];
		byte[] b1 = new byte[1024];
		
		// The 128-byte buffer is zero-filled beyond the packet, which matters when len is odd.
		int len = buildPacket(PacketBuilder.ssid, PacketBuilder.password, b0);
		
		// Only a prefix of this buffer is sent; its length, not its content, differs between
		// datagrams.
		for(int i = 0; i < 1024; ++i)
			b1[i] = (byte)((i >> 2) & 0x00FF);
		
		// 每 10 毫秒发出一个 UDP 组播包，发完一轮后暂停
		while((System.currentTimeMillis() < (PacketBuilder.startTime + PacketBuilder.timeout)) && running){
			// 发送 3 个起始包
			for(int i = 0; i < 3; ++i){
				String dst = "239.88.0.0";
				int port = 6001;
				ch.send(dst, port, b1, dataOffset);
				PacketBuilder.lastSendTime = System.currentTimeMillis();
				SystemClock.sleep(sleepMs);
				// This break leaves only the inner for; the while condition then checks running
				// again.
				if (!running)
					break;
			}
			
			// 每两个字节编码到一个组播地址中
			for(int i = 0, offset = 0; offset < len; ++offset, ++offset, ++ i){
				// With an odd len the second byte of the last pair is the zero padding. For len 8,
				// offsets 0, 2, 4 and 6 give four datagrams with i from 0 to 3.
				int x0 = b0[offset] & 0xFF;
				int x1 = b0[offset + 1] & 0xFF;
				// Even pair indexes use the first prefix and odd ones the second.
				String dst = (i % 2 == 0) ? String.format("239.76.%d.%d", x0, x1) : String.format("239.87.%d.%d", x0, x1) ;
				int port = 6001;
				// Pair 0 is sent as 31 bytes and pair 3 as 34 bytes.
				ch.send(dst, port, b1, dataOffset + i + 1);
				PacketBuilder.lastSendTime = System.currentTimeMillis();
				SystemClock.sleep(sleepMs);
				if (!running)
					break;
			}
			
			// 暂停一段时间再进行下一次广播
			SystemClock.sleep(pauseMs);
		}
		// Cleared here whether the loop ended by timeout or by stop, and the notification listener
		// is stopped with it.
		running = false;
		NotifyListener.getInstance().stop();
	}
}
