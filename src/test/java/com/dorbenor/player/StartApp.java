package com.dorbenor.player;

import com.dorbenor.player.activity.SplashActivity;
import com.dorbenor.player.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a user would, on the folder of audio files given as -Dmusic.dir: the splash
 * asks for the permissions (granted), the main screen opens, then a screenshot is written to
 * target/main-screen.png and the library's rows are printed. Run through the README's start
 * command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without -Dmusic.dir the working directory is scanned.
        File folder = new File(System.getProperty("music.dir", "."));
        Host host = new Host(folder);
        // The click must come first: answerPermissions answers the last request of host.activity,
        // which is still the splash here.
        host.launch(SplashActivity.class).findViewById(R.id.continueButton).performClick();
        host.answerPermissions(true);
        host.advance(1000);

        // The path is relative to the working directory, and the target folder must already exist
        // or the write fails.
        File png = new File("target/main-screen.png");
        Host.screenshot(host.activity, png);
        System.out.println("Screen: " + host.activity.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
        for (String row : Host.rows(host.library())) {
            System.out.println("  " + row);
        }
    }
}
