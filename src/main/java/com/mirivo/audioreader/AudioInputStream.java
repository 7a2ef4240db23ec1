/*
 * Records mono 16-bit PCM from the microphone on a background thread, decodes bits from the widths
 * of pulses between zero crossings, and serves the resulting bytes through InputStream. The thread
 * appends each byte to a synchronized list that read() polls and consumes from the front. Recorder
 * errors go into a shared field that read() rethrows once the queue is empty. close() only clears
 * the active flag, which ends the thread's loop and releases the recorder.
 */
package com.mirivo.audioreader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioInputStream extends InputStream {
	public static final String LOG_TAG = "AudioInputStream";

	public static final boolean D = false;

	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	private static final int DEFAULT_SAMPLE_RATE = 44100;

	private int mSampleRate;
	private int mBaudRate;
	private int mMinBufSize;
	private boolean mActive;
	private List<Byte> mRecorderQueue;
	private AudioRecorderThread mAudioRecorder;
	private IOException mError;

	public AudioInputStream(int baudRate) {
		this(DEFAULT_SAMPLE_RATE, baudRate);
	}

	public AudioInputStream(int sampleRate, int baudRate) {
		logD("Create audio input stream");
		mSampleRate = sampleRate;
		mBaudRate = baudRate;
		// Three times the minimum playback buffer size; used both as the recorder's buffer size
		// and as the length of the sample array filled on each pass.
		mMinBufSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT) * 3;
		mError = null;
		mActive = true;
		mRecorderQueue = Collections.synchronizedList(new LinkedList<Byte>());
		mAudioRecorder = new AudioRecorderThread();
		mAudioRecorder.setPriority(Thread.MAX_PRIORITY);
		mAudioRecorder.start();
	}

	@Override
	public int read() throws IOException {
		// Polls every 5 ms; bytes already queued are still returned after close or an error, which
		// only surface once the queue is empty.
		while (mRecorderQueue.isEmpty()) {
			if (mError != null) {
				throw mError;
			}

			if (!mActive) {
				throw new IOException("The stream is closed");
			}

			SystemClock.sleep(5);
		}

		// Masking maps the signed stored byte to 0..255, so 0xFF returns 255 rather than -1, which
		// callers would read as end of stream.
		return mRecorderQueue.remove(0) & 0xff;
	}

	@Override
	public void close() throws IOException {
		logD("Close the stream");
		mActive = false;
	}

	private final class AudioRecorderThread extends Thread {

		private int mByteValue = 0;
		private int mBitsCount = 0;

		private void clearBits() {
			mByteValue = 0;
			mBitsCount = 0;
		}

		private void appendBit(boolean bit) {
			// Bits arrive most significant first: 1,0,1,0,0,0,0,1 builds 0xA1, which is then
			// queued.
			mByteValue = (mByteValue << 1) + (bit ? 1 : 0);
			mBitsCount++;

			if (mBitsCount == 8) {
				logD(String.format("%02X", mByteValue));
				putByte(mByteValue);
				clearBits();
			}
		}

		private void putByte(int value) {
			mRecorderQueue.add((byte) value);
		}

		@Override
		public void run() {

			final int THRESHOLD = 3000;
			final int SHIFT = 4;

			// Samples per bit: at 44100 Hz and 1200 baud this is 36, so pulses under 32 samples
			// count as short and those of 32 or more as long.
			int frameSize = mSampleRate / mBaudRate;

			short[] buf = new short[mMinBufSize];
			short[] smp = new short[3];
			int prevPulses = 0;
			int pulsesCount = 0;
			// Set once a sample louder than THRESHOLD appears, so only pulses carrying real signal
			// are measured.
			boolean separator = false;
			// set after a short pulse, so that its paired short pulse is skipped
			boolean level = false;

			AudioRecord audRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					mSampleRate, CHANNEL_CONFIG, AUDIO_FORMAT, mMinBufSize);

			logD("Start recorder thread");
			// read from audio recorder
			while (mActive) {
				if (audRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
					mError = new IOException("The recorder failed to initialize");
					break;
				}

				if (audRecorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
					audRecorder.startRecording();
					continue;
				}

				// read recorded bytes into buffer
				int readSamples = audRecorder.read(buf, 0, buf.length);
				if (readSamples < 0) {
					mError = new IOException("Read error " + readSamples);
					break;
				}

				// process audio bytes
				logD("*** " + readSamples + " bytes ***");
				for (int i = 0; i < readSamples; i++) {
					smp[0] = smp[1];
					smp[1] = smp[2];
					smp[2] = buf[i];
					// A lone sample whose sign differs from both neighbours is replaced by their
					// mean, so it cannot fake two zero crossings.
					if (smp[0] * smp[2] >= 0 && smp[0] * smp[1] < 0) {
						short x = (short) ((smp[0] + smp[2]) / 2);
						if (Math.abs(x) > THRESHOLD) {
							logD("Correction " + smp[0] + ", " + smp[1] + ", "
									+ smp[2] + ", " + x);
						}
						smp[1] = x;
					}

					if (smp[0] * smp[1] < 0) {
						if (separator) {
							logD("-------- pulses: " + prevPulses);

							// Pulses of SHIFT samples or fewer are skipped as noise; the first
							// short pulse of a pair yields a 1, the second only resets level, and
							// a long pulse yields a 0.
							if (prevPulses > SHIFT) {
								if (prevPulses < frameSize - SHIFT) {
									if (!level) {
										appendBit(true);
										level = true;
									} else {
										level = false;
									}
								} else {
									if (level) {
										logD("FRAME ERROR (detected long instead short pulse): " + prevPulses);
									}

									appendBit(false);
									level = false;
								}
							} else {
								logD("skip pulse: " + prevPulses);
							}
						}

						prevPulses = 0;
						separator = false;
					} else {
						if (Math.abs(smp[1]) > THRESHOLD) {
							pulsesCount = 0;
							separator = true;
						} else {
							pulsesCount++;
						}

						if (separator) {
							prevPulses++;
						}

						// More than a frame of quiet ends the signal: a pending pulse is decoded,
						// then all state and the partial byte are dropped so the next burst starts
						// on a byte boundary.
						if (pulsesCount > frameSize) {
							if (separator) {
								logD("-------- pulses: " + prevPulses);

								if (prevPulses < frameSize - SHIFT) {
									if (!level) {
										appendBit(true);
										level = true;
									} else {
										level = false;
									}
								} else {
									if (level) {
										logD("FRAME ERROR (detected long instead short pulse): " + prevPulses);
									}

									appendBit(false);
									level = false;
								}

								logD("FRAME ERROR (too much errors)");
							}

							prevPulses = 0;
							pulsesCount = 0;
							separator = false;
							level = false;
							clearBits();
						}
					}
				}
			}

			if (audRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
				audRecorder.stop();
			}

			audRecorder.release();

			audRecorder = null;

			logD("Leave recorder thread");
		}
	}

	public void logD(String s) {
		if (D) {
			Log.d(LOG_TAG, s);
		}
	}
}
