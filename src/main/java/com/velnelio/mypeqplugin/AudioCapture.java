package com.velnelio.mypeqplugin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.resample.Resample;

/**
 * Captures mono 16-bit audio at a fixed 44100 Hz and resamples it to sampleRate. It then encodes
 * it to AAC and passes each packet to the listener.
 */
public class AudioCapture {
	private final static String TAG = "AudioCapture";
	private final static int SAMPLE_RATE = 44100;
	private final static int BITRATE = 32000;
	private final static int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private volatile boolean recording;
	
	private Thread recordThread = null;
	private AacEncoder encoder = null;
	private int sampleRate;
	private boolean addAdtsHeader;
	private Context context;
	private AudioRecord recorder;
	private AacDataListener listener;
	private int minBufferSize;
	
	public AudioCapture(Context context, int sampleRate, boolean addAdtsHeader) {
		this.context = context;
		this.sampleRate = sampleRate;
		this.addAdtsHeader = addAdtsHeader;
	}
	
	/**
	 * With addAdtsHeader, sampleRate must be one of the rates in writeAdtsHeader's table.
	 * Otherwise no packet reaches the listener.
	 */
	public class AacEncoder {

		private MediaCodec codec = null;
		private MediaFormat format = new MediaFormat();
		private ByteBuffer[] inputBuffers;
		private ByteBuffer[] outputBuffers;

		public AacEncoder() throws IOException {

			format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			codec = MediaCodec
					.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		}

		/**
		 * The buffer arrays are fetched only after start, because the codec hands them out once it
		 * has started.
		 */
		public void start() {
			codec.start();

			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		}
		
		public void stop() {
			if ( codec != null ) {
				codec.stop();
				codec.release();
			}
		}

		/**
		 * sampleCount counts 16-bit samples: 1024 samples queue 2048 bytes. Any exception
		 * ends the call quietly, losing that input or packet.
		 */
		public synchronized void encode(short[] buffer, int sampleCount) {
			
			try {

				@SuppressWarnings("unused")
				ByteBuffer[] outputBuffers = codec.getOutputBuffers();

				// -1 waits with no timeout until the codec frees an input buffer.
				int inputBufferId = codec.dequeueInputBuffer(-1);

				if (inputBufferId >= 0) {
					// fill inputBuffers[inputBufferId] with valid data
					ByteBuffer bb = codec.getInputBuffer(inputBufferId);

					for (int j = 0; j < sampleCount; j++) {
						bb.putShort(buffer[j]);
					}
					
					// Every input is stamped 0, so no timing reaches the listener.
					long pts = 0;
					codec.queueInputBuffer(inputBufferId, 0, sampleCount * 2, pts, 0);
				}

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int outputBufferId = codec.dequeueOutputBuffer(bufferInfo,
						1000);
				while (outputBufferId >= 0) {
					// outputBufferId is a valid, filled buffer id

					ByteBuffer bb = codec.getOutputBuffer(outputBufferId);

					int outDataSize = bufferInfo.size;
					// The 7-byte ADTS header (no CRC) goes in front of the raw AAC frame.
					int outPacketSize = outDataSize + (addAdtsHeader ? 7 : 0);

					Log.v(TAG, bufferInfo.size + " bytes available");

					byte[] outData = new byte[outPacketSize];

					// leave room for the ADTS header at the front if needed
					bb.get(outData, (addAdtsHeader ? 7 : 0), bufferInfo.size);
					// Released once copied, so a failing header or listener cannot keep it from the codec.
					codec.releaseOutputBuffer(outputBufferId, false);

					if (addAdtsHeader) {
						writeAdtsHeader(outData);
					}
					
					// The codec configuration buffer holds no audio, so it is not passed on.
					if ( listener != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 ) {
						listener.onAacData(outData);
					}

					// Later polls use a zero timeout, so the loop ends as soon as nothing more is
					// ready. Only the first poll waits up to 1 ms.
					outputBufferId = codec.dequeueOutputBuffer(bufferInfo,
							0);

				}

			} catch (Exception e) {
			}
			return;

		}
		/**
		 * The frame length written here includes the 7 header bytes: 200 bytes of AAC give 207.
		 */
		private void writeAdtsHeader(byte[] packet) throws Exception {

			int packetLen = packet.length;

			Map<Integer, Integer> freqMap = new HashMap<Integer, Integer>();
			freqMap.put(96000, 0);
			freqMap.put(88200, 1);
			freqMap.put(64000, 2);
			freqMap.put(48000, 3);
			freqMap.put(44100, 4);
			freqMap.put(32000, 5);
			freqMap.put(24000, 6);
			freqMap.put(22050, 7);
			freqMap.put(16000, 8);
			freqMap.put(12000, 9);
			freqMap.put(11025, 10);
			freqMap.put(8000, 11);
			freqMap.put(7350, 12);

			Integer freqIndex = freqMap.get(sampleRate);
			if (freqIndex == null) {
				throw new Exception(
						"Output sample rate does not match any allowed values");
			}

			// fill in ADTS data
			packet[0] = (byte) 0xFF;
			// Sync bits, MPEG-2 id, no CRC.
			packet[1] = (byte) 0xF9;
			// Profile LC is stored minus one. At 44100 Hz (index 4) this byte is (1<<6)+(4<<2) =
			// 0x50, with the channel config low bit left 0.
			packet[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (freqIndex << 2) + 0);

			// 0x40 puts 01 in the top bits of channel config, meaning mono. The 13-bit length
			// spans bytes 3 to 5: 207 gives 0x40, 25, 0xFF.
			packet[3] = (byte) ((packetLen >> 11) + 0x40);

			packet[4] = (byte) ((packetLen & 0x7FF) >> 3);

			// The 0x1F here and the top six bits of 0xFC form buffer fullness 0x7FF. 0xFC's low
			// two bits of 0 mean one raw data block.
			packet[5] = (byte) (((packetLen & 0x07) << 5) + 0x1F);
			packet[6] = (byte) 0xFC;

		}
	}	
	
