// Stand-in for EZVIZ's sound-wave encoder: writes a 16 kHz mono PCM WAV with one 40 ms tone per 4-bit nibble of the given bytes.
package com.ezviz.utils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class d {
    private static final int RATE = 16000;
    private static final int TONE_SAMPLES = RATE * 40 / 1000;

    /** Tones for a start mark, the ssid bytes, a separator mark, then the data bytes; false when the file cannot be written. */
    public static boolean a(String path, byte[] ssid, byte[] data, int mode) {
        int tones = 2 + 2 * (ssid.length + data.length);
        ByteBuffer pcm = ByteBuffer.allocate(tones * TONE_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        tone(pcm, 16);
        for (byte b : ssid) {
            tone(pcm, (b >> 4) & 0xf);
            tone(pcm, b & 0xf);
        }
        tone(pcm, 17);
        for (byte b : data) {
            tone(pcm, (b >> 4) & 0xf);
            tone(pcm, b & 0xf);
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.capacity()).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.capacity());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.write(header.array());
            out.write(pcm.array());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Symbol 0..17 as a sine of 1000 + 200 * symbol Hz. */
    private static void tone(ByteBuffer pcm, int symbol) {
        double hz = 1000 + 200 * symbol;
        for (int i = 0; i < TONE_SAMPLES; i++) {
            pcm.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 12000));
        }
    }
}
