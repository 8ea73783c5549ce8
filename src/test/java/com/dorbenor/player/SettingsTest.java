/*
 * Robolectric tests that open the settings screen from the main screen's toolbar menu and check it
 * against what the app stores and applies. Each test gets a fresh folder holding one tagged MP3
 * and a Host that resets the app's statics and starts it with permissions granted. Screens are
 * checked through parallel id arrays: seek bar progress, the end of each bar's label, and switch
 * states. Storage is read back as strings through PrefsManager. Effects on the main screen are
 * checked after handing main an OK result from the settings screen, or in a newly launched main
 * screen.
 */
package com.dorbenor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.dorbenor.player.activity.*;
import com.dorbenor.player.prefs.PrefsManager;
import com.dorbenor.player.testing.Host;
import com.dorbenor.player.testing.MediaFiles;
import com.dorbenor.player.util.PlayerSettings;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dorbenor.player.util.PlayerSettings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * BARS and LABELS are index-aligned, so entry i of the progress and label arrays given to
     * assertScreen refers to the same setting.
     */
    private static final int[] BARS = {R.id.mixingPercentageSeekBar, R.id.toggleTrackSeekBar, R.id.replayTrackSeekBar,
            R.id.bluetoothDelaySeekBar, R.id.duckVolumeSeekBar, R.id.handsetPluginDelaySeekBar};
    private static final int[] LABELS = {R.id.mixingPercentageTextView, R.id.toggleTrackTextView,
            R.id.replayTrackTextView, R.id.bluetoothDelayTextView, R.id.duckVolumeTextView,
            R.id.handsetPluginDelayTextView};
    /**
     * The order here is the order of the switch booleans passed to assertScreen.
     */
    private static final int[] SWITCHES = {R.id.hideControlBarSwitch, R.id.resumeFromLastPlayedSwitch,
            R.id.hideFFPreSwitch, R.id.includeVideoSwitch};
    /**
     * Three EditTexts followed by two check boxes; the auto-volume test types into the first three
     * and clicks the rest, and shown() reads them in this order.
     */
    private static final int[] AUTO = {R.id.minVolumeLimitEdit, R.id.speedToFullVolumeEdit,
            R.id.historicalSpeedControlEdit, R.id.controlBySystemVolumeCheck, R.id.pauseWhileSlowSpeedCheck};

    /**
     * A new folder for each test serves as the music library that the Host scans.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // One 61-second track with title, artist and album but no composer or cover, so the
        // library is not empty.
        MediaFiles.mp3(temp.getRoot(), "a.mp3", "Alpha", "Bob", "Second", null, 61, 1_600_100_000L, null);
        host = new Host(temp.getRoot());
        main = host.startApp();
    }

    private SettingsActivity openSettings() {
        // AppCompat builds the options menu on the support toolbar.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        // Settling delivers the started settings activity, which then becomes host.activity.
        host.settle();
        return (SettingsActivity) host.activity;
    }

    /** The screen as a fresh install shows it. */
    private static void assertDefaults(Activity screen) {
        // Values line up with BARS: for example, mixing at progress 0 shows 5 Percent, and the
        // switches read on, on, off, on.
        assertScreen(screen, new int[]{0, 500, 500, 2000, 0, 1000}, new String[]{"5 Percent", "2.0 Second",
                "2.0 Second", "7.0 Second", "25 Percent", "5.0 Second"}, true, true, false, true);
    }

    /** Each seek bar's progress and the end of its label, then each switch's state. */
    private static void assertScreen(Activity screen, int[] progress, String[] labels, boolean... switches) {
        for (int i = 0; i < BARS.length; i++) {
            assertEquals(progress[i], ((SeekBar) screen.findViewById(BARS[i])).getProgress());
            String label = ((TextView) screen.findViewById(LABELS[i])).getText().toString();
            // Only the label's end after a space is compared, so the leading text is free; the
            // full label is the failure message.
            assertTrue(label, label.endsWith(" " + labels[i]));
        }
        for (int i = 0; i < SWITCHES.length; i++) {
            // switches must hold at least SWITCHES.length values.
            assertEquals(switches[i], ((CompoundButton) screen.findViewById(SWITCHES[i])).isChecked());
        }
    }

    /** Clicks the screen's button with that text and returns the dialog it shows. */
    private static AlertDialog click(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view carrying the text, so get(0) throws if there is none; if the click
        // shows no dialog, the previously shown dialog is returned.
        found.get(0).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Pairs of key and value, read as the app does: PrefsManager keeps the JVM's first Application. */
    private static void assertStored(String... pairs) {
        // pairs must have even length; a null value asserts that getString returns null for that
        // key.
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1], PrefsManager.getInstance().getString(pairs[i]));
        }
    }

    private void applyResult() {
        // Hands main an OK result as if the settings screen had closed, with no data intent; the
        // test then checks that main applies the new values.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK, null);
    }

    @Test
    public void seekBarsAndSwitchesShowStoreAndReopenTheirValuesAndTheMainScreenAppliesThem() {
        SettingsActivity settings = openSettings();
        assertDefaults(settings);

        // Percentages whose float difference falls just short of the whole progress still reopen as set.
        int[] moved = {3, 1500, 0, 1500, 21, 2500};
        // Each label is the progress plus a fixed offset: mixing 3 shows 8 Percent and stores
        // 0.08, toggle 1500 shows 3.0 Second and stores 3000, and duck 21 shows 46 Percent and
        // stores the float 0.45999998.
        for (int i = 0; i < BARS.length; i++) {
            ((SeekBar) settings.findViewById(BARS[i])).setProgress(moved[i]);
        }
        // Starting at 1 leaves the hide-control-bar switch on and flips the other three, giving
        // on, off, on, off.
        for (int i = 1; i < SWITCHES.length; i++) {
            settings.findViewById(SWITCHES[i]).performClick();
        }
        String[] labels = {"8 Percent", "3.0 Second", "1.5 Second", "6.5 Second", "46 Percent", "6.5 Second"};
        assertScreen(settings, moved, labels, true, false, true, false);
        String[] stored = {"KEY_musicAutoMixingPercentage_float", "0.08", "KEY_controlMusicInMilliSeconds_long", "3000",
                "KEY_rePlayMusicInMilliSeconds_long", "1500", "KEY_bluetoothConnectionTimeInMilliSeconds_long", "6500",
                "KEY_musicDuckVolumePercentage_float", "0.45999998", "KEY_externalAutoPlayInMilliseconds_long", "6500",
                "KEY_maintainLastPlayedSession_boolean", "false", "KEY_REMOVE_FF_PER_CONTROL_boolean", "true",
                "VIDEO_INCLUDED_boolean", "false"};
        assertStored(stored);
        // After these changes the settings screen has set RESULT_OK, which applyResult later
        // mimics for main.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The settle in openSettings destroys the finished screen before the new one opens, so a
        // new instance shows the values read back.
        settings.finish();
        SettingsActivity again = openSettings();
        assertScreen(again, moved, labels, true, false, true, false);
        assertStored(stored);

        // Auto hide: the bar shows, hides a few seconds after the last touch, and a touch shows it.
        applyResult();
        // With hide-forward/previous on, both buttons are gone; with auto hide on, the bar starts
        // visible and is gone after 5 s of simulated time.
        View bar = main.findViewById(R.id.controlBar);
        assertEquals(View.GONE, main.findViewById(R.id.forwardButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rewindButton).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        host.advance(5000);
        assertEquals(View.GONE, bar.getVisibility());
        // A press at (10, 10) sent through the decor view is the touch that brings the bar back.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        main.getWindow().getDecorView().dispatchTouchEvent(touch);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The second settings screen is still open, so its switches turn both settings off, and a
        // new OK result applies that: the buttons return and the bar stays after 5 s.
        again.findViewById(R.id.hideControlBarSwitch).performClick();
        again.findViewById(R.id.hideFFPreSwitch).performClick();
        applyResult();
        host.advance(5000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rewindButton).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // A main screen applies both when it is created.
        again.findViewById(R.id.hideControlBarSwitch).performClick();
        again.findViewById(R.id.hideFFPreSwitch).performClick();
        MainActivity next = host.launch(MainActivity.class);
        assertEquals(View.GONE, next.findViewById(R.id.forwardButton).getVisibility());
        host.advance(5000);
        assertEquals(View.GONE, next.findViewById(R.id.controlBar).getVisibility());
    }

    @Test
    public void restoreAllDataAsksFirstAndClearsOnlyOnOk() {
        SettingsActivity settings = openSettings();
        // Set through PlayerSettings rather than the screen, so restore is seen clearing stored
        // values as well as the screen's.
        PlayerSettings.setMinVolumeLimit(9);
        ((SeekBar) settings.findViewById(R.id.mixingPercentageSeekBar)).setProgress(20);
        settings.findViewById(R.id.hideFFPreSwitch).performClick();

        AlertDialog dialog = click(settings, "Restore all data");
        assertEquals(settings.getString(R.string.clearAllDataMessage), shadowOf(dialog).getMessage().toString());
        // Cancel leaves both storage and the in-app value as changed.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        assertStored("MIN_VOLUME_LIMIT_int", "9");

        assertEquals(0.25f, getMusicAutoMixingPercentage(), 0.001f);

        // Each click opens a new dialog; this time OK is pressed.
        click(settings, "Restore all data").getButton(BUTTON_POSITIVE).performClick();
        host.settle();
        // Every setting is back at its default, on the screen, in the app and in storage.
        assertDefaults(settings);
        assertEquals(5, getMinVolumeLimit());
        assertEquals(0.05f, getMusicAutoMixingPercentage(), 0.001f);
        assertFalse(isRemoveFfPerControl());
        // The min-volume key is gone and its getter falls back to 5, while mixing and hide-forward
        // are stored at their defaults.
        assertStored("MIN_VOLUME_LIMIT_int", null, "KEY_musicAutoMixingPercentage_float", "0.05",
                "KEY_REMOVE_FF_PER_CONTROL_boolean", "false");
        settings.finish();
        // A reopened screen also shows defaults, so the reset is not only on the open screen.
        assertDefaults(openSettings());
    }

    @Test
    public void autoVolumeDialogShowsTheFiveValuesAndSavesOnlyOnOk() {
        SettingsActivity settings = openSettings();
        // Typed into the first three AUTO fields; the two check boxes are clicked instead.
        String[] typed = {"20", "80", "4"};
        // Cancel first, then OK: the second pass opens on the defaults again, which shows that the
        // cancelled edits were neither saved nor kept in the dialog.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            AlertDialog dialog = click(settings, "Change auto setting");
            assertEquals("5 60 2 false false", shown(dialog));
            for (int i = 0; i < AUTO.length; i++) {
                if (i < typed.length) {
                    ((EditText) dialog.findViewById(AUTO[i])).setText(typed[i]);
                } else {
                    dialog.findViewById(AUTO[i]).performClick();
                }
            }
            dialog.getButton(button).performClick();
            host.settle();
            if (button == BUTTON_NEGATIVE) {
                // After Cancel the keys stay absent and the getter still gives its default of 5.
                assertStored("MIN_VOLUME_LIMIT_int", null, "PAUSE_WHILE_SLOW_SPEED_boolean", null);
                assertEquals(5, PlayerSettings.getMinVolumeLimit());
            }
        }
        // Only the OK pass shows this toast; after it the values reopen as typed and clicked.
        assertEquals("Auto Volume Setting saved", ShadowToast.getTextOfLatestToast());
        assertStored("MIN_VOLUME_LIMIT_int", "20", "SPEED_TO_FULL_VOLUME_int", "80", "HISTORICAL_SPEED_CONTROL\u201c_int",
                "4", "CONTROL_BY_SYSTEM_VOLUME_boolean", "true", "PAUSE_WHILE_SLOW_SPEED_boolean", "true");
        assertEquals("20 80 4 true true", shown(click(settings, "Change auto setting")));
    }

    /** The dialog's five values, separated by spaces. */
    private static String shown(AlertDialog dialog) {
        // EditTexts give their text and check boxes their checked state; the trailing space is
        // trimmed.
        StringBuilder out = new StringBuilder();
        for (int id : AUTO) {
            View view = dialog.findViewById(id);
            out.append(view instanceof EditText ? ((EditText) view).getText()
                    : String.valueOf(((CompoundButton) view).isChecked())).append(' ');
        }
        return out.toString().trim();
    }
}
