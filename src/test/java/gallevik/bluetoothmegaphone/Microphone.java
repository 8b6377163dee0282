package gallevik.bluetoothmegaphone;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

/*
 * Stands in for the microphone: gives the bytes of a sound, then silence, in real time (16-bit
 * mono at 11025 Hz).
 */
class Microphone implements AudioRecordSource {
	final byte[] sound;
	volatile int position;
	volatile Thread reader;

	Microphone(byte[] sound) {
		this.sound = sound;
	}

	@Override
	public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
		reader = Thread.currentThread();
		try {
			Thread.sleep(size * 1000L / 22050);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int n = Math.max(0, Math.min(size, sound.length - position));
		System.arraycopy(sound, position, data, offset, n);
		Arrays.fill(data, offset + n, offset + size, (byte) 0);
		position += n;
		return size;
	}
}
