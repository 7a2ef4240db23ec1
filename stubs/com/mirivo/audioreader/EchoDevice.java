package com.mirivo.audioreader;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.LinkedList;

/**
 * Stand-in for the robot hardware on the audio jack, not the device itself: it hears channel 1 of
 * what an AudioTrack plays and echoes it to the microphone as 16-bit samples, silence when it has
 * nothing. Each played buffer is handed over whole.
 */
public class EchoDevice implements ShadowAudioTrack.OnAudioDataWrittenListener,
		ShadowAudioRecord.AudioRecordSource {
	private final LinkedList<Short> mSamples = new LinkedList<Short>();

	public EchoDevice() {
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSource(this);
	}

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		for (int i = 0; i < data.length; i += format.getChannelCount()) {
			mSamples.add((short) (((data[i] & 0xff) - 128) << 8));
		}
	}

	@Override
	public synchronized int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
		for (int i = 0; i < size; i++) {
			buf[offset + i] = mSamples.isEmpty() ? 0 : mSamples.remove();
		}
		return size;
	}
}
