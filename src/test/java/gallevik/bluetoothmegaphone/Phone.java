/*
 * Runs MainActivity once as a command-line program: main passes the input and output paths through
 * system properties, runs the single test method through JUnitCore and exits with 0 or 1. The test
 * feeds the input file to a Microphone, appends every buffer that reaches the shadow AudioTrack to
 * the output file, and counts the bytes in output. It opens the activity with Bluetooth and A2DP
 * on, waits for the first audio, reports a speaker as playing, waits until the microphone has
 * given all of the input, then pauses, stops and destroys the activity. After each step, show
 * prints the screen text and any new toast.
 */
package gallevik.bluetoothmegaphone;

/*
 * Stands in for the phone: runs MainActivity under Robolectric, whose shadows stand in for the
 * Bluetooth stack, the microphone (it plays a file in real time: 16-bit mono PCM at 11025 Hz, then
 * silence) and the speaker (it writes what it is given to a second file).
 * mvn -q test-compile exec:java -Dexec.args="input.raw output.raw"
 */

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	/**
	 * args needs two entries, or main throws before any test runs; the paths go through system
	 * properties because JUnitCore creates the test instance and passes it no arguments.
	 */
	public static void main(String[] args) {
		System.setProperty("phone.input", args[0]);
		System.setProperty("phone.output", args[1]);
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The audio thread writes output while the test thread polls it, hence volatile.
	 */
	volatile long output;
	/**
	 * Toast count already printed, so show reports a toast only when a new one appears.
	 */
	int toasts;

	@Test
	public void run() throws Exception {
		byte[] sound = Files.readAllBytes(Paths.get(System.getProperty("phone.input")));
		// Writing an empty array creates or truncates the output file, so each run starts empty.
		Path speakerFile = Files.write(Paths.get(System.getProperty("phone.output")), new byte[0]);
		Microphone microphone = new Microphone(sound);
		ShadowAudioRecord.setSource(microphone);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			try {
				Files.write(speakerFile, data, StandardOpenOption.APPEND);
				output += data.length;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});

		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		app.getSystemService(AudioManager.class).setBluetoothA2dpOn(true);
		ShadowChoreographer.setPaused(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		show("opened", controller.get());

		while (output == 0) Thread.sleep(10);
		// The wait just above ends at the first bytes at the speaker, so the playing broadcast
		// arrives while audio is already flowing.
		BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(speaker).setName("Stand-in speaker");
		app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
		show("speaker playing", controller.get());

		while (microphone.position < sound.length) Thread.sleep(10);
		// Once position reaches sound.length the microphone gives only silence, so the activity is
		// paused and stopped then.
		show("input used up, leaving", controller.pause().stop().get());
		show("destroyed", controller.destroy().get());
		// output counts silence as well, so it can exceed the input length.
		System.out.println(output + " bytes reached the speaker, in " + speakerFile);
	}

	void show(String step, MainActivity activity) {
		// Idling the main looper lets pending broadcasts and screen updates run before the fields
		// are read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		System.out.println("== " + step);
		System.out.println("text: " + activity.text.getText());
		System.out.println("current: " + activity.current.getText());
		if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}
}
