/*
 * Robolectric tests of the launch path from the splash screen to the main screen. Each test writes
 * two tagged MP3 files into a temporary Music folder and hands the folder to Host. It then
 * launches SplashActivity and checks that MainActivity ends up shown in three cases: permissions
 * granted up front, permissions refused at the system request, or the rationale dialog declined.
 */
package com.dorbenor.player;

import android.content.DialogInterface;

import com.dorbenor.player.activity.MainActivity;
import com.dorbenor.player.activity.SplashActivity;
import com.dorbenor.player.testing.Host;
import com.dorbenor.player.testing.MediaFiles;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Beta's file is written before Alpha's, so the title order asserted later cannot come
        // from the order the files were written.
        File music = temp.newFolder("Music");
        MediaFiles.mp3(music, "b.mp3", "Beta", "Ann", "First", null, 70, 1_600_000_000L, null);
        MediaFiles.mp3(music, "a.mp3", "Alpha", "Bob", "Second", null, 65, 1_600_100_000L, null);
        host = new Host(music);
    }

    @Test
    public void grantedPermissionsGoStraightToTheMainScreenListingTheSongs() {
        host.grantPermissions();
        host.launch(SplashActivity.class);

        assertTrue(host.activity instanceof MainActivity);
        List<String> rows = Host.rows(host.library());
        assertEquals(2, rows.size());
        // Alpha comes first though its file was written second, so the rows are sorted by title
        // and each starts with its one-based number.
        assertTrue(rows.get(0), rows.get(0).startsWith("1. Alpha"));
        assertTrue(rows.get(1), rows.get(1).startsWith("2. Beta"));
    }

    @Test
    public void refusedPermissionsStillOpenTheMainScreenAfterTheRequest() {
        // Without grantPermissions the splash screen stays in front until its continue button is
        // pressed.
        SplashActivity splash = host.launch(SplashActivity.class);
        assertFalse(host.activity instanceof MainActivity);

        splash.findViewById(R.id.continueButton).performClick();
        // Answering with false refuses every request, yet the splash still finishes and opens the
        // main screen.
        host.answerPermissions(false);

        assertTrue(host.activity instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void decliningTheRationaleStillOpensTheMainScreen() {
        // Marking each permission as needing a rationale makes the continue button show an alert
        // dialog first; its negative button declines it.
        for (String permission : Host.PERMISSIONS) {
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        SplashActivity splash = host.launch(SplashActivity.class);
        splash.findViewById(R.id.continueButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // settle runs the queued work so the switch to MainActivity has happened before the
        // checks.
        host.settle();

        assertTrue(host.activity instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }
}
