package com.dorbenor.player;

import android.bluetooth.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.dorbenor.player.activity.*;
import com.dorbenor.player.receiver.VolumeBroadcast;
import com.dorbenor.player.testing.Host;
import com.dorbenor.player.testing.MediaFiles;
import com.dorbenor.player.util.PlayerSettings;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MediaFiles.mp3(temp.getRoot(), "a.mp3", "Alpha", "Bob", "Second", null, 65, 1_600_100_000L, null);
        host = new Host(temp.getRoot());
        main = host.startApp();
        // As in AutoModeTest: frames follow the clock.
        ShadowChoreographer.setPaused(true);
    }

    private void playPause() {
        main.findViewById(R.id.playButton).performClick();
        host.settle();
    }

    private void send(Intent intent) {
        host.app.sendBroadcast(intent);
        host.settle();
    }

    private static Intent plug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    private boolean playing() {
        return host.service.isPlaying();
    }

    private void focus(int change) {
        shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(change);
    }

    private void call(int state) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private float volume() throws Exception {
        return host.player().getVolume();
    }

    @Test
    public void headsetAndBluetoothStartPlaybackAfterTheirDelaysAndUnpluggingPauses() throws Exception {
        playPause();
        host.advance(2000);
        playPause();
        host.advance(300);
        assertFalse(playing());
        Object receiver = host.serviceField("mediaButtonReceiver");

        // Plugged in: playback comes in over the "handset plug" time (5 s) and plays fully after it.
        send(plug(1));
        host.advance(2500);
        assertTrue(playing());
        assertTrue(volume() < 0.9f);
        host.advance(2800);
        assertEquals(1f, volume(), 0.001f);
        assertEquals(new ComponentName(host.app, VolumeBroadcast.class), host.serviceField("mediaButtonReceiver"));
        assertNotSame("claimed again", receiver, host.serviceField("mediaButtonReceiver"));

        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        send(plug(0));
        host.advance(200);
        assertFalse(playing());
        host.advance(1500);
        assertFalse(playing());

        // With Bluetooth audio still connected, unplugging switches over after a second.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        send(plug(1));
        host.advance(5300);
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        send(plug(0));
        host.advance(200);
        assertFalse(playing());
        host.advance(900);
        assertTrue(playing());

        // A Bluetooth connection starts playback after the Bluetooth delay (7 s).
        playPause();
        host.advance(300);
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        host.advance(6800);
        assertFalse(playing());
        host.advance(300);
        assertTrue(playing());
    }

    @Test
    public void focusLossDucksOrPausesAndTheGainRestoresOnlyWhatTheLossChanged() throws Exception {
        PlayerSettings.setMusicDuckVolumePercentage(0.5f);
        playPause();
        host.advance(2000);

        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.advance(800);
        assertEquals(0.5f, volume(), 0.01f);
        assertTrue(playing());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        host.advance(3100);
        assertEquals(1f, volume(), 0.01f);
        assertTrue(playing());

        for (int loss : new int[]{AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS}) {
            focus(loss);
            host.advance(200);
            assertFalse(playing());
            focus(AudioManager.AUDIOFOCUS_GAIN);
            host.advance(1800);
            assertFalse(playing());
            host.advance(300);
            assertTrue(playing());
            host.advance(3000);
        }

        // Paused by the user: a loss and a gain leave it paused.
        playPause();
        host.advance(300);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        host.advance(2500);
        assertFalse(playing());
    }

    @Test
    public void duringACallNothingStartsAndARunningFadeEndsStopped() throws Exception {
        call(TelephonyManager.CALL_STATE_RINGING);
        playPause();
        send(plug(1));
        host.advance(1000);
        assertFalse(playing());

        call(TelephonyManager.CALL_STATE_IDLE);
        playPause();
        host.advance(500);
        assertTrue(playing());
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        host.advance(100);
        assertFalse(playing());
        playPause();
        host.advance(1000);
        assertFalse(playing());

        call(TelephonyManager.CALL_STATE_IDLE);
        playPause();
        host.advance(500);
        assertTrue(playing());
    }
}
