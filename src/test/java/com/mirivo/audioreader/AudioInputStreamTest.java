/*
 * Robolectric tests that loop bytes through AudioOutputStream, an EchoDevice that turns played
 * buffers into microphone samples, and AudioInputStream, all built with 1200. Some tests put a
 * lambda between track and device that alters the played PCM, to test how a glitch or a silent
 * stretch is decoded. Others replace the recorder source or its native setup so that read must
 * report the failure as an IOException.
 */
package com.mirivo.audioreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioInputStreamTest {
	// 44100 / 1200 = 36 samples a bit, two bytes a sample.
	private static final int BIT = 2 * 36;

	/**
	 * Its constructor registers it as both track listener and recorder source, so each test starts
	 * with a fresh echo path and an empty sample queue.
	 */
	private final EchoDevice mDevice = new EchoDevice();

	/** Plays data through the device, each played buffer first changed by the line; reads one byte. */
	private byte readThrough(ShadowAudioTrack.OnAudioDataWrittenListener line, byte... data)
			throws IOException {
		// With the device removed, each played buffer reaches it only once, through the line,
		// after being altered.
		ShadowAudioTrack.removeAudioDataListener(mDevice);
		ShadowAudioTrack.addAudioDataListener(line);
		return loop(data, 1)[0];
	}

	private byte[] loop(byte[] data, int count) throws IOException {
		AudioInputStream in = new AudioInputStream(1200);
		AudioOutputStream out = new AudioOutputStream(1200);
		try {
			out.write(data);
			out.flush();
			byte[] read = new byte[count];
			for (int i = 0; i < count; i++) {
				// The cast keeps the low eight bits of the int from read, so 0xFF and 0x80 match
				// the byte array.
				read[i] = (byte) in.read();
			}
			return read;
		} finally {
			out.close();
			in.close();
		}
	}

	@Test
	public void readsBackWhatIsPlayed() throws IOException {
		byte[] data = {0x00, (byte) 0xFF, 'R', 'o', 'b', 'o', 't', 0x01, (byte) 0x80};
		assertArrayEquals(data, loop(data, data.length));
	}

	@Test
	public void aOneSampleGlitchIsSmoothed() throws IOException {
		assertEquals(0x00, readThrough((track, pcm, format) -> {
			// Channel 1, sample 9 of the first bit: the other sign for one sample.
			pcm[BIT / 4] = (byte) ~pcm[BIT / 4];
			mDevice.onAudioDataWritten(track, pcm, format);
		}, (byte) 0x00));
	}

	@Test
	public void silenceInsideAByteDropsItAndTheNextStillDecodes() throws IOException {
		assertEquals(0x3C, readThrough((track, pcm, format) -> {
			// The last four bits of the first byte go silent.
			Arrays.fill(pcm, 4 * BIT, 8 * BIT, (byte) 0x80);
			mDevice.onAudioDataWritten(track, pcm, format);
		}, (byte) 0x5A, (byte) 0x3C));
	}

	@Test
	public void readOnAClosedStreamThrows() throws IOException {
		AudioInputStream in = new AudioInputStream(1200);
		in.close();
		IOException e = assertThrows(IOException.class, in::read);
		assertEquals("The stream is closed", e.getMessage());
	}

	@Test
	public void aRecorderErrorComesOutOfRead() throws IOException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		AudioInputStream in = new AudioInputStream(1200);
		IOException e = assertThrows(IOException.class, in::read);
		// ERROR_INVALID_OPERATION is -3, so the message carries the code the source returned.
		assertEquals("Read error -3", e.getMessage());
		in.close();
	}

	/** A microphone that can't be opened, as when the permission is denied or the device is busy. */
	@Implements(AudioRecord.class)
	public static class ShadowUnavailableMicrophone {
		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel source,
				long nativeRecord, int maxSharedAudioHistory, int halInputFlags) {
			// The recorder stays uninitialized when its native setup returns ERROR; the shadow
			// applies only to the test naming it in @Config.
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowUnavailableMicrophone.class)
	public void aRecorderThatFailsToInitializeComesOutOfRead() throws IOException {
		AudioInputStream in = new AudioInputStream(1200);
		// On another thread with a 10 second bound, a read that blocks instead of failing ends in
		// a TimeoutException and fails assertThrows rather than hanging; the IOException arrives
		// as the ExecutionException cause.
		FutureTask<Integer> read = new FutureTask<Integer>(in::read);
		new Thread(read).start();
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> read.get(10, TimeUnit.SECONDS));
		assertEquals("The recorder failed to initialize", e.getCause().getMessage());
		in.close();
	}
}
