/*
 * Encodes bytes as pulse-width audio and plays them on a background thread behind the OutputStream
 * interface. write() collects up to 512 bytes; flush() turns them into 8-bit stereo PCM, queues
 * the buffer, interrupts the player and spins until the queue is empty. The player sleeps until
 * interrupted, plays the head of the queue in a static AudioTrack, waits for it to finish and
 * removes it, storing any failure for flush() to rethrow.
 */
package com.mirivo.audioreader;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioOutputStream extends OutputStream {
	public static final String LOG_TAG = "AudioOutputStream";

	public static final boolean D = false;

	private static final int BITS_IN_FRAME = 8;

	private static final int MAX_DATA_SIZE = 512;

	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_8BIT;

	private static final int DEFAULT_SAMPLE_RATE = 44100;

	private int mSampleRate;
	private int mBaudRate;
	private int mMinBufSize;
	private boolean mActive;
	private ByteArrayOutputStream mByteBuffer;
	private List<byte[]> mPlayQueue;
	private AudioPlayerThread mAudioPlayer;
	private IOException mError;

	public AudioOutputStream(int baudRate) {
		this(DEFAULT_SAMPLE_RATE, baudRate);
	}

	public AudioOutputStream(int sampleRate, int baudRate) {
		mSampleRate = sampleRate;
		mBaudRate = baudRate;
		mMinBufSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
		mByteBuffer = new ByteArrayOutputStream(MAX_DATA_SIZE);
		mPlayQueue = Collections.synchronizedList(new LinkedList<byte[]>());
		mError = null;
		mActive = true;
		mAudioPlayer = new AudioPlayerThread();
		mAudioPlayer.start();

		SystemClock.sleep(100);
	}

	@Override
	public synchronized void write(int oneByte) throws IOException {
		// Flushing when full caps each chunk at MAX_DATA_SIZE bytes, and the call blocks until all
		// queued audio has played.
		if (mByteBuffer.size() >= MAX_DATA_SIZE) {
			flush();
		}

		mByteBuffer.write(oneByte);
	}

	@Override
	public synchronized void flush() throws IOException {

		if (mByteBuffer.size() > 0) {
			byte[] data = mByteBuffer.toByteArray();
			mByteBuffer.reset();
			playBuf(data);
		}

		while (mPlayQueue.size() > 0) {
			if (!mActive) {
				throw new IOException("The stream is closed");
			}

			if (mError != null) {
				throw mError;
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		mActive = false;
		mPlayQueue.clear();
		mAudioPlayer.interrupt();
	}

	private synchronized void playBuf(byte[] data) {
		byte[] pcmBuf = encodeAsPCM(data, true, true);
		mPlayQueue.add(pcmBuf);
		mAudioPlayer.interrupt();
	}

	private byte[] encodeAsPCM(byte[] data, boolean channel1, boolean channel2) {
		final int frameSize = mSampleRate / mBaudRate;
		final int halfFrameSize = frameSize / 2;

		boolean[] bits = new boolean[data.length * BITS_IN_FRAME];
		// Each bit takes frameSize samples on two one-byte channels: at 44100 Hz and 1200 baud
		// that is 36, so one data byte becomes 8 * 2 * 36 = 576 PCM bytes.
		byte[] pcmBuf = new byte[2 * frameSize * bits.length];

		int offs = 0;

		// convert byte array to bit array
		for (int i = 0; i < data.length; i++) {
			bits[offs++] = ((data[i] & (1 << 7)) != 0);
			bits[offs++] = ((data[i] & (1 << 6)) != 0);
			bits[offs++] = ((data[i] & (1 << 5)) != 0);
			bits[offs++] = ((data[i] & (1 << 4)) != 0);
			bits[offs++] = ((data[i] & (1 << 3)) != 0);
			bits[offs++] = ((data[i] & (1 << 2)) != 0);
			bits[offs++] = ((data[i] & (1 << 1)) != 0);
			bits[offs++] = ((data[i] & (1 << 0)) != 0);
		}

		// convert bit array to pcm buffer
		offs = 0;
		int level = 0;
		// Level flips between 0x00 and 0xFF at each bit start, and again mid-bit for a 1, so a 1
		// is two half-frame pulses and a 0 one full-frame pulse.
		for (int i = 0; i < bits.length; i++) {
			// Start frame
			level ^= 0xFF;
			for (int j = 0; j < halfFrameSize; j++) {
				int value = level;
				// The first sample, and for a 1 also the last of the first half, is pulled 0x3F
				// toward the middle (0xFF to 0xC0, 0x00 to 0x3F) on channel1 only.
				if (j == 0
						|| bits[i] && (j + 1) == halfFrameSize) {
					if (value == 0xFF)
						value -= 0x3F;
					else
						value += 0x3F;
				}

				if (channel1)
					pcmBuf[offs++] = (byte) value;
				if (channel2)
					pcmBuf[offs++] = (byte) (level);
			}

			// End frame
			if (bits[i]) {
				level ^= 0xFF;
			}

			for (int j = 0; j < halfFrameSize; j++) {
				int value = level;

				// && binds tighter than ||: the first sample for a 1 and the last sample of every
				// bit are softened, on both channels in this half.
				if (bits[i] && j == 0 || (j + 1) == halfFrameSize) {
					if (value == 0xFF)
						value -= 0x3F;
					else
						value += 0x3F;
				}

				if (channel1)
					pcmBuf[offs++] = (byte) value;
				if (channel2)
					pcmBuf[offs++] = (byte) (value);
			}
		}

		return pcmBuf;
	}

	private final class AudioPlayerThread extends Thread {
		@Override
		public void run() {
			while (mActive) {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					// do nothing
				}

				if (!mActive) {
					continue;
				}

				byte[] playerBuf = mPlayQueue.get(0);

				// A static track must hold the whole buffer, so the size grows to fit it and stays
				// at that maximum for later tracks.
				if (mMinBufSize < playerBuf.length) {
					mMinBufSize = playerBuf.length;
				}

				AudioTrack audWriter = new AudioTrack(AudioManager.STREAM_MUSIC,
						mSampleRate, CHANNEL_CONFIG, AUDIO_FORMAT, mMinBufSize,
						AudioTrack.MODE_STATIC);

				float audVolume = AudioTrack.getMaxVolume();
				audWriter.setStereoVolume(audVolume, audVolume);

				try {
					audWriter.write(playerBuf, 0, playerBuf.length);
					audWriter.play();

					// Wait for playing buffer
					while (audWriter.getPlaybackHeadPosition() < playerBuf.length / 2) {
						SystemClock.sleep(5);
					}

					mPlayQueue.remove(0);
				} catch (Exception e) {
					// Only the message is kept; the thread then ends, so later flush() calls fail
					// with this error while anything remains queued.
					mError = new IOException(e.getMessage());
					return;
				} finally {
					audWriter.release();
				}
			}
		}
	}
}
