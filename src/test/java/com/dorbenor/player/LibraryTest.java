/*
 * Robolectric tests of the library screen on a display 800 dp tall. Setup writes five MP3 files
 * with distinct tags, durations and dates plus one 125 s MP4, grants permissions and leaves
 * launching to each test. Tests drive the screen through three helpers: tab selects a library tab
 * and returns the shown list, search types a query and drains the "Filter" looper, and longPress
 * picks a popup menu item and returns the latest toast. The expected row tables are indexed by tab
 * position, so their order must match the tab order of libraryTabs.
 */
package com.dorbenor.player;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbenor.player.activity.MainActivity;
import com.dorbenor.player.activity.SplashActivity;
import com.dorbenor.player.adapter.SearchResultAdapter;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.services.BackgroundSoundService;
import com.dorbenor.player.testing.Host;
import com.dorbenor.player.testing.MediaFiles;
import com.dorbenor.player.util.MediaUtils;
import com.dorbenor.player.util.PlayerSettings;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Library jobs: tabs, reversed sort, search, play from a row, add to the queue, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LibraryTest {
    /**
     * Both constants are in seconds, so T0 + n * DAY is n days after T0; the files' dates
     * therefore sort Delta, Clip, Charlie, alpha, Bravo, Short.
     */
    private static final long DAY = 86_400, T0 = 1_600_000_000L; // Sep 13, 2020, 12:26 UTC
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private File bravo, clip;

    @Before
    public void setUp() throws Exception {
        File music = temp.newFolder("Music");
        // Durations of 70, 65, 75 and 62 s give the duration tab (index 5) the order alpha, Bravo,
        // Delta, Charlie.
        MediaFiles.mp3(music, "a.mp3", "Delta", "Ann", "Red", null, 70, T0, null);
        bravo = MediaFiles.mp3(music, "b.mp3", "Bravo", "Ann", "Blue", null, 65, T0 + 4 * DAY, null);
        // Charlie is the only file given "Comp". Its songs-tab row shows Comp where the others
        // show their album, yet the album tab still counts it under Red.
        MediaFiles.mp3(music, "c.mp3", "Charlie", "Cole", "Red", "Comp", 75, T0 + 2 * DAY, null);
        // In lower case: the merged audio and video lists sort as the media store does, not by code point.
        MediaFiles.mp3(music, "d.mp3", "alpha", "Bob", "Blue", null, 62, T0 + 3 * DAY, null);
        // At 30 s, Short appears in none of the expected lists, though its date is the latest.
        MediaFiles.mp3(music, "s.mp3", "Short", "Ann", "Red", null, 30, T0 + 5 * DAY, null);
        // The clip's 125 s is longer than every song, so it sorts last by duration even though
        // "02:05" as text would fall between "01:xx" rows.
        clip = MediaFiles.mp4(music, "Clip.mp4", 125, T0 + DAY);
        host = new Host(music);
        host.grantPermissions();
    }

    /**
     * One row list per tab, in tab order: songs by title, artists with song counts, a second list
     * by title, albums with counts, by date, and by duration.
     */
    private static final String[][] WITHOUT_VIDEO = {
            {"1. alpha Blue 01:02", "2. Bravo Blue 01:05", "3. Charlie Comp 01:15", "4. Delta Red 01:10"},
            {"2 Ann  01:10", "1 Bob  01:02", "1 Cole  01:15"},
            {"1. alpha alpha 01:02", "2. Bravo Bravo 01:05", "3. Charlie Charlie 01:15", "4. Delta Delta 01:10"},
            {"2 Blue  01:05", "2 Red  01:10"},
            {"1. Delta Sep 13, 2020 01:10", "2. Charlie Sep 15, 2020 01:15", "3. alpha Sep 16, 2020 01:02",
                    "4. Bravo Sep 17, 2020 01:05"},
            {"1. alpha Blue 01:02", "2. Bravo Blue 01:05", "3. Delta Red 01:10", "4. Charlie Comp 01:15"}};
    /**
     * With video included, the clip joins every tab. In the artist and album tabs it heads the
     * list as "<unknown>" with a count of 1.
     */
    private static final String[][] WITH_VIDEO = {
            {"1. alpha Blue 01:02", "2. Bravo Blue 01:05", "3. Charlie Comp 01:15", "4. Clip Music 02:05",
                    "5. Delta Red 01:10"},
            {"1 <unknown>  02:05", "2 Ann  01:10", "1 Bob  01:02", "1 Cole  01:15"},
            {"1. alpha alpha 01:02", "2. Bravo Bravo 01:05", "3. Charlie Charlie 01:15", "4. Clip Clip 02:05",
                    "5. Delta Delta 01:10"},
            {"1 <unknown>  02:05", "2 Blue  01:05", "2 Red  01:10"},
            {"1. Delta Sep 13, 2020 01:10", "2. Clip Sep 14, 2020 02:05", "3. Charlie Sep 15, 2020 01:15",
                    "4. alpha Sep 16, 2020 01:02", "5. Bravo Sep 17, 2020 01:05"},
            {"1. alpha Blue 01:02", "2. Bravo Blue 01:05", "3. Delta Red 01:10", "4. Charlie Comp 01:15",
                    "5. Clip Music 02:05"}}; // 125 s after 75 s: durations compare as numbers

    @Test
    public void eachTabListsTheMusicInItsOrderAndTheVideoOnlyWhileIncluded() {
        // The first pass runs with video excluded. The second relaunches MainActivity after the
        // setting changes, so the library is loaded again with the clip.
        PlayerSettings.setVideoIncluded(false);
        host.launch(SplashActivity.class);
        for (int i = 0; i < WITHOUT_VIDEO.length; i++) {
            // Tab 0 is already shown after launch, and tapping it would reselect it and reverse
            // its order, so its list is read directly.
            assertEquals(Arrays.asList(WITHOUT_VIDEO[i]), Host.rows(i == 0 ? host.library() : tab(i)));
        }
        PlayerSettings.setVideoIncluded(true);
        host.launch(MainActivity.class);
        for (int i = 0; i < WITH_VIDEO.length; i++) {
            assertEquals(Arrays.asList(WITH_VIDEO[i]), Host.rows(i == 0 ? host.library() : tab(i)));
        }
        // After the loop ends on tab 5, this is a fresh selection of tab 0, not a reselection. The
        // check then reads the adapter's own song list rather than the shown rows.
        tab(0);
        assertTrue(((SearchResultAdapter) host.library().getAdapter()).getSongs().get(3).isHidden());
    }

    @Test
    public void reselectingATabReversesItsOrderAndReselectingAgainRestoresIt() {
        host.launch(SplashActivity.class);
        assertEquals(Arrays.asList(WITH_VIDEO[0]), Host.rows(host.library()));
        // Tapping the tab already shown reselects it and reverses the title order, with the clip's
        // "02:05" row moving to second.
        assertEquals(Arrays.asList("1. Delta Red 01:10", "2. Clip Music 02:05", "3. Charlie Comp 01:15",
                "4. Bravo Blue 01:05", "5. alpha Blue 01:02"), Host.rows(tab(0)));
        assertEquals(Arrays.asList(WITH_VIDEO[0]), Host.rows(tab(0)));
        // Reselected twice before the first reload ends: only the newest reload is shown.
        ((TabLayout) host.activity.findViewById(R.id.libraryTabs)).getTabAt(0).select();
        assertEquals(Arrays.asList(WITH_VIDEO[0]), Host.rows(tab(0)));
    }

    @Test
    public void searchFiltersTheShownTabCaseInsensitivelyAndClearingShowsEveryRow() {
        host.launch(SplashActivity.class);
        // Charlie matches "RED" through its album even though its row shows Comp.
        assertEquals(Arrays.asList("1. Charlie Comp 01:15", "2. Delta Red 01:10"), search("RED"));
        assertEquals(Arrays.asList("1. alpha Blue 01:02"), search("alp"));
        assertEquals(Arrays.asList("1. alpha Blue 01:02"), search("bob")); // the artist
        // Mixed case still matches, and only the clip's row contains "Music".
        assertEquals(Arrays.asList("1. Clip Music 02:05"), search("mUsIc"));
        assertEquals(Arrays.asList(), search("zzz"));
        // An empty query brings back every row of the tab in its normal order.
        assertEquals(Arrays.asList(WITH_VIDEO[0]), search(""));
    }

    @Test
    public void tappingASongPlaysTheListFromItWithAFadeInAndAGroupFromItsFirstSong() throws Exception {
        host.launch(SplashActivity.class);
        // Child 1 of the title-sorted list is Bravo. The 2100 ms step outlasts the 2000 ms
        // fade-in, so the volume has reached 1.
        host.library().getChildAt(1).performClick();
        host.settle();
        host.advance(2100);
        SimpleExoPlayer player = host.player();
        assertEquals(bravo.getPath(), player.getCurrentMediaItem().playbackProperties.uri.getPath());
        assertTrue(player.getPlayWhenReady());
        assertEquals(1f, player.getVolume(), 0.001f);
        assertEquals("Bravo", ((TextView) host.activity.findViewById(R.id.songTitle)).getText().toString());
        // Tapping a song queues the whole five-row list and starts at the tapped row's index, 1.
        assertEquals(5, host.service.getTracks().size());
        assertEquals(1, host.service.getCurrentIndex());

        tab(3).getChildAt(2).performClick(); // the "Red" album: Delta, Charlie
        host.settle();
        assertEquals("Delta", ((TextView) host.activity.findViewById(R.id.songTitle)).getText().toString());
        // Tapping a group replaces the queue with only that group's songs, starting from its
        // first.
        assertEquals(Arrays.asList("Delta", "Charlie"), titles(host.service.getTracks()));
    }

    @Test
    public void addToPlayListAddsNewSongsAndGroupsAndTellsWhereAQueuedSongIs() {
        host.launch(SplashActivity.class);
        tab(3).getChildAt(1).performClick(); // the "Blue" album: Bravo, alpha
        host.settle();
        // tab(0) newly selects tab 0 here, so row 4 is Delta in title order.
        assertEquals("Added to the play list", longPress(tab(0), 4, "Add to play list")); // Delta
        // The queue is Bravo, alpha, so alpha's place is reported one-based as 2.
        assertEquals("Already in the play list at 2", longPress(host.library(), 0, "Add to play list")); // alpha
        // Delta is already queued, so only Charlie is appended, giving Bravo, alpha, Delta,
        // Charlie.
        assertEquals("Added to the play list", longPress(tab(3), 2, "Add to play list")); // Red: Delta, Charlie
        assertEquals(Arrays.asList("Bravo", "alpha", "Delta", "Charlie"), titles(host.service.getTracks()));

        // With the service declared unbindable, the relaunched activity cannot bind to it, and
        // adding shows the generic error toast.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, BackgroundSoundService.class));
        host.launch(MainActivity.class);
        assertEquals("Something went wrong", longPress(host.library(), 0, "Add to play list"));
    }

    @Test
    public void shareOpensAChooserWithTheFileStreamAndTypeAndAPathlessSongIsCorrupt() {
        host.launch(SplashActivity.class);
        // In title order, row 1 is Bravo (audio) and row 3 is the clip (video); each maps to its
        // own media store collection and MIME type.
        for (int row : new int[]{1, 3}) {
            longPress(host.library(), row, "Share");
            Intent chooser = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(row == 1 ? "audio/*" : "video/*", send.getType());
            assertEquals(host.mediaUri(row == 1 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    row == 1 ? bravo : clip), send.getParcelableExtra(Intent.EXTRA_STREAM));
            // The chooser's send intent must grant read access to the content URI.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // A Song built with no fields set has no path to share, so only the corrupt-file toast
        // results.
        MediaUtils.shareTrack(host.activity, new Song());
        assertEquals("The track file is corrupt", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a library tab (tapping the tab already shown reselects it) and returns its list. */
    private RecyclerView tab(int position) {
        ((TabLayout) host.activity.findViewById(R.id.libraryTabs)).getTabAt(position).select();
        // The reload after a selection runs asynchronously; settle lets it finish before the list
        // is read.
        host.settle();
        return host.library();
    }

    /**
     * Typing a query runs the adapter filter on a looper thread named "Filter". Idling that looper
     * performs the filtering, and settle then delivers the results to the list on the main thread.
     */
    private List<String> search(String query) {
        ((EditText) host.activity.findViewById(R.id.searchBox)).setText(query);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Filter")) {
                shadowOf(looper).idle();
            }
        }
        host.settle();
        return Host.rows(host.library());
    }

    /** Long-presses a row and picks the item of the popup menu it shows; returns the latest toast. */
    private String longPress(RecyclerView list, int row, String item) {
        list.getChildAt(row).performLongClick();
        // The popup menu is the newest window added to the window manager, so the last view in
        // that list holds its ListView.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(host.activity.getWindowManager())).getViews();
        ListView menu = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by their shown text. The click goes through the ListView, so the
            // menu's item handler runs just as for a tap.
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.performItemClick(null, i, i);
            }
        }
        // The returned toast is whatever was shown last; if the picked item shows none, it is an
        // earlier step's toast.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Searches depth-first, returning the first ListView found or null when the tree has none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the condition ends the loop at once for a view that is not a
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Converts a queue to its titles so that order can be compared with a plain list.
     */
    private static List<String> titles(List<Song> songs) {
        String[] titles = new String[songs.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = songs.get(i).getTitle();
        }
        return Arrays.asList(titles);
    }
}
