package com.dorbenor.player;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dorbenor.player.activity.*;
import com.dorbenor.player.testing.Host;
import com.dorbenor.player.testing.MediaFiles;
import com.dorbenor.player.util.PlayerSettings;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import playservices.ShadowFusedLocation;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoModeTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private MainActivity main;
    private int fixes;

    @Before
    public void setUp() throws Exception {
        MediaFiles.mp3(temp.getRoot(), "a.mp3", "Alpha", "Bob", "Second", null, 65, 1_600_100_000L, null);
        host = new Host(temp.getRoot());
        main = host.startApp();
        // Robolectric moves the clock a frame on each vsync request, so the now-playing equalizer's
        // endless animation would run the clock ahead inside settle(); paused, frames follow the clock.
        ShadowChoreographer.setPaused(true);
    }

    private MenuItem autoItem() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_auto_mode);
    }

    private void toggleAutoMode() {
        main.onOptionsItemSelected(autoItem());
        host.settle();
    }

    private void headset(int state) {
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        host.settle();
    }

    /**
     * A fix as Play services deliver it, 2.5 s after the last, at the given speed in m/s; then the
     * fade's time, in which the tracker's 2 s poll reads the same fix again.
     */
    private void fix(float metresPerSecond) {
        ShadowFusedLocation.deliver(location(52 + ++fixes * 0.0001, fixes * 2500L, metresPerSecond));
        host.advance(2500);
    }

    private static Location location(double latitude, long time, float metresPerSecond) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(4);
        location.setTime(time);
        location.setSpeed(metresPerSecond);
        return location;
    }

    private float volume() throws Exception {
        return host.player().getVolume();
    }

    private void startAutoMode() {
        headset(1);
        host.advance(2500);
        toggleAutoMode();
        host.service.getTracker().onConnected(null);
    }

    private String title() {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    private double shownSpeed() {
        return Double.parseDouble(title().replace(" km/hr", ""));
    }

    @Test
    public void autoModeNeedsSpeakersThenVolumeFollowsSpeedWithTheSpeedAsTitle() throws Exception {
        toggleAutoMode();
        assertEquals("Please connect external speakers before starting Auto mode", ShadowToast.getTextOfLatestToast());
        assertFalse(autoItem().isChecked());

        startAutoMode();
        assertTrue(autoItem().isChecked());
        // 10 m/s is 36 km/h: 36 / 60 = 0.6 of full volume; two smoothing steps average the speeds.
        fix(10);
        assertEquals("36 km/hr", title());
        assertEquals(0.6f, volume(), 0.01f);
        fix(5);
        assertEquals("27 km/hr", title());
        assertEquals(0.45f, volume(), 0.01f);
        fix(0);
        fix(0);
        assertEquals(0.05f, volume(), 0.01f);
        assertTrue(host.service.isPlaying());
        // At or above "speed to full volume" the volume is full, and a slower fix lowers it again.
        fix(20);
        fix(20);
        assertEquals(1f, volume(), 0.01f);
        fix(10);
        fix(10);
        assertEquals(0.6f, volume(), 0.01f);

        // Unplugged, auto mode lets go; plugged back, the volume follows the same speed again.
        headset(0);
        host.advance(3100);
        assertEquals("Player", title());
        assertEquals(1f, volume(), 0.001f);
        headset(1);
        host.service.getTracker().onConnected(null);
        fix(10);
        assertEquals("36 km/hr", title());
        assertEquals(0.6f, volume(), 0.01f);

        toggleAutoMode();
        assertFalse(autoItem().isChecked());
        host.advance(3100);
        assertEquals(1f, volume(), 0.001f);
        assertEquals("Player", title());
    }

    @Test
    public void pauseWhileSlowPausesAtTheMinimumAndResumesFaster() throws Exception {
        PlayerSettings.setPauseWhileSlowSpeed(true);
        PlayerSettings.setHistoricalSpeedControl(1);
        startAutoMode();

        fix(0.5f);
        assertFalse(host.service.isPlaying());
        fix(12);
        assertTrue(host.service.isPlaying());
        fix(12);
        assertEquals(0.72f, volume(), 0.01f);
        assertEquals("43.2 km/hr", title());
    }

    @Test
    public void polledFixesGiveMetresPerSecondAndNoSpeedWhenNotNewerEvenWithZeroSmoothingSteps() throws Exception {
        PlayerSettings.setHistoricalSpeedControl(0);
        startAutoMode();
        fix(0);
        ShadowFusedLocation.deliver(location(52.0003 - 0.000225, 10_000, 0));
        // The provider knows newer fixes before an update reaches the tracker: its 2 s poll reads
        // them. 25 m in 2.5 s is 10 m/s, 36 km/h; then standing there (at a latitude where the
        // law of cosines rounds above 1) averages 10 and 0 m/s; then the same fix gives no speed.
        ShadowFusedLocation.setLastLocation(location(52.0003, 12_500, 0));
        host.advance(2000);
        assertEquals(36, shownSpeed(), 0.5);
        ShadowFusedLocation.setLastLocation(location(52.0003, 15_000, 0));
        host.advance(4000);
        assertEquals(18, shownSpeed(), 0.5);
        assertEquals(0.3f, volume(), 0.01f);
    }

    @Test
    public void autoModeKeepsTheScreenAwakeRenewingEveryTenMinutesUntilTurnedOff() {
        headset(1);
        toggleAutoMode();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Each lock is taken for ten minutes: one still held after that was renewed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
        host.settle();
        PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
        assertTrue(held.isHeld());

        toggleAutoMode();
        assertFalse(held.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Turned on and off again before Play services have connected.
        main.onOptionsItemSelected(autoItem());
        toggleAutoMode();
        assertFalse(autoItem().isChecked());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
