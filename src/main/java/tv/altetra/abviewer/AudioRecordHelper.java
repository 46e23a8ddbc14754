package tv.altetra.abviewer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import tv.altetra.utils.Log;

/**
 * Talk-back uplink of the live view: the microphone is read as 8 kHz mono 16-bit PCM, each
 * frame is G.726-encoded and handed to the JSRS sender daemon, which LiveVideoFragment starts
 * (JsrsSenderStartMessage) before recording and stops (NativeStopJSRSSenderdaemon) after it.
 */
public class AudioRecordHelper {
	private static final Log LOG = Log.getLog();

	/**
	 * With 320 samples at 8000 Hz a frame is 40 ms of audio, and it encodes to 160 bytes.
	 */
	private static final int SAMPLE_RATE = 8000;
	/** 40 ms of audio per frame. */
	private static final int FRAME_SAMPLES = 320;
	/** G.726 at 32 kbit/s: 4 bits per sample. */
	private static final int FRAME_G726_BYTES = FRAME_SAMPLES / 2;

	/**
	 * volatile: stopRecording sets it on the caller's thread, and the recording thread reads it.
	 */
	private volatile boolean isRecording = false;

	public void startRecording() {
		int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer holds at least one whole frame, 320 samples x 2 bytes = 640 bytes, even when
		// the device minimum is smaller.
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minBufferSize, FRAME_SAMPLES * 2));
		record.startRecording();
		isRecording = true;
		LOG.v("Start recording");

		new Thread(new Runnable() {
			@Override
			public void run() {
				short[] pcm = new short[FRAME_SAMPLES];
				byte[] g726 = new byte[FRAME_G726_BYTES];
				while (isRecording) {
					int read = record.read(pcm, 0, pcm.length);
					// A negative count is an AudioRecord error code. The loop ends, but the
					// recorder is still stopped and released below.
					if (read < 0) {
						LOG.e("AudioRecord read error " + read);
						break;
					}
					// Only whole frames are sent; a short read happens when recording stops.
					if (read == pcm.length) {
						int len = NativeAgent.NativeG726Encode(g726, pcm);
						if (len > 0) {
							NativeAgent.NativeSendJSRSData(g726, len);
						}
					}
				}
				// The recorder is stopped and released by this thread, so a read in progress
				// never meets a released recorder.
				record.stop();
				record.release();
				LOG.v("Stop recording");
			}
		}).start();
	}

	public void stopRecording() {
		// Returns at once. The recording thread ends after its current read.
		isRecording = false;
	}
}
