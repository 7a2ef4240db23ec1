/*
 * Robolectric tests that capture each buffer an AudioOutputStream plays, check its length, decode
 * its bits by sampling levels inside each bit, and check when buffered bytes play and what a
 * closed stream does.
 */
package com.mirivo.audioreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputStreamTest {
	// 44100 / 1200 = 36 samples a bit, two bytes a sample.
	private static final int BIT = 2 * 36;

	private final List<byte[]> mPlayed = Collections.synchronizedList(new LinkedList<byte[]>());

	private AudioOutputStream open() {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> mPlayed.add(data));
		return new AudioOutputStream(1200);
	}

	private static boolean high(byte[] pcm, int offset) {
		// Masking reads the byte as unsigned 8-bit PCM, so 0x80 and up is the upper half.
		return (pcm[offset] & 0xff) >= 0x80;
	}

	@Test
	public void flushPlaysEachBitAsOneLevelForZeroAndAFlipForOne() throws IOException {
		AudioOutputStream out = open();
		out.write(new byte[] {(byte) 0xA5, 0x3C});
		out.flush();
		out.close();

		assertEquals(1, mPlayed.size());
		byte[] pcm = mPlayed.get(0);
		assertEquals(2 * 8 * BIT, pcm.length);
		int bits = 0;
		for (int i = 0; i < 16; i++) {
			int start = i * BIT;
			// Compares levels a quarter and three quarters into each 72-byte bit: a change gives
			// 1, none gives 0, shifted in high bit first.
			bits = (bits << 1) | (high(pcm, start + BIT / 4) != high(pcm, start + 3 * BIT / 4) ? 1 : 0);
		}
		assertEquals(0xA53C, bits);
	}

	@Test
	public void the513thByteFlushesTheFirst512() throws IOException {
		AudioOutputStream out = open();
		for (int i = 0; i < 513; i++) {
			out.write(i);
		}
		out.close();

		assertEquals(1, mPlayed.size());
		// 512 bytes × 8 bits × 72 bytes is 294912; close plays nothing more, so the 513th byte
		// never appears.
		assertEquals(512 * 8 * BIT, mPlayed.get(0).length);
	}

	@Test
	public void flushOnAClosedStreamThrows() throws IOException {
		AudioOutputStream out = open();
		out.close();
		// The write after close doesn't throw; only flush does, and nothing is played.
		out.write(1);
		IOException e = assertThrows(IOException.class, out::flush);
		assertEquals("The stream is closed", e.getMessage());
		assertEquals(0, mPlayed.size());
	}
}
