package gallevik.bluetoothmegaphone;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

/* Stands in for the microphone: gives the bytes of a sound, then silence. */
class Microphone implements AudioRecordSource {
	final byte[] sound;
	volatile int position;

	Microphone(byte[] sound) {
		this.sound = sound;
	}

	@Override
	public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
		int n = Math.max(0, Math.min(size, sound.length - position));
		System.arraycopy(sound, position, data, offset, n);
		Arrays.fill(data, offset + n, offset + size, (byte) 0);
		position += n;
		return size;
	}
}
