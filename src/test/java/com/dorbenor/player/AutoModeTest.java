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

    /** A fix as Play services would deliver it, at the given speed in m/s, then the fade's time. */
    private void fix(float metresPerSecond) {
        Location location = new Location("fused");
        location.setLatitude(52 + ++fixes * 0.0001);
        location.setLongitude(4);
        location.setTime(fixes * 2000L);
        location.setSpeed(metresPerSecond);
        host.service.getTracker().onLocationChanged(location);
        host.advance(1600);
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
        assertTrue(host.service.hasNext());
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
        assertFalse(host.service.hasNext());
        fix(12);
        assertTrue(host.service.hasNext());
        fix(12);
        assertEquals(0.72f, volume(), 0.01f);
        assertEquals("43.2 km/hr", title());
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
    }
}