	public void setListener(AacDataListener listener) {
		this.listener = listener;
	}
	
    public void startRecording() {
    	FileLogger.info(TAG, "startRecording()");
    	    	
		// minBufferSize is in bytes. It is halved wherever a count of 16-bit samples is needed.
		minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, PCM_ENCODING);
		
		recorder = new AudioRecord(
				MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, PCM_ENCODING, minBufferSize);
		
		// Converts from the fixed capture rate to sampleRate, which also sets the codec rate and
		// the ADTS frequency index.
		Resample.initialize(SAMPLE_RATE, sampleRate,
				minBufferSize / 2, 1);

		try {
			encoder = new AacEncoder();
			encoder.start();
		} catch (IOException e) {
			e.printStackTrace();
			// Without an encoder nothing can be sent, so nothing is recorded.
			recorder.release();
			recorder = null;
			Resample.close();
			return;
		}
		
		
		recorder.startRecording();
		recording = true;

		recordThread = new Thread(new Runnable() {
			public void run() {

				short sData[] = new short[minBufferSize / 2];
				int samplesRead = 0;

				// Sized for the resample factor plus 0.1 headroom: factor 0.5 with minBufferSize
				// 4096 gives 0.6*4096/2 = 1228 samples.
				int resampleOutputSize = (int) ((Resample.getFactor() + 0.1)
						* minBufferSize / 2);
				short[] resampledBuffer = new short[resampleOutputSize];
				// Kept here, so the loop encodes with the encoder this capture started.
				AacEncoder activeEncoder = encoder;

				while (recording) {
					samplesRead = recorder.read(sData, 0, minBufferSize / 2);
					
					int outputSize = Resample.resample(Resample.getFactor(), sData,
							resampledBuffer, Math.max(samplesRead, 0));
					
					// Only the samples this read returned are encoded; an error code or no samples skips encoding.
					if ( samplesRead > 0 ) {
						activeEncoder.encode(resampledBuffer, outputSize);
					}
				}
			}
		}, "AudioRecorderThread");

		recordThread.start();
    }
    
    /**
     * A second call does nothing, because recorder is already null.
     */
    public void stopRecording() {
    	FileLogger.info(TAG, "stopRecording() - was recording = " + (recorder != null));
    	if ( recorder != null ) {
    		// Cleared first, and the thread waited for, so the loop ends its current read and encode
    		// before the recorder, encoder and resampler are released.
    		recording = false;
    		try {
    			recordThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		recorder.stop();
    		recorder.release();
    		recorder = null;
    		
    		encoder.stop();
    		encoder = null;
    		
    		recordThread = null;
    		Resample.close();
    	}
    }
}
