/*
 * Drives MainActivity under Robolectric, whose shadows supply Bluetooth, audio and permissions,
 * and checks what the activity shows and does as the adapter, the A2DP link and the playing state
 * change. Each test builds the activity, either through open or directly, then injects broadcasts
 * through send and reads the activity's fields img, text, current, track, mA2dpService and
 * mIsA2dpReady. setUp grants permissions and pauses the choreographer before any activity is
 * built. The audio tests feed a Microphone through ShadowAudioRecord and collect what reaches
 * ShadowAudioTrack, so they wait in real time rather than on the looper.
 */
package gallevik.bluetoothmegaphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast carries this device, so the activity's device line reads "Speaker", a
	 * newline, then this address.
	 */
	BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO);
		shadowOf(speaker).setName("Speaker");
		// A paused choreographer runs no frame callbacks, so an animation started on img does not
		// advance while the tests read it.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Bluetooth must be enabled before setup, or the activity asks to enable it instead, as
	 * asksToEnableBluetooth shows; with a2dpOn true the tests expect a track and playback from the
	 * start.
	 */
	ActivityController<MainActivity> open(boolean a2dpOn) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.getSystemService(AudioManager.class).setBluetoothA2dpOn(a2dpOn);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * A null state leaves EXTRA_STATE out, which lets a test check the broadcast without it.
	 */
	void send(String action, Integer state) {
		Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker);
		if (state != null) intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
		app.sendBroadcast(intent);
		// Idling the main looper for 100 ms delivers the broadcast to the activity's receiver
		// before the caller asserts.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/**
	 * The stopped state means no animation on img, no AudioTrack and the connect prompt in text.
	 */
	void assertStopped(MainActivity activity) {
		assertNull(activity.img.getAnimation());
		assertNull(activity.track);
		assertEquals(app.getString(R.string.please_connect_bluetooth_sp), activity.text.getText().toString());
	}

	@Test
	public void opensWithPrompt() {
		MainActivity activity = open(false).get();

		assertTrue(activity.img.isShown() && activity.text.isShown() && activity.current.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.please_connect_bluetooth_sp), activity.text.getText().toString());
		// current stays empty until a device is reported.
		assertEquals("", activity.current.getText().toString());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)));
		assertNotNull(activity.mA2dpService);
	}

	@Test
	public void finishesWithoutBluetooth() {
		// With no adapter support, the activity shows a toast and finishes during setup.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(app.getString(R.string.not_support_bt), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void asksToEnableBluetooth() {
		// open is not used, so the adapter stays disabled and the activity starts an
		// ACTION_REQUEST_ENABLE request.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

		// RESULT_OK keeps the activity running; only RESULT_CANCELED brings the toast and the
		// finish.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertFalse(activity.isFinishing());

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.bluetooth_innevitable), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void copiesMicrophoneToSpeaker() throws Exception {
		byte[] voice = new byte[20000];
		// Adding i/256 keeps the pattern from repeating every 256 bytes, so a shifted chunk
		// changes the comparison: i=1 gives 7, and i=257 gives 1799+1=1800, which is 8 as a byte
		// rather than 7.
		for (int i = 0; i < voice.length; i++) voice[i] = (byte) (i * 7 + i / 256);
		ShadowAudioRecord.setSource(new Microphone(voice));
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The microphone keeps giving silence after the voice, so collecting stops once
		// voice.length bytes are in.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (played.size() < voice.length) played.write(data, 0, data.length);
		});

		ActivityController<MainActivity> controller = open(true);
		// Copying runs on its own thread at real-time rate: 20000 bytes at 22050 bytes per second
		// take about 0.9 s, and the loop allows up to 250 × 20 ms = 5 s.
		for (int i = 0; i < 250 && played.size() < voice.length; i++) Thread.sleep(20);

		// copyOf drops any bytes past voice.length that the last write added.
		assertArrayEquals(voice, Arrays.copyOf(played.toByteArray(), voice.length));
		assertEquals(11025, controller.get().track.getSampleRate());
		assertTrue(controller.get().mIsA2dpReady);
		assertEquals(1000, controller.get().img.getAnimation().getDuration());
		// Pausing and stopping ends the copying thread, as releasesEverythingOnLeaving checks.
		controller.pause().stop();
	}

	@Test
	public void followsSpeakerConnection() {
		MainActivity activity = open(true).get();
		AudioTrack track = activity.track;

		// A2DP is already on, so a track exists from the start, and a CONNECTED broadcast must
		// keep that same track.
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
		assertEquals("Speaker\n00:11:22:33:44:55", activity.current.getText().toString());
		assertTrue(activity.mIsA2dpReady);
		assertNotNull(activity.img.getAnimation());
		assertSame(track, activity.track);

		// DISCONNECTED clears readiness and returns the activity to the stopped state.
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
		assertFalse(activity.mIsA2dpReady);
		assertStopped(activity);

		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
		assertNotNull(activity.track);
		// A broadcast without EXTRA_STATE is handled like a disconnect.
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, null);
		assertFalse(activity.mIsA2dpReady);
		assertStopped(activity);
	}

	@Test
	public void followsSpeakerPlaying() {
		// With A2DP off, the playing-state broadcast alone switches the text and the device line,
		// and each change shows a toast.
		MainActivity activity = open(false).get();

		send(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, BluetoothA2dp.STATE_PLAYING);
		assertEquals("Recording", ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.megaphone_work), activity.text.getText().toString());
		assertEquals("Speaker\n00:11:22:33:44:55", activity.current.getText().toString());

		send(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, BluetoothA2dp.STATE_NOT_PLAYING);
		assertEquals("Stopped", ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.please_connect_bluetooth_sp), activity.text.getText().toString());
		assertEquals("", activity.current.getText().toString());
	}

	@Test
	public void releasesEverythingOnLeaving() throws Exception {
		// An empty sound makes the microphone give only silence; reader is set on the first read,
		// so the wait that follows ends once the recording thread has started.
		Microphone microphone = new Microphone(new byte[0]);
		ShadowAudioRecord.setSource(microphone);
		ActivityController<MainActivity> controller = open(true);
		MainActivity activity = controller.get();
		while (microphone.reader == null) Thread.sleep(10);

		controller.pause().stop();
		// Leaving must end the reading thread, reset the screen and unregister the receiver.
		assertFalse(microphone.reader.isAlive());
		assertStopped(activity);
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)));

		// Starting again builds a new track; destroying afterwards clears readiness.
		controller.start();
		assertNotNull(activity.track);
		controller.stop().destroy();
		assertFalse(activity.mIsA2dpReady);
	}
}
