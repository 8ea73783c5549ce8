package com.dorbenor.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbenor.player.activity.MainActivity;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.fragment.GraphFragment;
import com.dorbenor.player.fragment.ImageFragment;
import com.dorbenor.player.fragment.PlayListFragment;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.prefs.PrefsManager;
import com.dorbenor.player.testing.Host;
import com.dorbenor.player.testing.MediaFiles;
import com.dorbenor.player.view.DraggableRelativeLayout;
import com.google.android.exoplayer2.Player;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The now-playing panel: the queue list, the album art and waveform pages, the draggable panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h640dp")
public class NowPlayingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Tasks may be added by the executor while settle removes them, hence a thread-safe list.
     */
    private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();
    private Host host;
    private File music;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        music = temp.newFolder("Music");
        // An 8x8 red PNG embedded as Alpha's album art, checked by the album art page test.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Durations in seconds: 62, 63, 61 and 61, shown as 01:02, 01:03 and 01:01.
        MediaFiles.mp3(music, "a.mp3", "Alpha", "Ann", "One", null, 62, 1_600_000_000L, png.toByteArray());
        MediaFiles.mp3(music, "b.mp3", "Beta", "Bob", "Two", null, 63, 1_600_100_000L, null);
        MediaFiles.mp3(music, "c.mp3", "Gamma", "Cid", "Three", null, 61, 1_600_200_000L, null);
        MediaFiles.mp3(music, "d.mp3", "Omega", "Dan", "Four", null, 61, 1_600_300_000L, null);
        // Frames follow the clock as on a device (else animations end at once); background tasks
        // run on the AsyncTask pool as usual, kept to be waited for.
        ShadowChoreographer.setPaused(true);
        // Every submitted task's future is kept so settle can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(((ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR).submit(task)));
        host = new Host(music);
        main = host.startApp();
        // Lets the first layout and the start-up animations run.
        frames(100);
    }

    /** Settles the host, waiting for the background tasks started meanwhile. */
    private void settle() {
        host.settle();
        // A finished task may post results that start further tasks, so settling repeats until
        // none is left.
        while (!tasks.isEmpty()) {
            try {
                // A task that fails or takes over 20 s fails the test with its cause.
                tasks.remove(0).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            host.settle();
        }
    }

    /** Lets the clock run frame by frame, drawing the window each frame as a device does. */
    private void frames(int ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 640, Bitmap.Config.ARGB_8888));
        // 16 ms steps, about 60 frames a second. For example, 100 ms runs 7 frames (t = 0, 16,
        // ..., 96), and any ms from 1 to 16 still runs one frame.
        for (int t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
            // Every sixth frame (every 96 ms, starting at t = 0), background results are let in,
            // so they land during long waits rather than only at the end.
            if (t % 96 == 0) {
                settle();
            }
        }
        settle();
    }

    /** A finger on the middle of the view's shown part, held, moved by (dx, dy) in 8 px steps, lifted. */
    private void drag(View view, int holdMs, float dx, float dy) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        // One move per 8 px of the longer axis. A 300 px swipe gives 37 moves (300 / 8 in integer
        // division), so events are down, 37 moves, then up.
        int steps = (int) Math.max(Math.abs(dx), Math.abs(dy)) / 8;
        for (int step = 0; step <= steps + 1; step++) {
            // The step after the last move lifts the finger at the full offset, since along is
            // capped at 1.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float along = Math.min(step, steps) / (float) steps;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    shown.exactCenterX() + dx * along, shown.exactCenterY() + dy * along, 0);
            main.dispatchTouchEvent(event);
            event.recycle();
            // The hold after the down event decides long press versus swipe (700 ms versus 0). The
            // 800 ms after lifting lets settling animations end.
            frames(step == 0 ? holdMs : step > steps ? 800 : 16);
        }
    }

    /** Taps the library row of the title and waits for the fade-in. */
    private void play(String title) {
        List<String> rows = Host.rows(host.library());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(title)) {
                host.library().getChildAt(i).performClick();
            }
        }
        // Covers loading and the fade-in of the tapped song.
        frames(2600);
    }

    private void expand() {
        ((DraggableRelativeLayout) main.findViewById(R.id.dragRoot)).expand();
        // Lets the expand animation end.
        frames(600);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private RecyclerView queue() {
        return fragment(PlayListFragment.class).getRecyclerView();
    }

    /** The shown queue row of the name (file name), or null. */
    private View shown(String name) {
        for (int i = 0; i < queue().getChildCount(); i++) {
            View row = queue().getChildAt(i);
            // The trailing space keeps one name from matching a longer one. Rows only partly on
            // screen still count as shown.
            if (text(row).startsWith(name + " ") && row.getGlobalVisibleRect(new Rect())) {
                return row;
            }
        }
        return null;
    }

    /** The queue row of the name, scrolled into view. */
    private View row(String name) {
        // The service queue index is also the row's position in the list.
        queue().scrollToPosition(serviceQueue().indexOf(name));
        frames(50);
        View row = shown(name);
        assertNotNull(name, row);
        return row;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.trackName)).getText() + " "
                + ((TextView) row.findViewById(R.id.trackSubDetails)).getText() + " "
                + ((TextView) row.findViewById(R.id.trackDuration)).getText();
    }

    private static int color(View row) {
        return ((TextView) row.findViewById(R.id.trackName)).getCurrentTextColor();
    }

    private List<String> serviceQueue() {
        List<String> names = new ArrayList<>();
        for (Song song : host.service.getTracks()) {
            names.add(song.getDisplayName());
        }
        return names;
    }

    /** The list of the popup menu shown last. */
    private ListView popup() {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View view = windows.get(windows.size() - 1);
        // Walks first children down to the popup's list.
        while (!(view instanceof ListView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (ListView) view;
    }

    private List<String> popupItems(View row) {
        row.performLongClick();
        frames(100);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < popup().getAdapter().getCount(); i++) {
            items.add(popup().getAdapter().getItem(i).toString());
        }
        return items;
    }

    private void choose(List<String> items, String item) {
        // Items are listed in the popup's adapter order, so the index of a name is its position.
        popup().performItemClick(null, items.indexOf(item), 0);
    }

    private static float bar(View row) {
        return row.findViewById(R.id.music_bar2).getScaleY();
    }

    /** The row's equalizer bars are down to thin lines and stay there. */
    private void assertStill(View row) {
        frames(400);
        // 0.01 is the scale of a bar at rest.
        assertEquals(0.01f, bar(row), 0.001f);
        frames(400);
        assertEquals(0.01f, bar(row), 0.001f);
    }

    @Test
    public void queueListNumbersTheRowsAndAnimatesThePlayingRowsEqualizerOnlyWhilePlaying() {
        play("Omega");
        expand();

        assertEquals(4, queue().getAdapter().getItemCount());
        // Scrolled to show all of the current, last row; a row: name, "n. label", time left.
        View current = shown("d");
        Rect rect = new Rect();
        assertTrue(current.getGlobalVisibleRect(rect) && rect.height() == current.getHeight());
        // Song d is 61 s, so the time left shows 00 or 01 minutes.
        assertTrue(text(current), text(current).matches("d 4\\. Four 0[01]:\\d\\d"));
        assertEquals(Color.GREEN, color(current));
        assertEquals(View.VISIBLE, current.findViewById(R.id.playIcon).getVisibility());
        float before = bar(current);
        frames(200);
        // While playing, the bar of the current row moves within 200 ms.
        assertNotEquals(before, bar(current), 0.001f);
        View other = row("b");
        assertEquals("b 2. Two 01:03", text(other));
        assertEquals(Color.WHITE, color(other));
        assertEquals(View.INVISIBLE, other.findViewById(R.id.playIcon).getVisibility());

        main.findViewById(R.id.playButton).performClick();
        // Waits out the pause before checking that playback stopped.
        frames(2500);
        assertFalse(host.service.isPlaying());
        assertStill(row("d"));
    }

    @Test
    public void tappingAQueueRowPlaysThatTrack() {
        play("Beta");
        expand();

        row("a").performClick();
        frames(2600);

        assertEquals("a", host.service.getCurrentTrack().getDisplayName());
        assertEquals(0, host.service.getCurrentIndex());
        assertTrue(host.service.isPlaying());
        assertEquals(Color.GREEN, color(row("a")));
        assertEquals(Color.WHITE, color(row("b")));
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.songTitle)).getText().toString());
    }

    @Test
    public void draggingARowMovesItInTheQueueAndTheSavedQueueWhileTheSongPlaysOn() {
        play("Alpha");
        expand();

        // Long press on the playing row (ItemTouchHelper), then down a row.
        drag(row("a"), 700, 0, 1.2f * row("a").getHeight());

        // The current index follows the moved song, so playback goes on with "a" at index 1.
        assertEquals(Arrays.asList("b", "a", "c", "d"), serviceQueue());
        assertEquals(1, host.service.getCurrentIndex());
        assertEquals("a", host.service.getCurrentTrack().getDisplayName());
        assertTrue(host.service.isPlaying());
        // The saved queue is compared by the order of the file names inside the stored string.
        String saved = PrefsManager.getInstance().getString("ARG_QUEUE");
        assertTrue(saved, saved.indexOf("b.mp3") < saved.indexOf("a.mp3") && saved.indexOf("a.mp3") < saved.indexOf("c.mp3")
                && saved.indexOf("c.mp3") < saved.indexOf("d.mp3"));
        // The saved index follows the move.
        assertEquals(1, PrefsManager.getInstance().getInt("ARG_INDEX", -1));
        assertEquals(Color.GREEN, color(row("a")));
        // Both rows show their new places.
        assertEquals("b 1. Two 01:03", text(row("b")));
        assertTrue(text(row("a")), text(row("a")).startsWith("a 2. One"));

        // Pausing stills the equalizer of the moved row.
        main.findViewById(R.id.playButton).performClick();
        frames(2500);
        assertStill(row("a"));
    }

    @Test
    public void swipingOrRemovingARowDropsItButThePlayingRowOffersOnlyShare() {
        play("Gamma");
        expand();

        // Swiping the playing row leaves the queue unchanged.
        drag(row("c"), 0, 300, 0);
        assertEquals(Arrays.asList("a", "b", "c", "d"), serviceQueue());
        // The playing row's menu offers only Share.
        List<String> items = popupItems(row("c"));
        assertEquals(Arrays.asList("Share"), items);
        choose(items, "Share");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(host.mediaUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "c.mp3")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Removing the row above the playing one moves the current index from 2 to 1.
        drag(row("b"), 0, 300, 0);
        assertEquals(Arrays.asList("a", "c", "d"), serviceQueue());
        assertEquals("Removed from the queue", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.service.getCurrentIndex());

        ShadowToast.reset();
        // A row that is not playing offers every action.
        items = popupItems(row("a"));
        assertEquals(Arrays.asList("Share", "Remove", "Delete"), items);
        choose(items, "Remove");
        frames(1000);
        assertEquals(Arrays.asList("c", "d"), serviceQueue());
        assertEquals("Removed from the queue", ShadowToast.getTextOfLatestToast());
        // Remove only takes the song out of the queue; the file stays.
        assertTrue(new File(music, "a.mp3").exists());
        // Removing the row above the playing one again moves the current index from 1 to 0.
        assertEquals(0, host.service.getCurrentIndex());
        assertTrue(host.service.isPlaying());
        // The rows below a removed one are numbered afresh.
        assertTrue(text(row("c")), text(row("c")).startsWith("c 1. Three"));
        assertEquals("d 2. Four 01:01", text(row("d")));
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyItCannot() throws Exception {
        play("Alpha");
        expand();
        // A file gone already, and a path that cannot be deleted (a folder with content).
        File d = new File(music, "d.mp3");
        assertTrue(new File(music, "c.mp3").delete() && d.delete() && d.mkdir() && new File(d, "x").createNewFile());
        String[][] cases = {{"b", "File deleted"}, {"c", "File not found"}, {"d", "Unable to delete the file"}};

        for (String[] each : cases) {
            choose(popupItems(row(each[0])), "Delete");
            frames(400);
            assertEquals(each[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(new File(music, "b.mp3").exists());
        // All three rows leave the queue whatever the outcome of the file deletion.
        assertEquals(Arrays.asList("a"), serviceQueue());
        assertEquals("a", host.service.getCurrentTrack().getDisplayName());
    }

    @Test
    public void albumArtPageShowsTheEmbeddedPictureOrTheMusicIcon() {
        ((ViewPager) main.findViewById(R.id.playlistPager)).setCurrentItem(1);
        play("Alpha");
        ImageView art = fragment(ImageFragment.class).getView().findViewById(R.id.artImageView);
        Bitmap shown = ((BitmapDrawable) art.getDrawable()).getBitmap();
        // The centre pixel comes from the embedded red picture.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        play("Beta");
        // Beta has no embedded picture, so the icon is shown.
        assertEquals(R.drawable.music_icon, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void waveformShowsProgressThenTheLevelOverTimeOfTheSongThatStarts() throws Exception {
        View graph = main.findViewById(R.id.graphContainer);

        play("Gamma");

        assertEquals(View.GONE, graph.findViewById(R.id.progressBarLayout).getVisibility());
        assertEquals("100 %", ((TextView) graph.findViewById(R.id.txtProgress)).getText().toString());
        GraphView graphView = graph.findViewById(R.id.graphView);
        List<Series> series = graphView.getSeries();
        assertEquals(1, series.size());
        // The x axis is in seconds, so it ends near Gamma's 61 s.
        assertEquals(61, series.get(0).getHighestValueX(), 1);
        // Levels are scaled so the highest lies above 0.1 and at most 1.
        assertTrue(series.get(0).getHighestValueY() > 0.1 && series.get(0).getHighestValueY() <= 1);
        // The graph shows the whole song.
        assertEquals(series.get(0).getLowestValueX(), graphView.getViewport().getMinX(false), 0.001);
        assertEquals(series.get(0).getHighestValueX(), graphView.getViewport().getMaxX(false), 0.001);

        // A decode reports its progress through the shared holder on its own thread, and a result
        // set on the main thread, such as a library load's, stays there.
        TaskCallback load = success -> { };
        load.setResult(series);
        Thread decode = new Thread(() -> load.setResult(50));
        decode.start();
        decode.join();
        // The value set on the other thread does not replace the main thread's result.
        assertSame(series, load.getResult());
    }

    @Test
    public void waveformOfAVideoOrAnInvalidFileDrawsNothing() throws Exception {
        GraphFragment graph = (GraphFragment) main.getSupportFragmentManager().findFragmentById(R.id.graphContainer);
        List<Series> drawn = ((GraphView) graph.getView().findViewById(R.id.graphView)).getSeries();
        View progress = graph.getView().findViewById(R.id.progressBarLayout);
        Song video = new Song();
        video.setPath(MediaFiles.mp4(music, "v.mp4", 70, 1_600_300_000L).getPath());
        // Marked hidden as the library marks its video.
        video.setHidden(true);
        Song invalid = new Song();
        invalid.setPath(MediaFiles.invalid(music, "bad.mp3").getPath());
        List<Series> before = new ArrayList<>(drawn);

        for (Song song : new Song[]{video, invalid}) {
            // Set by hand, since these songs do not come from the library.
            song.setDuration(70_000);
            graph.loadGraph(song);
            assertEquals(View.VISIBLE, progress.getVisibility());
            frames(100);
            assertEquals(View.GONE, progress.getVisibility());
            // Nothing is added to the graph for either song.
            assertEquals(before, drawn);
        }
    }

    @Test
    public void aSongThatFailsToLoadGivesWayToTheNextWhichPlaysToItsEnd() throws Exception {
        // The queue [broken.mp3, a]: the broken file added, moved to the top, the others removed.
        Song broken = new Song();
        broken.setPath(MediaFiles.invalid(music, "broken.mp3").getPath());
        // Appended as row 4 of [a, b, c, d, broken], then moved to the top. Removing rows 4, 3 and
        // 2 drops d, c and b, which leaves [broken, a].
        main.addToQueue(new ArrayList<>(Arrays.asList(broken)));
        main.onSongMoved(4, 0);
        for (int row = 4; row > 1; row--) {
            main.onSongRemoved(row);
        }
        main.onSongClicked(0); // a tap on its row
        // At most 800 × 100 ms = 80 s of playback, enough for a's 62 s.
        for (int i = 0; i < 800 && host.player().getPlaybackState() != Player.STATE_ENDED; i++) {
            host.advance(100);
        }
        assertEquals("a", host.service.getCurrentTrack().getDisplayName());
        // Song a played through to its end.
        assertTrue(host.player().getCurrentPosition() >= 62_000);
    }

    @Test
    public void panelStartsCollapsedAndDragsOpenAndShut() {
        DraggableRelativeLayout root = main.findViewById(R.id.dragRoot);
        View panel = main.findViewById(R.id.draggableLayout);
        View details = main.findViewById(R.id.details);
        View button = main.findViewById(R.id.detailsPlayButton);
        frames(600);
        // Collapsed: the panel sits so only the details strip shows at the bottom.
        assertEquals(root.getHeight() - details.getHeight(), panel.getTop());
        assertTrue(root.isCollapsed() && !root.isExpanded());
        assertEquals(View.VISIBLE, button.getVisibility());

        // Drags the details strip 400 px up.
        drag(details, 0, 0, -400);
        assertEquals(0, panel.getTop());
        assertTrue(root.isExpanded());
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Fully expanded, the details play button is faded out as well as hidden.
        assertEquals(0f, button.getAlpha(), 0.01f);

        root.toggle();
        // Lets the collapse animation end.
        frames(800);
        assertEquals(root.getHeight() - details.getHeight(), panel.getTop());
        assertFalse(root.isExpanded());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(1f, button.getAlpha(), 0.01f);
    }
}
