/*
 * Robolectric tests of playback through the player service. Three MP3s of 61, 62 and 63 s are
 * loaded and the app is launched through Host with choreographer frames paused. Tests press
 * main-screen buttons with click, notification actions with tap and media keys with key. They move
 * the clock in 100 ms steps with until, faded and paused, and use playToTheEnd to seek near a
 * track's end and wait for the handover. The service's queue and index, the current player, and
 * the PrefsManager keys for position, shuffle order, queue and play history are the shared state.
 * restart rebuilds the service from that saved state before opening the screen again.
 */
package com.dorbenor.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorbenor.player.activity.MainActivity;
import com.dorbenor.player.activity.SplashActivity;
import com.dorbenor.player.prefs.PrefsManager;
import com.dorbenor.player.testing.Host;
import com.dorbenor.player.testing.MediaFiles;
import com.dorbenor.player.util.PlayerSettings;
import com.dorbenor.player.view.DraggableRelativeLayout;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transport from the main screen, the notification and media keys; crossfade, repeat and shuffle;
 * session resume; the media notification in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private MainActivity main;
    private File music;

    @Before
    public void setUp() throws Exception {
        // Frames wait for the clock instead of moving it, so the equalizer animation cannot run time on.
        ShadowChoreographer.setPaused(true);
        // Durations one second apart keep the tracks distinct; the crossfade check derives its
        // mixing point from the 61 s length.
        music = temp.newFolder("Music");
        MediaFiles.mp3(music, "a.mp3", "Alpha", "Ann", "One", null, 61, 1_600_000_000L, null);
        MediaFiles.mp3(music, "b.mp3", "Beta", "Bob", "Two", null, 62, 1_600_100_000L, null);
        MediaFiles.mp3(music, "c.mp3", "Gamma", "Cid", "Three", null, 63, 1_600_200_000L, null);
        host = new Host(music);
        host.grantPermissions();
        // Each test starts with MainActivity in front and 100 ms already run.
        launch();
    }

    private void launch() {
        host.launch(SplashActivity.class);
        // The cast holds because, with permissions granted, the splash screen opens MainActivity
        // directly.
        main = (MainActivity) host.activity;
        host.advance(100);
    }

    /** The service starts again as in a new process, then the app is opened again. */
    private void restart(int savedIndex) throws Exception {
        // The new service must finish loading the saved three-track queue before its index can be
        // checked against the saved one.
        host.startService();
        until(() -> host.service.getTracks().size() == 3);
        assertEquals(savedIndex, index());
        launch();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // settle runs the work the click queued, so the checks see its result.
        host.settle();
    }

    private boolean playing() {
        return host.service.isPlaying();
    }

    private int index() {
        return host.service.getCurrentIndex();
    }

    /**
     * Lets the clock run until the condition holds, for example until a fade has ended.
     */
    private void until(Callable<Boolean> done) throws Exception {
        // At most 300 steps of 100 ms, 30 s of clock. The final call asserts, so a condition that
        // never holds fails with "timed out" instead of looping.
        for (int i = 0; i < 300 && !done.call(); i++) {
            host.advance(100);
        }
        assertTrue("timed out", done.call());
    }

    /** Until the current track has faded in to full volume. */
    private void faded() throws Exception {
        // The fade-in ends exactly at volume 1f, so equality marks its end.
        until(() -> playing() && host.player().getVolume() == 1f);
    }

    private void paused() throws Exception {
        until(() -> !playing());
    }

    /** Fast-forwards to the last five seconds, then lets the clock run until another player takes over. */
    private long playToTheEnd() throws Exception {
        SimpleExoPlayer current = host.player();
        // Each forward click seeks 5000 ms ahead. On the 61 s track this stops once the position
        // is within the last 5 s.
        while (current.getCurrentPosition() < current.getDuration() - 5000) {
            click(R.id.forwardButton);
        }
        // Waits up to 60 steps, 6 s, leaving early once another player has become current or
        // playback has stopped.
        for (int i = 0; i < 60 && host.player() == current && playing(); i++) {
            host.advance(100);
        }
        // Returns the milliseconds left on the old player when the loop ended; after a crossfade
        // this is how early the next track took over.
        return current.getDuration() - current.getCurrentPosition();
    }

    @Test
    public void transportFromTheMainScreenFadesPlaysAndSeeks() throws Exception {
        // On the 320 dp screen, with the panel open, each control is whole on screen.
        ((DraggableRelativeLayout) main.findViewById(R.id.dragRoot)).expand();
        host.advance(1000);
        // A control counts as whole on screen when its visible rectangle matches its full size and
        // ends within the window width.
        int width = main.getWindow().getDecorView().getWidth();
        for (int id : new int[]{R.id.repeatButton, R.id.rewindButton, R.id.previousButton, R.id.playButton,
                R.id.nextButton, R.id.forwardButton, R.id.shuffleButton}) {
            View control = main.findViewById(id);
            Rect shown = new Rect();
            assertTrue(control.getGlobalVisibleRect(shown) && control.getWidth() > 0 && shown.right <= width
                    && shown.width() == control.getWidth() && shown.height() == control.getHeight());
        }

        click(R.id.playButton);
        faded();
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.songTitle)).getText().toString());

        long before = host.player().getCurrentPosition();
        click(R.id.forwardButton);
        // Forward adds 5000 ms and rewind takes it back, each within a 200 ms tolerance for the
        // time spent playing.
        assertEquals(before + 5000, host.player().getCurrentPosition(), 200);
        click(R.id.rewindButton);
        assertEquals(before, host.player().getCurrentPosition(), 200);

        click(R.id.playButton);
        paused();
        // Pausing fades all the way to silence before playback stops.
        assertEquals(0f, host.player().getVolume(), 0f);
        long paused = host.player().getCurrentPosition();
        // The app saves the position as the pause starts; the player works out its position every
        // 10 ms of play, so the one that it stops at may lie up to 10 ms later.
        assertEquals(paused, PrefsManager.getInstance().getLong("ARG_DURATION", -1), 10);
        click(R.id.forwardButton);
        // Forward while paused is ignored, and the service reports the same position as the
        // player.
        assertEquals("no seek while paused", paused, host.player().getCurrentPosition());
        assertEquals(paused, host.service.getPosition());

        // Playing again fades in from silence over the control time, 2000 ms.
        click(R.id.playButton);
        assertTrue(playing());
        assertEquals(0f, host.player().getVolume(), 0.02f);
        long start = SystemClock.uptimeMillis();
        // Steps of 10 ms measure the fade-in finely, with a 5 s cap against a fade that never
        // ends.
        while (host.player().getVolume() < 1f && SystemClock.uptimeMillis() - start < 5000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(2000, SystemClock.uptimeMillis() - start, 60);

        click(R.id.nextButton);
        faded();
        assertEquals(1, index());
        assertEquals("Beta", ((TextView) main.findViewById(R.id.songTitle)).getText().toString());
        click(R.id.previousButton);
        faded();
        assertEquals(0, index());
    }

    @Test
    public void changesDuringAFadeInAreRefusedAndTheQueueEndsHold() throws Exception {
        // At 300 ms into the fade-in, next is refused: the index stays 0 and the wait toast is
        // shown.
        click(R.id.playButton);
        until(this::playing);
        host.advance(300);
        click(R.id.nextButton);
        assertEquals(0, index());
        assertEquals(main.getString(R.string.wait_for_fade), ShadowToast.getTextOfLatestToast());

        faded();
        SimpleExoPlayer first = host.player();
        // At the first track, previous keeps the same player instance, so no new track is started.
        click(R.id.previousButton);
        assertEquals("previous stops at the first", 0, index());
        assertSame(first, host.player());

        // Deleting b.mp3 makes next skip index 1 and land on index 2.
        assertTrue(new File(music, "b.mp3").delete());
        click(R.id.nextButton);
        faded();
        assertEquals("a missing file is skipped", 2, index());
        SimpleExoPlayer last = host.player();
        click(R.id.nextButton);
        assertEquals("no wrap with repeat none", 2, index());
        assertSame(last, host.player());

        // Repeat cycles none, current, all, so two clicks from none reach "Repeat all".
        click(R.id.repeatButton);
        click(R.id.repeatButton);
        assertEquals("Repeat all", ((TextView) main.findViewById(R.id.repeatButton)).getText().toString());
        click(R.id.nextButton);
        assertEquals("wraps with repeat all", 0, index());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The media notification is posted with id 1; this returns null while none is shown.
        return shadowOf(manager).getNotification(1);
    }

    private void tap(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                // Sending the action's PendingIntent behaves like tapping the button on the
                // notification.
                action.actionIntent.send();
                host.settle();
                return;
            }
        }
        // Fails the test when no action has the given title.
        throw new AssertionError("no action " + title);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void key(int code) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // An ordered ACTION_MEDIA_BUTTON broadcast carrying a key-down event, as a headset or
        // remote would send.
        host.app.sendOrderedBroadcast(intent, null);
    }

    @Test
    public void transportFromTheNotificationAndMediaKeys() throws Exception {
        click(R.id.playButton);
        faded();
        // Pausing and stopping the activity sends the app to the background, where the
        // notification with its actions is shown.
        host.controller().pause().stop();
        host.settle();

        tap("Pause");
        paused();
        tap("Play");
        faded();
        tap("Next");
        faded();
        assertEquals(1, index());
        tap("Previous");
        faded();
        assertEquals(0, index());
        long before = host.player().getCurrentPosition();
        tap("Forward");
        assertEquals(before + 5000, host.player().getCurrentPosition(), 200);
        tap("Rewind");
        assertEquals(before, host.player().getCurrentPosition(), 200);

        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        host.settle();
        faded();
        assertEquals(1, index());
        // The headset hook key toggles playback, so during play it pauses.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        paused();

        // With no service alive the key is handed on to a service start.
        host.service.onDestroy();
        // With the service destroyed, the key broadcast instead starts a service with the action
        // "ACTION_KEY".
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent handedOn = shadowOf(host.app).getNextStartedService();
        assertEquals("ACTION_KEY", handedOn.getAction());
        host.startService();
        until(() -> host.service.getTracks().size() == 3);
        // Feeding the handed-on intent to the new service, once it has reloaded the three tracks,
        // resumes playback at the saved index 1.
        host.service.onStartCommand(handedOn, 0, 99);
        faded();
        assertEquals(1, index());
    }

    @Test
    public void crossfadeStartsTheNextTrackAtTheMixingPoint() throws Exception {
        click(R.id.playButton);
        faded();
        SimpleExoPlayer first = host.player();
        long left = playToTheEnd();
        assertEquals(1, index());
        // 5 % of the 61 s track is 3.05 s; the timer checks every 500 ms, the clock runs in 100 ms steps.
        assertTrue("mixed at " + left, left > 2400 && left <= 3050);

        // After the handover, waits until the new player is audible, then checks over 500 ms that
        // the old volume falls while the new one rises.
        until(() -> playing() && host.player().getVolume() > 0);
        float oldVolume = first.getVolume();
        float newVolume = host.player().getVolume();
        host.advance(500);
        assertTrue(first.getVolume() < oldVolume);
        assertTrue(host.player().getVolume() > newVolume);
    }

    @Test
    public void repeatNoneStopsCurrentRepeatsAndAllWraps() throws Exception {
        click(R.id.nextButton);
        faded();
        click(R.id.nextButton);
        faded();
        assertEquals(2, index());
        SimpleExoPlayer last = host.player();
        playToTheEnd();
        // At the last track with repeat off, the end stops playback and the index stays at 2.
        assertFalse("repeat none stops at the end", playing());
        assertEquals(2, index());

        // One click sets repeat current. Play then starts a new player on the same index 2.
        click(R.id.repeatButton);
        click(R.id.playButton);
        until(() -> host.player() != last);
        assertEquals("repeat current plays it again", 2, index());
        faded();

        // A second click sets repeat all, so the end of the last track wraps to index 0.
        click(R.id.repeatButton);
        playToTheEnd();
        assertEquals("repeat all wraps", 0, index());
        faded();

        // With every file gone, each place is tried once and the track fades out.
        for (File file : music.listFiles()) {
            assertTrue(file.delete());
        }
        playToTheEnd();
        paused();
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndSavesTheOrder() throws Exception {
        // Shuffle on, then two repeat clicks reach repeat all, so the order can run through every
        // track.
        click(R.id.shuffleButton);
        click(R.id.repeatButton);
        click(R.id.repeatButton);
        click(R.id.playButton);
        faded();
        List<Integer> played = new ArrayList<>();
        String saved = null;
        for (int i = 0; i < 3; i++) {
            playToTheEnd();
            played.add(index());
            if (i == 0) {
                // After the first handover the saved order holds the two indices still to come.
                // For example, played [1, 0, 2] must have saved "[0,2]", the JSON form without
                // spaces.
                saved = PrefsManager.getInstance().getString("ARG_SHUFFLE_LIST");
            }
            faded();
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        assertEquals(played.subList(1, 3).toString().replace(" ", ""), saved);

        // Removing the first of the two songs still to come from the queue: the other plays next.
        playToTheEnd();
        faded();
        JsonArray order = new JsonParser().parse(PrefsManager.getInstance().getString("ARG_SHUFFLE_LIST")).getAsJsonArray();
        int next = order.get(0).getAsInt(), after = order.get(1).getAsInt();
        // The title is read before removeAt, because removing the lower index shifts the higher
        // one down by one.
        String other = host.service.getTracks().get(Math.max(next, after)).getTitle();
        host.service.removeAt(Math.min(next, after));
        playToTheEnd();
        assertEquals(other, host.service.getCurrentTrack().getTitle());
    }

    @Test
    public void leavingTheAppWhilePlayingShowsTheMediaNotification() throws Exception {
        click(R.id.playButton);
        faded();
        host.controller().pause().stop();
        host.settle();
        // The foreground notification is the same object as the one posted with id 1.
        Notification shown = shadowOf(host.service).getLastForegroundNotification();
        assertSame(shown, notification());
        assertFalse(shadowOf(host.service).isForegroundStopped());
        // Title, text and subtext come from the playing track's fields, with album One shown as
        // the text.
        assertEquals("Alpha", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("One", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("100", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // While playing, the middle action is Pause.
        assertEquals(Arrays.asList("Rewind", "Previous", "Pause", "Next", "Forward"), actions());

        // Returning to the app removes the notification.
        host.controller().restart().resume();
        host.settle();
        assertNull("back in the app", notification());

        host.controller().pause().stop();
        host.settle();
        // Pausing from the notification swaps Pause for Play and takes the service out of the
        // foreground.
        tap("Pause");
        paused();
        assertEquals(Arrays.asList("Rewind", "Previous", "Play", "Next", "Forward"), actions());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // Swiping the notification away sends its delete intent, which makes the service stop
        // itself.
        notification().deleteIntent.send();
        host.settle();
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void aRestartedServiceResumesTheSavedQueueIndexPositionsAndHistory() throws Exception {
        // No queue is saved yet, so play falls back to the library from its first song.
        assertNull(PrefsManager.getInstance().getString("ARG_QUEUE"));
        click(R.id.playButton);
        faded();
        assertEquals("no saved queue: the library from its first song", "Alpha", host.service.getCurrentTrack().getTitle());
        // The handover moves to Beta. After 3 s of Beta, its position is recorded for the history
        // check.
        playToTheEnd();
        faded();
        host.advance(3000);
        long beta = host.player().getCurrentPosition();
        click(R.id.nextButton);
        faded();
        click(R.id.playButton);
        paused();
        long gamma = PrefsManager.getInstance().getLong("ARG_DURATION", -1);
        assertEquals("within the player's 10 ms steps", host.player().getCurrentPosition(), gamma, 10);

        JsonObject alpha = null;
        JsonObject betaRecord = null;
        // The history is a JSON array of records keyed by file name. Alpha, played to its end
        // once, has a count of 1, and Beta's timestamp is its position when left, within 600 ms.
        for (JsonElement record : new JsonParser().parse(PrefsManager.getInstance().getString("WATCH_TIME_HISTORY")).getAsJsonArray()) {
            String name = record.getAsJsonObject().get("name").getAsString();
            if (name.endsWith("a.mp3")) alpha = record.getAsJsonObject();
            if (name.endsWith("b.mp3")) betaRecord = record.getAsJsonObject();
        }
        assertEquals(1, alpha.get("playCount").getAsInt());
        assertEquals(beta, betaRecord.get("timestamp").getAsLong(), 600);

        // The saved index is 2, Gamma, where the pause happened.
        restart(2);
        assertNull("the screen only binds: no notification in the app", notification());
        click(R.id.playButton);
        faded();
        assertEquals(2, index());
        // Playback resumes at Gamma's saved position, allowing 4 s for the fade-in and clock
        // steps.
        assertTrue(host.player().getCurrentPosition() >= gamma && host.player().getCurrentPosition() < gamma + 4000);
        click(R.id.previousButton);
        faded();
        // Going back to Beta starts it from the time saved for it in the history.
        assertTrue("Beta from its saved time", host.player().getCurrentPosition() >= beta && host.player().getCurrentPosition() < beta + 4000);
    }

    @Test
    public void withResumeOffARestartedServicePlaysTheTrackFromItsStart() throws Exception {
        click(R.id.playButton);
        faded();
        click(R.id.forwardButton);
        click(R.id.forwardButton);
        click(R.id.playButton);
        paused();
        // Two forward clicks leave more than 10 s saved, so starting from zero below is
        // observable.
        assertTrue(PrefsManager.getInstance().getLong("ARG_DURATION", -1) > 10000);
        PlayerSettings.setMaintainLastPlayedSession(false);

        // The saved index is still restored, but with the resume setting off the track plays from
        // its start.
        restart(0);
        click(R.id.playButton);
        faded();
        assertTrue(host.player().getCurrentPosition() < 4000);
    }
}
