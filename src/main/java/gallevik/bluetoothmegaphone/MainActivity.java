/*
 * Turns the phone into a live megaphone: once an A2DP Bluetooth sink is connected, microphone
 * audio is copied on a background thread straight into an AudioTrack while an image pulses.
 * Readiness reaches the activity by two paths, the A2DP proxy listener and the connection-state
 * broadcast, and both set mIsA2dpReady and call startRecording. The receiver is registered only
 * between onStart and onStop. onStart resumes the copy loop if the speaker is still routed, and
 * onStop ends it. stopRecording waits for the copy thread before it releases the recorder and
 * track.
 */
package gallevik.bluetoothmegaphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("ShowToast")
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
	/**
	 * Matched in onActivityResult to recognise the result of the enable-Bluetooth prompt.
	 */
	private final static int REQUEST_CODE_ENABLE_BT = 1230;
	ImageView img;
	TextView text, current;
	/**
	 * Null on a device without Bluetooth, in which case onStart shows a toast and finishes.
	 */
	BluetoothAdapter mAdapter;
	/**
	 * Set in onServiceConnected and handed back to closeProfileProxy in onDestroy.
	 */
	BluetoothA2dp mA2dpService;

	AudioManager mAudioManager;
	MediaPlayer mMediaPlayer;
	AudioRecord mAudioRecorder;
	/**
	 * Created by startRecording, used by the copy thread, and released and nulled by stopRecording
	 * only after that thread has ended.
	 */
	AudioTrack track;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Media playing initialize
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Initialize the Bluetooth adapter.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Get a2dp service
		if (mAdapter != null) {
			mAdapter.getProfileProxy(this, mA2dpListener, BluetoothProfile.A2DP);
		}

		// UI initialize
		img = findViewById(R.id.img);
		text = findViewById(R.id.text);
		text.setText(R.string.please_connect_bluetooth_sp);
		current = findViewById(R.id.current);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_CODE_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			// Refusing Bluetooth ends the activity, since nothing can be played without a speaker.
			Toast.makeText(this, R.string.bluetooth_innevitable, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Only the two A2DP actions are acted on by the receiver; the other actions reach onReceive
	 * and are only logged.
	 */
	private IntentFilter getBroadcastFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		filter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

		return filter;
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(receiver, getBroadcastFilter());

		if (mAdapter != null) {
			// enable bluetooth
			if (!mAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
			}
			// Starts again what onStop stopped, when the speaker is still there.
			if (mIsA2dpReady && mAudioManager.isBluetoothA2dpOn()) {
				startRecording();
			}
		} else {
			Toast.makeText(this, R.string.not_support_bt, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopRecording();

		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			// Returns the A2DP proxy that was requested in onCreate.
			mAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("MainActivity", "action:" + action);

			if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				// A missing state is handled as a disconnect.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
				Log.d("MainActivity", "state:" + state);

				BluetoothDevice de = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				current.setText(de.getName() + "\n" + de.getAddress());
				// Intermediate states such as connecting only update the device label; recording
				// changes only on fully connected or disconnected.
				if(state == BluetoothA2dp.STATE_CONNECTED) {
					setIsA2dpReady(true);
					startRecording();

				} else if(state == BluetoothA2dp.STATE_DISCONNECTED) {
					setIsA2dpReady(false);
					stopRecording();
				}

			} else if(action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
				int playState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);

				BluetoothDevice de = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				current.setText(de.getName() + "\n" + de.getAddress());

				if(playState == BluetoothA2dp.STATE_PLAYING) {
					Toast.makeText(MainActivity.this, "Recording", Toast.LENGTH_SHORT).show();
					text.setText(R.string.megaphone_work);

				} else {
					Toast.makeText(MainActivity.this, "Stopped", Toast.LENGTH_SHORT).show();
					text.setText(R.string.please_connect_bluetooth_sp);
					current.setText(null);
				}
			}
		}
	};

	/**
	 * Read by onStart to decide whether to resume audio after the activity was stopped.
	 */
	boolean mIsA2dpReady = false;
	void setIsA2dpReady(boolean isReady) { mIsA2dpReady = isReady; }

	private BluetoothProfile.ServiceListener mA2dpListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceDisconnected(int profile) {
			setIsA2dpReady(false);
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			Log.d("MainActivity", "a2dp service connected. profile = " + profile);

			// Readiness below is judged by AudioManager's Bluetooth routing, not by the proxy.
			if(profile == BluetoothProfile.A2DP) mA2dpService = (BluetoothA2dp) proxy;

			// BT Ready
			if(mAudioManager.isBluetoothA2dpOn()) {
				setIsA2dpReady(true);
				startRecording();
			}
		}
	};

	private AudioRecord recorder = null;
	private Thread recordingThread = null;
	/**
	 * Volatile because it is set on the UI thread and polled by the copy thread, which must see
	 * false to leave its loop.
	 */
	private volatile boolean isRecording = false;

	/**
	 * The recorder and the track share the same rate, mono layout and 16-bit PCM encoding, so
	 * bytes can be copied without conversion.
	 */
	private static final int RECORDER_SAMPLERATE = 11025;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;


	/**
	 * Gives the recorder an internal buffer of 1024 × 2 = 2048 bytes.
	 */
	int BufferElements2Rec = 1024; // want to play 2048 (2K) since 2 bytes we use only 1024
    int BytesPerElement = 2; // 2 bytes in 16bit format
	private void startRecording() {
		// Both the proxy listener and the connection broadcast may call this, and the guard keeps
		// a second recorder and thread from starting.
		if (isRecording) {
			return;
		}

		recorder = new AudioRecord(
				AudioSource.MIC,
				RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, 
				RECORDER_AUDIO_ENCODING, 
				BufferElements2Rec * BytesPerElement);
		
		// This minimum size is used both for the track's buffer and as the chunk size of each read
		// and write in the loop.
		int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, RECORDER_AUDIO_ENCODING, bufferSize, AudioTrack.MODE_STREAM);
        track.setPlaybackRate(RECORDER_SAMPLERATE);

		recorder.startRecording();
		track.play();

		isRecording = true;

		final byte[] buffer = new byte[bufferSize];
		// Copy microphone input straight to the output track until stopped
		recordingThread = new Thread(new Runnable() {
			@SuppressLint("ShowToast")
			public void run() {
				// Urgent audio priority keeps the copy loop from being starved, which would make
				// the output stutter.
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				while (isRecording) {
					if(recorder == null || track == null) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(MainActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
						break;
					}
					// Each pass moves up to bufferSize bytes, so the delay from microphone to
					// speaker grows with that size.
					recorder.read(buffer, 0, bufferSize);
					track.write(buffer, 0, bufferSize);
				}
			}
		}, "AudioRecorder Thread");

		recordingThread.start();

		AlphaAnimation anim2 = new AlphaAnimation(0.3f, 1.0f);
		anim2.setRepeatCount(Animation.INFINITE);
		anim2.setRepeatMode(Animation.REVERSE);

		// Scales the image from 1× to 3× around its centre while alpha rises from 0.3 to 1. The
		// set shares one second and one interpolator, and reversing repeats make it pulse back and
		// forth.
		ScaleAnimation anim = new ScaleAnimation(1, 3, 1, 3, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(anim);
		set.addAnimation(anim2);
		set.setDuration(1000);
		set.setInterpolator(this, android.R.interpolator.accelerate_cubic);

		img.startAnimation(set);
	}
	
	private void stopRecording() {
		img.clearAnimation();
		text.setText(R.string.please_connect_bluetooth_sp);
		
		// Cleared, and the copy loop waited for, before the recorder and track are released.
		isRecording = false;
		if (recordingThread != null) {
			try {
				// Blocks the calling UI thread until the loop notices the flag, which can take up
				// to one pending read and write.
				recordingThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the caught exception cleared.
				Thread.currentThread().interrupt();
			}
		}
		if (null != recorder) {
			recorder.stop();
			recorder.release();
			recorder = null;
			// Cleared with the recorder so that a later stop does not join a finished thread.
			recordingThread = null;
		}

		if(track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}
}
