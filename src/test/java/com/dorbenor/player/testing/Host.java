package com.dorbenor.player.testing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbenor.player.R;
import com.dorbenor.player.activity.MainActivity;
import com.dorbenor.player.activity.SplashActivity;
import com.dorbenor.player.adapter.CategoryPagerAdapter;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.prefs.PrefsManager;
import com.dorbenor.player.services.BackgroundSoundService;
import com.dorbenor.player.util.PlayerSettings;
import com.dorbenor.player.util.SortCriteria;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import mediastore.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app and no more: serves the media store over a folder, grants or
 * refuses permissions, creates the playback service and hands its binder and started intents on,
 * starts the activities the app asks for, and lets the clock run.
 */
public class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public final Application app = RuntimeEnvironment.getApplication();
    public BackgroundSoundService service;
    public Activity activity;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Counts every start delivered to any service instance, so ids keep rising across startService
     * calls.
     */
    private int startId;
    /**
     * Compared by identity, so each connection is counted as one new bind only once, whatever its
     * equals does.
     */
    private final Set<ServiceConnection> boundConnections = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());

    public Host(File musicFolder) throws ReflectiveOperationException {
        // Statics are reset before any of the app is created, and the store is filled before the
        // service is.
        freshProcess();
        // The authority media is the one MediaStore's URIs use, so the app's queries reach this
        // provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get().scan(musicFolder);
        startService();
    }

    /**
     * A device starts each process afresh; in this JVM the app's statics outlive a test, so they
     * are set back: the preferences, the cached settings, the sort directions, the shared holder.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        Field prefs = PrefsManager.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        TaskCallback.holder.setValue(null);
        PlayerSettings.resetPreferences();
        for (SortCriteria criteria : SortCriteria.values()) {
            criteria.setAscending(true);
        }
    }

    /**
     * A private field of the service, such as its current player.
     */
    public Object serviceField(String name) throws ReflectiveOperationException {
        // Only fields declared in BackgroundSoundService itself are found; an unknown name throws
        // NoSuchFieldException.
        Field field = BackgroundSoundService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    public SimpleExoPlayer player() throws ReflectiveOperationException {
        return (SimpleExoPlayer) serviceField("player");
    }

    /**
     * Creates the service (again) the way the system does and serves its binder to bindService.
     */
    public BackgroundSoundService startService() {
        // Each call builds a new instance; the previous one is not destroyed, and later binds get
        // the new binder.
        service = Robolectric.buildService(BackgroundSoundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundSoundService.class), service.onBind(null));
        settle();
        return service;
    }

    /** The media store's entry for a file, as the app's queries find it in the given table. */
    public Uri mediaUri(Uri table, File file) {
        // The file's path must equal the stored _data exactly; the first matching row is used.
        try (Cursor row = app.getContentResolver().query(table, new String[]{"_id"}, "_data=?", new String[]{file.getPath()}, null)) {
            row.moveToFirst();
            return ContentUris.withAppendedId(table, row.getLong(0));
        }
    }

    public void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /**
     * Answers the last permission request of the activity, as the user would in the system dialog.
     */
    public void answerPermissions(boolean grant) {
        // This is null when the activity has asked for nothing, so a request must be pending.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // All zeros means PERMISSION_GRANTED for each; the -1 below is PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granted in the app too, so later permission checks agree with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * The controller of the newest activity, to move it through its lifecycle as the system would.
     */
    public ActivityController<?> controller() {
        return controllers.get(controllers.size() - 1);
    }

    /**
     * Opens the app as a user with the permissions already granted: the splash goes straight on to
     * the main screen, which is returned.
     */
    public MainActivity startApp() {
        grantPermissions();
        launch(SplashActivity.class);
        return (MainActivity) activity;
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return start(Robolectric.buildActivity(activityClass));
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        activity = controller.setup().get();
        settle();
        // After settle, activity is the newest one, which may be one started by the activity built
        // here.
        return (T) activity;
    }

    /**
     * Delivers what the app asked of the host until nothing more is due now: started services,
     * started activities, main-thread messages and background tasks.
     */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 2000 rounds of about 2 ms each; after that it returns without error even if work
        // remains.
        for (int round = 0; round < 2000; round++) {
            // Player threads go first, so what they post is on the main looper before it idles.
            awaitPlayerThreads();
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = false;
            // The system stops and destroys an activity once it has finished.
            for (ActivityController<?> controller : new ArrayList<>(controllers)) {
                if (controller.get().isFinishing()) {
                    controllers.remove(controller);
                    controller.pause().stop().destroy();
                    delivered = true;
                }
            }
            // Robolectric lists the intent of each bindService call among the started services; a
            // device starts nothing for a bind, so one plain intent a new connection is passed over.
            int binds = 0;
            for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                if (boundConnections.add(connection)) {
                    binds++;
                }
            }
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // filterEquals ignores extras, so a start intent naming only the service class is
                // taken for a bind while one is owed.
                if (binds > 0 && intent.filterEquals(new Intent(app, BackgroundSoundService.class))) {
                    binds--;
                } else if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
                delivered = true;
            }
            // One activity a round; intents for other packages are taken off the queue and
            // dropped.
            if ((intent = shadowApp.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    try {
                        start(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                                .asSubclass(Activity.class), intent));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                delivered = true;
            }
            // Done only after a round that delivered nothing and found the pool, the player
            // threads and the main looper all idle.
            if (!delivered && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && playerThreadsIdle()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * On a device the player's threads keep up with the clock: the playback thread handles what is
     * due within milliseconds, and a file loads from flash in a moment. Here they run in wall time
     * beside a clock that only moves when the host moves it, so the host gives them the time: until
     * each playback thread has nothing due and waits, and each loading thread waits for work.
     */
    private static void awaitPlayerThreads() {
        try {
            for (int i = 0; !playerThreadsIdle(); i++) {
                // 10,000 sleeps of at least 1 ms each: at least 10 s of wall time.
                if (i == 10_000) {
                    throw new IllegalStateException("the player's threads are still busy after 10 s");
                }
                Thread.sleep(1);
            }
            // A thread that was just woken may still show as waiting for a moment.
            LockSupport.parkNanos(200_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean playerThreadsIdle() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // activeCount is only an estimate, and enumerate drops threads beyond the array, hence 16
        // spare places.
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
            if (!threads[i].getName().startsWith("ExoPlayer:")) {
                continue;
            }
            // The playback thread runs a looper (none once it has ended); the others load files.
            Looper looper = threads[i] instanceof HandlerThread ? ((HandlerThread) threads[i]).getLooper() : null;
            // A loading thread counts as busy only while RUNNABLE; blocked or waiting counts as
            // idle.
            if (looper != null ? !shadowOf(looper).isIdle() : threads[i].getState() == Thread.State.RUNNABLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets the clock run for the given time, in steps of at most 100 ms that stop at each main-thread
     * task, settling after each, so that each task sees the players as they are at its time.
     */
    public void advance(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        settle();
        for (long now = SystemClock.uptimeMillis(); now < end; now = SystemClock.uptimeMillis()) {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            // Example: 1000 ms with a task due at +250 steps to +100, +200, +250, +350 … +1000.
            long to = Math.min(end, now + 100);
            if (next > now && next < to) {
                to = next;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(to - now));
            settle();
        }
    }

    /**
     * The list of the library tab that the main screen shows.
     */
    public RecyclerView library() {
        ViewPager pager = activity.findViewById(R.id.libraryPager);
        // Needs the main screen: the current activity must hold libraryPager with a
        // CategoryPagerAdapter whose page has a view.
        Fragment page = ((CategoryPagerAdapter) pager.getAdapter()).getFragmentAt(pager.getCurrentItem());
        return page.getView().findViewById(R.id.recyclerView);
    }

    /**
     * The texts of each row a list shows, one string a row.
     */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the children laid out now, not every item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            // Each text adds one space, the last one trimmed below; an empty text still leaves a
            // double space.
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG; needs native graphics.
     */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Zero width or height, before layout, makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
