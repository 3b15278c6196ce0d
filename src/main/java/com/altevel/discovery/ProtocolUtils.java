/*
 * Static helpers for the text protocol and for packet checksums; splitTwice is built on splitOnce,
 * and checksum is built on checksumRange.
 */
package com.altevel.discovery;

/**
 * Splitting of the text protocol ("key:rest", "key=value,rest") and the 8-bit byte sums of the
 * config packets.
 */
public class ProtocolUtils {

	// 一次拆分的结果
	public static class SplitResult {
		public String key = "";
		public String value = "";
		public String rest = "";
	}

	/**
	 * Splits at the first sep: key is what comes before it, rest what follows. Without sep the
	 * whole text is the key and rest is empty.
	 */
	public static SplitResult splitOnce(String s, String sep) {
		SplitResult result = new SplitResult();
		int i = s.indexOf(sep);
		if (i < 0) {
			result.key = s;
		} else {
			result.key = s.substring(0, i);
			result.rest = s.substring(i + sep.length());
		}
		return result;
	}

	/**
	 * Splits "key=value,rest": key up to the first sep1, value up to the next sep2, rest after it.
	 * A missing sep1 leaves value and rest empty; a missing sep2 makes the remainder the value.
	 */
	public static SplitResult splitTwice(String s, String sep1, String sep2) {
		// Example: "mac=AB,ver=1" with "=" and "," gives key "mac", value "AB" and rest "ver=1".
		// Without "=" the first rest is empty, so value stays empty too.
		SplitResult result = splitOnce(s, sep1);
		SplitResult tail = splitOnce(result.rest, sep2);
		result.value = tail.key;
		result.rest = tail.rest;
		return result;
	}

	/**
	 * 8-bit sum of the first length bytes.
	 */
	public static byte checksum(byte[] b, int length) {
		return checksumRange(b, 0, length);
	}

	/**
	 * 8-bit sum of length bytes from offset.
	 */
	public static byte checksumRange(byte[] b, int offset, int length) {
		// Bytes are signed, so values from 0x80 up are added as negatives, and the cast keeps the
		// low 8 bits, which matches an unsigned sum mod 256. For example, 200 and 100 are read as
		// -56 and 100, which sum to 44, the same as 300 mod 256.
		int sum = 0;
		for (int i = offset; i < offset + length; i ++) {
			sum += b[i];
		}
		return (byte)sum;
	}
}
