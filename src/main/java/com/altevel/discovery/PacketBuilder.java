/*
 * Holds the provisioning state the schedulers share through static fields: credentials, extra
 * data, timeout and timing fields, and the last error code. It also builds the two checksummed
 * payload layouts those schedulers encode. Both builders read ssid and password, so these must be
 * set before a scheduler starts. getInstance returns a singleton that carries no instance state.
 */
package com.altevel.discovery;

public class PacketBuilder {
	// 包头长度
	private static final int HEADER_LENGTH = 4;
	private static final int FLAG_A = 0x20;
	private static final int FLAG_B = 0x40;
	
	/**
	 * Upper bound on the smart config packet length; extraData has 28 bytes to spare beyond it.
	 */
	public static final int MAX_SIZE = 100;
	
	public static int extraLength;
	public static byte[] extraData = new byte[MAX_SIZE + 28];	// ext
	public static String ssid;
	public static String password;
	
	/**
	 * Milliseconds after startTime during which the send loops keep running.
	 */
	public static long timeout = 60000;
	public static boolean started = false;
	public static long startTime = 0;
	public static long lastSendTime = 0;
	/**
	 * ProbeScheduler sets a negative code on a failed send; nothing here resets it.
	 */
	public static int errorCode = 0;
	
	private static PacketBuilder instance = null;
	
	private PacketBuilder() {
		
	}
	
	public static PacketBuilder getInstance() {
		if (null == instance) {
			synchronized (PacketBuilder.class) {
				if (null == instance) {
					instance = new PacketBuilder();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 构造由 ssid、password 和附加数据组成的变长包，总长超过 MAX_SIZE 时截断附加数据。
	 * 
	 * [ 附加数据长度 + 0x10 ] [ 校验和 ] [ ssid 长度 ] [ password 长度 ] [ ssid ] [ password ] [ 附加数据 ]
	 * 
	 * @return 数据包长度
	 */
	public static int buildSmartConfigPacket(byte b[]){
		
		int i0 = HEADER_LENGTH;
		int ssidLength = ssid.getBytes().length;
		int passwordLength = password.getBytes().length;
		
		// Truncation changes the static extraLength for later calls too. With ssid 10, password 20
		// and extra 80 bytes, 110 exceeds 96, so extraLength becomes 66 and the packet is 100
		// bytes. If ssid and password alone exceed 96 bytes, extraLength goes negative and the
		// extra-data arraycopy throws IndexOutOfBoundsException.
		if (ssidLength + passwordLength + extraLength > MAX_SIZE - HEADER_LENGTH) {
			// 长度超过了限制，进行截断处理
			extraLength = MAX_SIZE - HEADER_LENGTH - ssidLength - passwordLength;
		}
		
		// After adding 0x10 the byte wraps modulo 256.
		b[0] = (byte)extraLength;
		b[0] += 0x10;
		b[2] = (byte)ssidLength;
		b[3] = (byte)passwordLength;
		
		// 复制 ssid
		System.arraycopy(ssid.getBytes(), 0, b, i0, ssidLength);
		
		// 复制 password
		System.arraycopy(password.getBytes(), 0, b, i0 + ssidLength, passwordLength);
		
		// 复制 extra
		System.arraycopy(extraData, 0, b, i0 + ssidLength + passwordLength, extraLength);
		
		// The checksum covers only the bytes after the 4-byte header.
		b[1] = ProtocolUtils.checksumRange(b, i0, ssidLength + passwordLength + extraLength);
		
		return i0 + ssidLength + passwordLength + extraLength;
	}
	
	/**
	 * 构造变长包
	 * 
	 * [ 校验和 ] [ ssid 长度 ] [ password 长度 ] [ ssid ] [ password ]
	 * 
	 * @param b 目标 Buffer
	 * @return 构造完成后数据包长度
	 */
	public static int buildWifiPacket(byte b[]) {
		
		// The checksum at b[0] covers bytes 1 onward: the two lengths and both strings. For ssid
		// "ab" and password "xyz", crcPayload is 7 and the method returns 8.
		int i0 = 1;
		int crcPayload = 2;
		
		int ssidLength = ssid.getBytes().length;
		int passwordLength = password.getBytes().length;
		
		b[1] = (byte)ssidLength;
		b[2] = (byte)passwordLength;
		
		// 复制 ssid 到 b
		System.arraycopy(ssid.getBytes(), 0, b, i0 + 2, ssidLength);
		
		// 复制 password 到 b
		System.arraycopy(password.getBytes(), 0, b, i0 + 2 + ssidLength, passwordLength);
		
		crcPayload += ssidLength + passwordLength;
		b[0] = ProtocolUtils.checksumRange(b, i0, crcPayload);
		
		return i0 + crcPayload;
	}
}
