/*
 * Turns a fixed-size serial field from SDK records into text by cutting it at the first NUL byte,
 * decoding the bytes as UTF-8 and trimming the result.
 */
package com.velnelio.mypeqplugin;

import java.nio.charset.Charset;

/**
 * Text helpers for values read from device SDK records.
 */
public class FileUtils {

    /** A serial number field as text: the bytes before the first NUL, trimmed; empty for null. */
    public static String normalizeSerial(byte[] serial) {
        if (serial == null) {
            return "";
        }
        int end = 0;
        // Stops at the first zero byte or at the array end, so a field with no NUL is read whole;
        // for example {'A','B',0,'C'} gives "AB".
        while (end < serial.length && serial[end] != 0) {
            end++;
        }
        return new String(serial, 0, end, Charset.forName("UTF-8")).trim();
    }
}
