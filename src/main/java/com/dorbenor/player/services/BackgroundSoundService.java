/*
 * Plays a song queue from an Android Service that keeps running after the UI goes away. It builds
 * a new ExoPlayer for each song and crossfades it in against the previous one. Commands arrive
 * from intents (onStartCommand), media keys (handleKeyEvent, dispatchKeyEvent) and bound clients
 * (LocalBinder). They all funnel into prepareAndPlay to start a song and into setPaused to pause
 * or resume. Every volume change runs through fadeVolume's countdown timers, and
 * scheduleAutoAdvance starts the next song near the end of the current one. Calls, audio focus,
 * headset and Bluetooth events, and foreground or background changes adjust shared flags (inCall,
 * focusLost, inBackground, transitioning) that gate those paths.
 */
package com.dorbenor.player.services;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dorbenor.player.MyApplication;
import com.dorbenor.player.R;
import com.dorbenor.player.autovolume.PlayerListener;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.autovolume.TaskHelper;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.prefs.PrefsManager;
import com.dorbenor.player.receiver.VolumeBroadcast;
import com.dorbenor.player.util.FadeController;
import com.dorbenor.player.util.MediaUtils;
import com.dorbenor.player.util.NotificationHelper;
import com.dorbenor.player.util.PlaybackQueue;
import com.dorbenor.player.util.PlayerSettings;
import com.dorbenor.player.util.SortCriteria;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Background service which plays the music queue, even if the application is closed.
 */
public class BackgroundSoundService extends Service implements LocationSpeedTracker
        .TrackerHost, PlaybackQueue {

    //Current media playing
    private SimpleExoPlayer player;
    //Current Playing Queue and index
    private ArrayList<Song> queue;
    /**
     * Index into queue of the song to play. It can be out of range when set, because
     * prepareAndPlay clamps it, and it is saved under "ARG_INDEX" once a song has loaded.
     */
    private int queueIndex;

    /**
     * The same binder is returned to every client; through it a client sets the listener and
     * reaches this service as TrackerHost and PlaybackQueue.
     */
    private LocalBinder binder = new LocalBinder();
    //UI listener
    private PlayerListener listener;

    // Auto MODE Related
    private LocationSpeedTracker autoMode;
    /**
     * Null means no notification has been built yet. updateNotification(true) creates it on first
     * use, and several callbacks refresh the notification only while it is non-null. stop, the
     * "CMD_STOP_CMD_STOP" action and updateNotification(false) drop it again.
     */
    private NotificationHelper notificationHelper;

    //Current playing Song
    private Song currentSong;

    /**
     * Set only while setHeadsetReceiver(true) has registered it; setHeadsetReceiver unregisters it
     * and nulls it before any new registration.
     */
    private BroadcastReceiver headsetReceiver;

    //Media Key Receiver
    private ComponentName mediaButtonReceiver;
    //Shuffle Logic...
    private ArrayList<Integer> shuffleOrder;

    //True while a fade-in is running
    private boolean transitioning;

    //for phone call.
    private boolean inCall;
    //app in background
    private boolean inBackground;
    //for transient focus change
    private boolean focusLost;
    //Current and silent volume levels
    private float volume = 1.0f;
    /**
     * Level every fade-out and pause fades to, and the level a fade-in starts from.
     */
    private float silentVolume = 0.0f;
    //auto Started
    private boolean autoModeOn;

    /**
     * Static and weak so the static handleKeyEvent can reach the running service without keeping
     * it alive. It is set in onCreate and cleared in onDestroy.
     */
    private static WeakReference<BackgroundSoundService> instanceRef;
    // Missing files skipped in a row by prepareAndPlay.
    private int missingTried;

    /**
     * Returns a Boolean object: null means no live service could be reached, while false means the
     * service was reached but did not act on the key.
     */
    public static Boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // We allow the garbage collector the option to destroy the service since it may not be running
        if (instanceRef != null) {
            BackgroundSoundService service = instanceRef.get();
            if (service != null) {
                return service.dispatchKeyEvent(keyCode, event);
            }
        }
        return null;
    }

    //Fade the player's volume towards endLevel
    private synchronized void fadeVolume(SimpleExoPlayer target, float endLevel,
                            long duration, final TaskCallback callback) {
        // Every caller in this file passes a callback, but the player itself may be null, for
        // example when focus changes before any song was prepared.
        if (target == null){
            return;
        }
        // A duration of zero or less, such as the 0 that pause passes, becomes a 100 ms fade.
        final long delay = duration > 0 ? duration : 100;
        // The fade is split into 100 ticks, so a 2000 ms fade ticks every 20 ms.
        long tickInterval = (long) (delay / 100f);
        final float endValue = endLevel;
        final float startVolume = target.getVolume();
        // The timer runs for 1.5 times the fade, for example 3000 ms for a 2000 ms fade. This
        // leaves room for the 100 ticks, and the tick loop normally reaches the target and calls
        // onFinish itself.
        long progressTime = (long) (delay * 1.5f);

        // The target is capped at the user volume and floored at zero, so a fade can never raise
        // the player above volume. fadeController's fadeTo sets volume first for this reason.
        if (endLevel > volume) {
            endLevel = volume;
        } else if (endLevel < 0f) {
            endLevel = 0f;
        }

        // The direction compares the start with the requested level. Each step is one hundredth of
        // the distance to the capped level, so fading from 1.0 to 0.0 moves 0.01 per tick.
        final boolean mustIncrease = startVolume < endValue;
        final float stepSize = Math.abs(startVolume - endLevel) / 100;
        final float endVolume = endLevel;

        new CountDownTimer(progressTime, tickInterval) {
            float soundLevel = startVolume;

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (mustIncrease) {
                        soundLevel += stepSize;
                    } else {
                        soundLevel -= stepSize;
                    }

                    target.setVolume(soundLevel);

                    //Cancel any future tasks
                    if (mustIncrease && soundLevel >= endVolume || !mustIncrease && soundLevel <= endVolume || inCall) {
                        cancel();
                        onFinish();
                    }
                } catch (Exception e) {
                    // If the player fails, for example because it was already released, the fade
                    // ends but still reports completion, so the caller's follow-up steps still
                    // run.
                    e.printStackTrace();
                    cancel();
                    callback.onComplete(true);
                }
            }

            @Override
            public void onFinish() {
                // Snaps to the exact target to drop rounding left by the steps. During a call, the
                // service's current player (not necessarily target) is paused once the fade ends.
                target.setVolume(endVolume);
                if (inCall && BackgroundSoundService.this.isPlaying()) {
                    target.setPlayWhenReady(false);
                }
                // There is no null check here; every caller in this file supplies a callback.
                callback.onComplete(true);
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the binder; the service keeps running after unbinding because
        // onStartCommand returns START_STICKY.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so media keys can reach the service while the queue is still loading.
        instanceRef = new WeakReference<>(this);

        // Restores the saved queue in the background. On success with a list it also restores the
        // saved index and shuffle order. On failure it falls back to loading all tracks.
        // Listeners, focus and media buttons are set up by initPlayback only after one of these
        // paths runs.
        MediaUtils.loadQueueAsync(new TaskCallback() {
            @Override
            public void setResult(Object result) {
                TaskHelper.setResult(this, result);
            }

            @Override
            public Object getResult() {
                return TaskHelper.getResult(this);
            }

            @Override
            public void onProgressUpdate() {
                TaskHelper.reportProgress(this);
            }

            @Override
            public void onComplete(boolean success) {
                if (success) {
                    //noinspection unchecked
                    if (this.getResult() instanceof ArrayList) {
                        queue = (ArrayList<Song>) this.getResult();
                        // Saved index of the last loaded song, with 0 when nothing was saved.
                        queueIndex = PrefsManager.getInstance().getInt("ARG_INDEX", 0);

                        // The shuffle order loads after the queue, because its entries are indices
                        // into that queue. The listener hears about the queue once this load ends,
                        // whether it succeeded or not.
                        MediaUtils.loadShuffleListAsync(new TaskCallback() {
                            @Override
                            public void setResult(Object result) {
                                TaskHelper.setResult(this, result);
                            }

                            @Override
                            public Object getResult() {
                                return TaskHelper.getResult(this);
                            }

                            @Override
                            public void onProgressUpdate() {
                                TaskHelper.reportProgress(this);
                            }

                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    //noinspection unchecked
                                    shuffleOrder = (ArrayList<Integer>) this.getResult();
                                }
                                if (listener != null) {
                                    listener.onQueueChanged(queue, queueIndex);
                                }
                            }
                        });

                        // Runs right away, without waiting for the shuffle list to finish loading.
                        initPlayback();
                    }

                } else {
                    // Fallback when no saved queue could be read: every track, with the index
                    // still at its default.
                    MediaUtils.loadTracksAsync(BackgroundSoundService.this, SortCriteria.ALL, new TaskCallback() {
                        @Override
                        public void setResult(Object result) {
                            TaskHelper.setResult(this, result);
                        }

                        @Override
                        public Object getResult() {
                            return TaskHelper.getResult(this);
                        }

                        @Override
                        public void onProgressUpdate() {
                            TaskHelper.reportProgress(this);
                        }

                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                //noinspection unchecked
                                queue = (ArrayList<Song>) this.getResult();
                                if (listener != null) {
                                    listener.onQueueChanged(queue, queueIndex);
                                }
                            }
                            // Runs even if this load failed, so receivers and focus are registered
                            // even though queue may still be null.
                            initPlayback();
                        }
                    });

                }
            }
        });

        // The tracker drives volume and play or pause through fadeController, so its decisions act
        // on this service's player.
        autoMode = new LocationSpeedTracker(this, fadeController);

        // appStateListener switches between foreground and background handling when the app's
        // visibility changes.
        MyApplication.getInstance().setListener(appStateListener);
    }

    @Override
    //Dispose Appropriate Handlers
    public void onDestroy() {

        // The fade runs on a timer, so the player is stopped and released when the fade ends,
        // after this method has returned.
        fadeOutPlayer(player, PlayerSettings.getShutDownInMilliseconds(), null);
        setPhoneListening(false);
        setHeadsetReceiver(false);
        // Tracking must be stopped before autoMode is nulled; onTrackingChanged does nothing once
        // autoMode is null.
        onTrackingChanged(false);

        autoMode = null;
        MyApplication.getInstance().setListener(null);
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            manager.abandonAudioFocus(audioFocusListener);
        }
        // Leaves the foreground state, removes the notification and drops the helper.
        updateNotification(false);

        setMediaButtonReceiver(false);
        //dispose weak reference
        if (instanceRef != null) {
            instanceRef.clear();
            instanceRef = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Shared callback for intent commands. It ignores completion, and its result is
                // whatever TaskHelper holds for it, which prepareAndPlay reads as a possible
                // crossfade length.
                final TaskCallback plain = new TaskCallback() {
                    @Override
                    public void setResult(Object result) {
                        TaskHelper.setResult(this, result);
                    }

                    @Override
                    public Object getResult() {
                        return TaskHelper.getResult(this);
                    }

                    @Override
                    public void onProgressUpdate() {
                        TaskHelper.reportProgress(this);
                    }

                    @Override
                    public void onComplete(boolean success) {

                    }
                };

                switch (action) {
                    case "ACTION_KEY":
                        // The same key handling as media buttons, for key events delivered inside
                        // an intent.
                        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (keyEvent != null) {
                            dispatchKeyEvent(keyEvent.getKeyCode(), keyEvent);
                        }
                        break;
                    case "CMD_STOP_CMD_STOP":
                        // Cleared before stop so the fade-out callback does not repost the
                        // notification while the service stops.
                        notificationHelper = null;
                        stop(plain);
                        break;
                    case "ACTION_PLAY":
                        // A queue plus an index replaces the queue and plays that index. An index
                        // alone jumps within the current queue. With neither, playback resumes.
                        if (intent.hasExtra("ARG_QUEUE") && intent.hasExtra("ARG_INDEX")) {
                            // Unchecked cast of a serialized extra; a missing or different extra
                            // would fail at playQueue.
                            ArrayList<Song> queue = (ArrayList<Song>) intent.getSerializableExtra("ARG_QUEUE");
                            playQueue(queue, intent.getIntExtra("ARG_INDEX", 0), plain);
                        } else {
                            if (intent.hasExtra("ARG_INDEX")) {
                                playAt(intent.getIntExtra("ARG_INDEX", 0), plain);
                            } else {
                                play(plain);
                            }
                        }
                        break;
                    case "ACTION_PAUSE":
                        pause(plain);
                        break;
                    case "ACTION_PREV":
                        previous(plain);
                        break;
                    case "ACTION_NEXT":
                        next(plain);
                        break;
                    case "ACTION_FF":
                        fastForward();
                        break;
                    case "ACTION_REW":
                        rewind();
                        break;
                }
            } else {//Started without an action
                // A start without an action comes from onBackground's startForegroundService. From
                // Android O on, such a start must be followed by startForeground, which
                // updateNotification(true) does when a song is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    updateNotification(true);
                }
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the check above skips.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the UI listener so callbacks stop reaching an unbound client.
        listener = null;
        return super.onUnbind(intent);
    }

    @Override
    public boolean play(TaskCallback callback) {
        // Resume fades in over the control duration; pause passes 0, which fadeVolume turns into
        // 100 ms.
        return setPaused(false, PlayerSettings.getControlMusicInMilliSeconds(), callback);
    }

    @Override
    public boolean pause(TaskCallback callback) {
        return setPaused(true, 0, callback);
    }

    @Override
    public boolean playAt(int position, TaskCallback callback) {
        // The index is set first because prepareAndPlay reads queueIndex. It is put back if
        // nothing was started, and prepareAndPlay may still clamp it on success.
        int prev = queueIndex;
        queueIndex = position;
        boolean done = prepareAndPlay(false, callback);
        if (!done) {
            queueIndex = prev;
        }
        return done;
    }

    @Override
    public boolean previous(TaskCallback callback) {
        int prev = queueIndex;
        // In shuffle mode, previous also takes the next shuffled index, because getNextIndex
        // ignores the direction there.
        queueIndex = getNextIndex(false);
        boolean done = prepareAndPlay(false, callback);
        if (!done) {
            queueIndex = prev;
        }
        return done;
    }

    @Override
    public boolean next(TaskCallback callback) {
        int prev = queueIndex;
        queueIndex = getNextIndex(true);
        boolean done = prepareAndPlay(false, callback);
        if (!done) {
            queueIndex = prev;
        }
        return done;
    }

    @Override
    public void stop(TaskCallback callback) {
        // The fade keeps its own reference to the old player and releases it when done. Nulling
        // player right away means a later play builds a fresh player.
        currentSong = null;
        fadeOutPlayer(player, PlayerSettings.getShutDownInMilliseconds(), callback);
        player = null;
        // Stops the service; the fade-out timer started above still finishes.
        stopSelf();
        notificationHelper = null;
    }

    @Override
    public boolean seekTo(long msec) {
        if (player != null) {
            // Negative targets and targets past the value returned by player.getDuration() are rejected
            // instead of passed to the player.
            if (msec < 0) {
                return false;
            }

            try {
                // Positions past the reported duration return false.
                if (msec > player.getDuration()) {
                    return false;
                }
                player.seekTo(msec);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        return false;
    }

    //Seek relative to the current position while playing
    private boolean seekBy(long offset, boolean forward) {
        if (isPlaying()) {
            try {
                // For example, at 30000 ms a 10000 ms rewind seeks to 20000. Rewinding within the
                // first 10 s gives a negative target, which seekTo rejects, so nothing happens.
                return seekTo(player.getCurrentPosition() + (!forward ? -offset : offset));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean fastForward() {
        return seekBy(PlayerSettings.getSeekDurationInMilliseconds(), true);
    }

    @Override
    public boolean rewind() {
        return seekBy(PlayerSettings.getSeekDurationInMilliseconds(), false);
    }

    @Override
    public boolean isPlaying() {
        // Based on playWhenReady, so this is true while buffering and during a pause fade until
        // the fade ends.
        return isPlayerPlaying(player);
    }

    @Override
    public long getPosition() {
        return (player != null ? player.getCurrentPosition() : 0);
    }

    @Override
    public int getCurrentIndex() {
        return queueIndex;
    }

    @Override
    public Song getCurrentTrack() {
        // Lazily fills currentSong from the queue when the index is in range, and returns
        // song.clone() rather than the held object.
        if (currentSong == null && queue != null && queue.size() > queueIndex && queueIndex >= 0) {
            currentSong = queue.get(queueIndex);
        }

        if (currentSong != null) {
            return (Song) currentSong.clone();
        }

        return null;
    }

    @Override
    public ArrayList<Song> getTracks() {
        ArrayList<Song> list = new ArrayList<>();
        if (queue != null) {
            for (Song song : queue) {
                // Updates the selected flag on the queue's own songs, matching the current song by
                // equals, then returns clones of them.
                if (currentSong != null && currentSong.equals(song)) {
                    song.setSelected(true);
                } else if (song.isSelected()) {
                    song.setSelected(false);
                }

                list.add((Song) song.clone());
            }
        }
        return list;
    }

    /**
     * A null list is ignored. A new queue invalidates the shuffle order, so it is cleared in
     * memory and in storage. The listener receives the list itself, not clones.
     */
    public void setQueue(ArrayList<Song> songs) {
        if (songs != null) {
            queue = songs;
            MediaUtils.saveJsonAsync("ARG_QUEUE", songs, null);
            //Clear shuffle order
            shuffleOrder = null;
            MediaUtils.saveJsonAsync("ARG_SHUFFLE_LIST", null, null);

            if (listener != null) {
                listener.onQueueChanged(songs, queueIndex);
            }
        }
    }

    @Override
    public int addTracks(ArrayList<Song> songs) {
        int index;
        boolean changed = false;
        // queue must already exist. An empty list returns -1 and saves nothing.
        if (!songs.isEmpty()) {
            int id = -1;
            for (Song song : songs) {
                // id ends as the existing index of the last song in the list, or -1 when that song
                // was new. For [A new, B at 3] the result is 3; for [B, A] it is -1.
                index = queue.indexOf(song);
                id = index;
                if (index < 0) {
                    if (queue.add(song)) {
                        if (!changed) changed = true;
                        if (shuffleOrder != null) {
                            // A new song gets its index appended to the shuffle order so it can
                            // still be drawn in this pass.
                            shuffleOrder.add(queue.size() - 1);
                        }
                    }
                }
            }

            if (changed && listener != null) {
                listener.onQueueChanged(getTracks(), queueIndex);
            }

            // The queue is saved even when every song was already present.
            saveQueueState(-1);

            return id;
        }
        return -1;
    }

    @Override
    public boolean removeAt(int position) {
        // Positions outside the queue return false and change nothing.
        if (queue.size() > position && position >= 0) {
            queue.remove(position);
            // Passing the removed position lets saveQueueState shift the shuffle indices above it
            // and find the current song's new index.
            saveQueueState(position);
            return true;
        }

        return false;
    }

    @Override
    public boolean moveTrack(int sourcePosition, int destinationPosition) {
        // Both positions must be in range and different.
        if (queue.size() > sourcePosition && queue.size() > destinationPosition
                && sourcePosition >= 0 && destinationPosition >= 0 && sourcePosition != destinationPosition) {
            // Adjacent swaps move one song and shift the ones between, like a remove and insert.
            // For [A,B,C,D], moving 1 to 3 swaps (1,2) then (2,3), giving [A,C,D,B].
            if (sourcePosition < destinationPosition) {
                for (int i = sourcePosition; i < destinationPosition; i++) {
                    Collections.swap(queue, i, i + 1);
                }
            } else {
                for (int i = sourcePosition; i > destinationPosition; i--) {
                    Collections.swap(queue, i, i - 1);
                }
            }

            // -1 tells saveQueueState that nothing was removed, so it only follows the current
            // song to its new index.
            saveQueueState(-1);

            return true;
        }

        return false;
    }

    public boolean playQueue(final ArrayList<Song> queue, int queueIndex, final TaskCallback callback) {
        // Only replace and persist the queue when it differs from the old one
        ArrayList<Song> old = this.queue;
        // Queue and index are replaced before the comparison; only saving and clearing the shuffle
        // order depend on it.
        this.queue = queue;
        this.queueIndex = queueIndex;
        // A missing old queue counts as different. Otherwise the queues must have the same size
        // and songs equal at each position.
        boolean sameQueue = old != null;
        if (sameQueue) {
            if (old.size() != queue.size()) {
                sameQueue = false;
            } else {
                Song oldSong, newSong;
                for (int i = 0; i < old.size(); ++i) {
                    oldSong = old.get(i);
                    newSong = queue.get(i);
                    if (!newSong.equals(oldSong)) {
                        sameQueue = false;
                        break;
                    }
                }
            }
        }

        if (!sameQueue) {
            // Only a changed queue is saved, which also clears the shuffle order. Replaying the
            // same list keeps the shuffle pass going.
            setQueue(queue);
        }
        return prepareAndPlay(false, callback);
    }

    @Override
    public boolean onTrackingChanged(boolean state) {
        // Returns the resulting flag. Without a tracker the flag is returned unchanged. Starting
        // while speakers are missing only shows a toast.
        if (autoMode != null) {
            if (state) {
                if (speakersMissing) {
                    Toast.makeText(this, "Please connect external speakers before " +
                            "starting Auto mode", Toast.LENGTH_LONG).show();
                } else {
                    autoMode.start();
                    autoModeOn = true;
                }
            } else {
                autoMode.stop();
                autoModeOn = false;
            }
        }
        return autoModeOn;
    }

    @Override
    public boolean onSpeedChange(double speedInKM, double distanceInMeter) {
        // Only the speed is shown; the distance is not passed on.
        DecimalFormat format = new DecimalFormat("#.##");
        // For example, 12.5 gives "12.5 km/hr" and 12.0 gives "12 km/hr".
        String speed = format.format(speedInKM) + " km/hr";
        if (listener != null) {
            listener.onTitleChanged(speed);
        }
        return false;
    }

    @Override
    public LocationSpeedTracker getTracker() {
        return autoMode;
    }

    @Override
    public Context getContext() {
        // The service itself is the Context the tracker uses.
        return BackgroundSoundService.this;
    }

    //Returns:
    // true: If the listener successfully play next audio
    // false: There is currently no new audio to play
    private boolean prepareAndPlay(final boolean isCompleted, final TaskCallback completeCallback) {
        // No song is started during a phone call, and the caller sees false.
        if (inCall) {
            return false;
        }

        // While a fade-in runs, user-requested changes are refused and the listener is told.
        // Automatic advances (isCompleted) still pass.
        if (transitioning && !isCompleted) {
            if (listener != null) {
                listener.onChangeRefused();
            }
            return false;
        }

        //Crossfade duration requested by the callback
        long duration = PlayerSettings.getControlMusicInMilliSeconds();
        // A Long result on the callback requests a crossfade length. It is capped at 5000 ms and
        // raised to at least the control duration. For example, scheduleAutoAdvance's 12000
        // becomes 5000. With a 2000 ms control duration, 1500 becomes 2000.
        if (completeCallback != null && completeCallback.getResult() instanceof Long) {
            //Not more than 5 seconds
            if ((Long) completeCallback.getResult() > 5000) {
                duration = 5000;
            } else if ((Long) completeCallback.getResult() < PlayerSettings.getControlMusicInMilliSeconds()) {
                duration = PlayerSettings.getControlMusicInMilliSeconds();
            } else {
                duration = (Long) completeCallback.getResult();
            }
        }

        if (queue == null || queue.isEmpty()) {
            return false;
        }

        // User requests and repeat-current keep the index but clamp it into range: -1 becomes 0,
        // and an index past the end becomes the last one. A finished song moves on through
        // getNextIndex.
        if (!isCompleted || PlayerSettings.getRepeatMode() == PlayerSettings.RepeatMode.CURRENT) {
            if (queue.size() > queueIndex) {
                if (queueIndex < 0) {
                    queueIndex = 0;
                }
            } else {
                queueIndex = (queue.size() > 0 ? queue.size() - 1 : 0);
            }
        } else {
            //Update Index
            queueIndex = getNextIndex(true);
        }

        // Checked again because in shuffle mode getNextIndex returns a stored index, which may no
        // longer fit the queue.
        if (queue.size() > queueIndex && queueIndex > -1) {
            final Song song = queue.get(queueIndex);

            // If the chosen song is the one already loaded and this is a user request or repeat is
            // off, no player is built. The song resumes if paused, and the method returns false if
            // it is already playing.
            if (player != null && currentSong != null && song.getFile().getAbsolutePath().equals(currentSong.getFile().getAbsolutePath())
                    && (!isCompleted || PlayerSettings.getRepeatMode() == PlayerSettings.RepeatMode.NONE)) {
                return !isPlaying() && play(completeCallback);
            } else {
                currentSong = song;
            }

            File file = song.getFile();
            // Missing files are skipped by recursing as an automatic advance. missingTried counts
            // consecutive misses. With three missing songs, the fourth miss resets the count and
            // returns false, so this cannot loop forever.
            if (file == null || file.isDirectory() || !file.exists()) {
                //If the file is missing, try the next one, until every place in the queue was tried
                if (++missingTried > queue.size()) {
                    missingTried = 0;
                    return false;
                }
                return prepareAndPlay(true, completeCallback);
            }
            missingTried = 0;
            // The old player is kept so it can fade out once the new one is ready. player is
            // replaced now, so the rest of the service treats the new one as current.
            final SimpleExoPlayer previous = player;
            player = new SimpleExoPlayer.Builder(this).build();

            DefaultDataSourceFactory ds = new DefaultDataSourceFactory(BackgroundSoundService.this, Util.getUserAgent(BackgroundSoundService.this, getString(R.string.app_name)));
            final SimpleExoPlayer nextPlayer = player;
            // Plays the local file through a progressive source, using a user agent built from the
            // app name.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(ds).createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
            player.setMediaSource(mediaSource);
            player.prepare();
            // Copied into a final local for the listener callbacks.
            final long fadeDuration = duration;

            player.addListener(new Player.EventListener() {

                // Makes the fade-in block run once per player even if loading toggles again later.
                private boolean completed;

                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                    //Handle Queue
                    // Only the current player fades in; one already replaced, for example after
                    // it failed to load, is not started.
                    if (!isLoading && !isPlaying() && nextPlayer == player) {
                        if (!completed) {
                            if (completeCallback != null) {
                                completeCallback.onProgressUpdate();
                            }

                            // Normal speed and pitch, with silence skipping enabled.
                            nextPlayer.setPlaybackParameters(new PlaybackParameters(1, 1));
                            nextPlayer.setSkipSilenceEnabled(true);
                            // The new song fades in over 90% of the crossfade while the old one
                            // fades out over all of it. For example, 5000 ms gives a 4500 ms
                            // fade-in.
                            fadeInAndPlay(nextPlayer, (long) (fadeDuration * 0.9f), completeCallback);

                            // seekTo acts on player, which here is nextPlayer, and restores the
                            // song's saved watch time only when another player existed before.
                            if (previous != null && PlayerSettings.isMaintainLastPlayedSession()) {
                                seekTo(song.getWatchTime());
                            }
                            fadeOutPlayer(previous, fadeDuration, null);

                            //save queue state
                            PrefsManager.getInstance().putInt("ARG_INDEX", queueIndex);
                            MediaUtils.saveJsonAsync("ARG_QUEUE", queue, null);
                        }
                        completed = true;
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // A player that is no longer the current one is faded out when this state is
                    // reported. The current player only refreshes the notification in the
                    // background, and is otherwise left alone.
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        // After stop nulled player, a player that becomes ready is adopted as the
                        // current one.
                        if (player == null) {
                            player = nextPlayer;
                            return;
                        } else if (nextPlayer == player) {
                            if (inBackground) {
                                updateNotification(true);
                            }
                            return;
                        }
                        // A superseded player that reaches ready while set to play is faded out
                        // and released.
                        fadeOutPlayer(nextPlayer, fadeDuration, null);
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // A failure on the current player advances to the next song. The failed player
                    // is released either way.
                    if (nextPlayer == player) {
                        prepareAndPlay(true, completeCallback);
                    }
                    fadeOutPlayer(nextPlayer, fadeDuration, null);
                }
            });

            // The listener hears about the new song before its media has loaded.
            if (listener != null) {
                listener.onSongChanged(currentSong, queueIndex);
            }

            if (notificationHelper != null) {
                updateNotification(true);
            }

            // True means a new player was built and is loading, not that sound has started.
            return true;
        }
        return false;
    }

    private void setPaused(Boolean paused, long duration) {
        // Overload for callers that need no completion report.
        setPaused(paused, duration, null);
    }

    private boolean setPaused(Boolean paused, long duration, TaskCallback callback) {
        try {
            // A null flag means "toggle": it is taken from the current playing state. true
            // fades to pause, false starts or resumes.
            if (paused == null) {
                // A null flag toggles: a playing player gets paused and a paused one resumed.
                paused = isPlaying();
            }

            if (player != null) {
                if (paused) {
                    if (isPlaying()) {
                        // Nothing happens, and false is returned, when asked to pause a player
                        // that is not playing or to resume one that already is.
                        return pauseWithFade(player, duration, callback);
                    }
                } else {
                    if (!isPlaying()) {
                        return fadeInAndPlay(player, duration, callback);
                    }
                }
            } else if (!paused && queue != null && !queue.isEmpty()) {
                // Without a player but with a queue, a new player is built. Its onProgressUpdate
                // runs once loading ends and restores the saved "ARG_DURATION" position when
                // sessions are kept. Completion goes to the caller's callback, or else to the
                // listener as a song change.
                return prepareAndPlay(false, new TaskCallback() {
                    @Override
                    public void setResult(Object result) {
                        TaskHelper.setResult(this, result);
                    }

                    @Override
                    public Object getResult() {
                        return TaskHelper.getResult(this);
                    }

                    @Override
                    //If play is remembered
                    public void onProgressUpdate() {
                        if (PlayerSettings.isMaintainLastPlayedSession()) {
                            seekTo(PrefsManager.getInstance().getLong("ARG_DURATION", 0));
                        }
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (callback != null) {
                            callback.onComplete(success);
                        } else if (listener != null) {
                            listener.onSongChanged(currentSong, queueIndex);
                        }
                    }
                });

            } else if (!paused && !isRestricted()) {
                // Resume with nothing to play only shows a toast.
                Toast.makeText(this, "No play List Selected", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached after an exception, which is printed and swallowed.
        return false;
    }

    private boolean pauseWithFade(final SimpleExoPlayer target, long duration, final TaskCallback callback) {
        // Returns false without a player, or when the player is already paused.
        if (target == null || !isPlayerPlaying(target)) {
            return false;
        }

        fadeVolume(target, silentVolume, duration, new TaskCallback() {
            @Override
            public void setResult(Object result) {
                TaskHelper.setResult(this, result);
            }

            @Override
            public Object getResult() {
                return TaskHelper.getResult(this);
            }

            @Override
            public void onProgressUpdate() {
                TaskHelper.reportProgress(this);
            }

            @Override
            public void onComplete(boolean success) {
                // The player stops only after the fade ends, so isPlaying stays true during the
                // fade.
                target.setPlayWhenReady(false);

                if (target == player && listener != null) {
                    listener.onPaused();
                }

                if (notificationHelper != null) {
                    updateNotification(true);
                }

                if (callback != null) {
                    callback.onComplete(success);
                }

                //save state
                PrefsManager.getInstance().putLong("ARG_DURATION", target.getCurrentPosition());
            }
        });

        return true;
    }

    private boolean fadeInAndPlay(final SimpleExoPlayer target, long duration, final TaskCallback callback) {
        // Refused during a call, or when the player is already set to play.
        if (inCall || isPlayerPlaying(target)) {
            return false;
        }
        //silent sound first
        target.setVolume(silentVolume);

        fadeVolume(target, volume, duration, new TaskCallback() {
            @Override
            public void setResult(Object result) {
                TaskHelper.setResult(this, result);
            }

            @Override
            public Object getResult() {
                return TaskHelper.getResult(this);
            }

            @Override
            public void onProgressUpdate() {
                TaskHelper.reportProgress(this);
            }

            @Override
            public void onComplete(boolean success) {
                transitioning = false;
                if (target == player && listener != null) {
                    listener.onPlaying();
                }

                if (notificationHelper != null) {
                    updateNotification(true);
                }

                if (callback != null) {
                    callback.onComplete(success);
                }
            }
        });

        // Playback and the auto-advance timer start right after the fade begins. Resuming a paused
        // player therefore starts a new timer, since the old one cancels itself while paused.
        if (!isPlayerPlaying(target)) {
            target.setPlayWhenReady(true);
            scheduleAutoAdvance(target);
        }
        // Cleared in the fade callback above, which runs later on the timer; until then
        // prepareAndPlay refuses user changes.
        transitioning = true;
        return true;
    }

    private void fadeOutPlayer(final SimpleExoPlayer target, long duration, final TaskCallback callback) {
        if (target != null) {
            fadeVolume(target, silentVolume, duration, new TaskCallback() {
                @Override
                public void setResult(Object result) {
                    TaskHelper.setResult(this, result);
                }

                @Override
                public Object getResult() {
                    return TaskHelper.getResult(this);
                }

                @Override
                public void onProgressUpdate() {
                    TaskHelper.reportProgress(this);
                }

                @Override
                public void onComplete(boolean success) {
                    // A faded-out player is stopped and released and cannot be reused.
                    target.setPlayWhenReady(false);
                    target.stop();
                    target.release();

                    // Only the current player's fade-out tells the listener and clears the saved
                    // position; a crossfaded previous player does neither.
                    if (target == player) {
                        if (listener != null) {
                            listener.onStopped();
                        }
                        PrefsManager.getInstance().putLong("ARG_DURATION", 0);
                    }

                    if (notificationHelper != null) {
                        updateNotification(true);
                    }

                    if (callback != null) {
                        callback.onComplete(success);
                    }
                }
            });
        }
    }

    private void scheduleAutoAdvance(final SimpleExoPlayer target) {
        // Both values are fixed when playback starts. minRemaining is the share of the song left
        // when the next one starts. For example, 200000 ms with a share of 0.05 gives 10000 ms.
        long duration = target.getDuration();
        final Song song = currentSong;

        // Finished is reset here and set again only when this song reaches its auto-advance point.
        song.setFinished(false);

        final long minRemaining = (long) (duration * PlayerSettings.getMusicAutoMixingPercentage());

        // Ticks every 500 ms for the song's length.
        new CountDownTimer(duration, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    // Only the current, playing player is tracked. After a pause or a replacement,
                    // the tick falls through to cancel() and the timer ends.
                    if (isPlayerPlaying(target) && player == target) {
                        long position = target.getCurrentPosition();
                        // Remaining time is measured against the duration read at start.
                        long remaining = duration - position;

                        if (listener != null) {
                            listener.onTimeUpdate(position, remaining);
                        }

                        // Until the threshold is reached, the position is stored as the song's
                        // watch time and ticking continues.
                        if (remaining > minRemaining) {
                            song.setWatchTime(position);
                            return;
                        }

                        // At the threshold the advance runs early by hand, and cancel() below
                        // keeps the timer from running it again.
                        onFinish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cancel();
            }


            @Override
            public void onFinish() {
                TaskCallback callback = new TaskCallback() {
                    @Override
                    public void setResult(Object result) {
                        TaskHelper.setResult(this, result);
                    }

                    @Override
                    public Object getResult() {
                        return TaskHelper.getResult(this);
                    }

                    @Override
                    public void onProgressUpdate() {
                        TaskHelper.reportProgress(this);
                    }

                    @Override
                    public void onComplete(boolean success) {

                    }
                };
                // The threshold doubles as the requested crossfade, which prepareAndPlay caps to
                // 5000 ms.
                callback.setResult(minRemaining);
                if (!prepareAndPlay(true, callback)) {
                    // With no next song, the current one fades to a pause over that same time.
                    setPaused(true, minRemaining, null);
                }
                song.setWatchTime(0);
                // counted as a play when the queue is saved
                song.setFinished(true);

            }
        }.start();

        // Only the current player announces its start and refreshes the notification.
        if (target == player && listener != null) {
            listener.onTrackStarted(queueIndex);
        }

        if (notificationHelper != null) {
            updateNotification(true);
        }
    }

    private void setPhoneListening(boolean listen) {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // The old registration is always removed first, so enabling twice does not register
            // twice and false only unregisters.
            if (phoneListener != null) {
                try {
                    telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (listen) {
                telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Ringing and an active call both set inCall. That stops running fades and blocks
                // new songs and fade-ins until the phone is idle again.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };


    private void setHeadsetReceiver(boolean listen) {
        // Any earlier receiver is removed first, so calling this again never leaves two
        // registered.
        if (headsetReceiver != null) {
            try {
                unregisterReceiver(headsetReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            headsetReceiver = null;
        }

        if (listen) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            // Highest priority so this receiver hears these broadcasts before others where
            // ordering applies.
            intentFilter.setPriority(Integer.MAX_VALUE);

            headsetReceiver = new HeadsetReceiver();
            registerReceiver(headsetReceiver, intentFilter);
        }
    }

    private boolean isPlayerPlaying(SimpleExoPlayer player) {
        if (player != null) {
            try {
                // Reads playWhenReady rather than the playback state, and any failure counts as
                // not playing.
                if (player.getPlayWhenReady()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private int getNextIndex(boolean next) {
        // Starts from the current index, which is returned unchanged when there is no queue.
        int index = getCurrentIndex();
        if (queue != null && !queue.isEmpty()) {
            if (PlayerSettings.isShuffleTrack()) {
                if (shuffleOrder == null) {
                    shuffleOrder = new ArrayList<>();
                }

                // A shuffle pass draws each index once. When the order runs empty it is refilled
                // with every index and shuffled again, and the remaining draws are saved.
                if (shuffleOrder.isEmpty()) {
                    for (int i = 0; i < queue.size(); i++) {
                        shuffleOrder.add(i);
                    }
                    Collections.shuffle(shuffleOrder);
                }

                index = shuffleOrder.remove(0);

                MediaUtils.saveJsonAsync("ARG_SHUFFLE_LIST", shuffleOrder, null);
            } else {
                if (next) {
                    // Without shuffle, the index moves one step in the requested direction.
                    index = queueIndex + 1;
                } else {
                    index = queueIndex - 1;
                }

                // Clamped: -1 becomes 0. Past the end it wraps to 0 only when moving forward with
                // repeat-all, and otherwise stays on the last index. With 5 songs at index 4, next
                // gives 0 under repeat-all and 4 otherwise.
                if (queue.size() > index) {
                    if (index < 0) {
                        index = 0;
                    }
                } else if (next && PlayerSettings.getRepeatMode() == PlayerSettings.RepeatMode.ALL && queue.size() <= index) {
                    index = 0;
                } else {
                    index = (queue.size() > 0 ? queue.size() - 1 : 0);
                }
            }
        }

        return index;
    }

    private void saveQueueState(int removedIndex) {
        // currIndex keeps the current song's index from before the change.
        int currIndex = -1;
        boolean freshQ = false;
        if (currentSong != null) {
            currIndex = queueIndex;

            // The index follows the current song to its new place after a move, add or removal,
            // and becomes -1 if the song is gone.
            queueIndex = queue.indexOf(currentSong);

            PrefsManager.getInstance().putInt("ARG_INDEX", queueIndex);

            // -1 means nothing was removed. The current song's new index is then used instead, and
            // freshQ marks this case.
            if (removedIndex == -1) {
                removedIndex = queueIndex;
                freshQ = true;
            }
        }

        MediaUtils.saveJsonAsync("ARG_QUEUE", queue, null);
        // The same queue is saved under two keys.
        MediaUtils.saveJsonAsync("CURRENT_MODIFIED_PLAYLIST", queue, null);

        boolean shuffleChanged = false;
        // The index is dropped from the shuffle order. In the freshQ case the old index is
        // appended in its place. For example, if the current song moved from 2 to 5 with order
        // [5,1], the order becomes [1,2].
        if (shuffleOrder != null && shuffleOrder.contains(removedIndex)) {
            Integer removed = shuffleOrder.remove(shuffleOrder.indexOf(removedIndex));
            if (freshQ && removed != null && currIndex >= 0 && removed == removedIndex) {
                shuffleOrder.add(currIndex);
            }
            shuffleChanged = true;
        }
        // The songs after a removed one move up a place, and so do their indices.
        if (shuffleOrder != null && !freshQ && removedIndex >= 0) {
            // For example, after removing position 2, the order [4,1,3] becomes [3,1,2].
            for (int i = 0; i < shuffleOrder.size(); i++) {
                if (shuffleOrder.get(i) > removedIndex) {
                    shuffleOrder.set(i, shuffleOrder.get(i) - 1);
                }
            }
            shuffleChanged = true;
        }
        // Saved once after both changes: two saves run on the pool and either could land last.
        if (shuffleChanged) {
            MediaUtils.saveJsonAsync("ARG_SHUFFLE_LIST", shuffleOrder, null);
        }
    }

    private void initPlayback() {
        // Calls and headset changes are watched before focus is requested. Media buttons are taken
        // only if focus is granted.
        setPhoneListening(true);
        setHeadsetReceiver(true);
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            int result = manager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                setMediaButtonReceiver(true);
            }
        }
    }

    //Media Key Receiver
    private void setMediaButtonReceiver(boolean register) {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            // Any earlier registration is dropped first, so registering again replaces it.
            if (mediaButtonReceiver != null) {
                try {
                    manager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (register) {
                try {
                    // Media buttons are routed to the VolumeBroadcast receiver component.
                    mediaButtonReceiver = new ComponentName(this, VolumeBroadcast.class);
                    manager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mediaButtonReceiver != null) {
                mediaButtonReceiver = null;
            }
        }
    }

    public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
        final TaskCallback plain = new TaskCallback() {
            @Override
            public void setResult(Object result) {
                TaskHelper.setResult(this, result);
            }

            @Override
            public Object getResult() {
                return TaskHelper.getResult(this);
            }

            @Override
            public void onProgressUpdate() {
                TaskHelper.reportProgress(this);
            }

            @Override
            public void onComplete(boolean success) {

            }
        };
        // Returns the action's result. Unknown keys return false so the caller can pass them on.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK: // Fall-through on purpose
                if (isPlaying()) {
                    return pause(plain);
                } else {
                    return play(plain);
                }
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return pause(plain);
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return play(plain);
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return next(plain);
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return previous(plain);
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return fastForward();
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return rewind();
        }

        return false;
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        // The last change decides whether a focus gain restores a ducked volume. pendingRunnable
        // is the delayed resume that any newer change cancels.
        private int lastFocusChange;
        private Runnable pendingRunnable;
        private Handler handler;

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (handler == null) {
                handler = new Handler();
            }

            // Any new focus change cancels a resume that is still waiting.
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // The system tells you to lower the volume
                    if (!focusLost) {
                        focusLost = isPlaying();
                    }

                    // Ducks to a share of volume, for example 1.0 times 0.2 gives 0.2. The volume
                    // field is unchanged, so the gain branch can fade back to it.
                    fadeVolume(player, (volume * PlayerSettings.getMusicDuckVolumePercentage()),
                            PlayerSettings.getSystemNotificationDuckTimeInMilliSeconds(), new TaskCallback() {
                                @Override
                                public void setResult(Object result) {
                                    TaskHelper.setResult(this, result);
                                }

                                @Override
                                public Object getResult() {
                                    return TaskHelper.getResult(this);
                                }

                                @Override
                                public void onProgressUpdate() {
                                    TaskHelper.reportProgress(this);
                                }

                                @Override
                                public void onComplete(boolean success) {
                                    System.out.println("BackgroundSoundService.done");
                                }
                            });

                    break;
                // Short and long losses are handled alike: the flag is recorded once and playback
                // is paused.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (!focusLost) {
                        focusLost = isPlaying();
                        pause(null);
                    } else {
                        pause(null);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Loss of audio focus for a long time
                    if (!focusLost) {
                        focusLost = isPlaying();
                        pause(null);
                    } else {
                        pause(null);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    //Restore the volume after ducking
                    if (lastFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        fadeVolume(player, volume, PlayerSettings.getRePlayMusicInMilliSeconds(), new TaskCallback() {
                            @Override
                            public void setResult(Object result) {
                                TaskHelper.setResult(this, result);
                            }

                            @Override
                            public Object getResult() {
                                return TaskHelper.getResult(this);
                            }

                            @Override
                            public void onProgressUpdate() {
                                TaskHelper.reportProgress(this);
                            }

                            @Override
                            public void onComplete(boolean success) {
                                System.out.println("BackgroundSoundService.done");
                            }
                        });
                    }

                    // An application gains focus
                    handler.postDelayed(pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (focusLost) {
                                setPaused(false, (long) (PlayerSettings.getRePlayMusicInMilliSeconds() * 1.5f));
                            }
                            focusLost = false;
                        }
                    }, PlayerSettings.getRePlayMusicInMilliSeconds());

                    break;
            }

            lastFocusChange = focusChange;
        }
    };

    //APP FOREGROUND MONITOR
    private MyApplication.ForegroundListener appStateListener = new MyApplication.ForegroundListener() {
        @Override
        public void onForeground() {
            // In the foreground the notification is removed and tracking is told it is not in the
            // background.
            inBackground = false;
            updateNotification(false);
            getTracker().refreshTracking(false);
        }

        @Override
        public void onBackground() {
            inBackground = true;

            // From Android O on, the action-less startForegroundService intent makes
            // onStartCommand post the notification. Older versions post it directly below.
            if (BackgroundSoundService.this.isPlaying()) {
                //Start Foreground Service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent notificationIntent = new Intent(BackgroundSoundService.this, BackgroundSoundService.class);
                    startForegroundService(notificationIntent);
                }
                BackgroundSoundService.this.updateNotification(true);
            }
            getTracker().refreshTracking(true);
        }
    };

    private void updateNotification(boolean on) {
        if (on) {
            // Nothing is shown without a current song.
            if (currentSong != null) {
                String title = MediaUtils.truncateAtWord(currentSong.getTitle(), 15);
                // For example, a volume of 0.75 becomes "75".
                String volumePercent = String.valueOf((int) (volume * 100));
                String label = MediaUtils.truncateAtWord(currentSong.getLabel(), 30);
                Bitmap art = MediaUtils.loadThumbnail(this, currentSong, 0, 0);
                Notification notification = null;
                // The first call builds the notification and goes foreground. Later calls update
                // it, and while paused they show it but leave the foreground state with the
                // notification kept.
                if (notificationHelper == null) {
                    notificationHelper = new NotificationHelper();
                    notification = notificationHelper.buildNotification(this, title,
                            label, volumePercent, art, isPlaying());
                } else {
                    notification = notificationHelper.updateNotification(this, title, label, volumePercent, art, isPlaying());

                    if (!isPlaying()) {
                        notificationHelper.show(notification);
                        stopForeground(false);
                        return;
                    }
                }

                // Notification id 1 is used for the foreground state.
                startForeground(1, notification);
            }
        } else {
            // Turning off removes the notification and drops the helper, so the next call builds a
            // new one.
            stopForeground(true);
            notificationHelper = null;
        }
    }

    //Switch speakers Logic
    private boolean speakersMissing = true;
    private FadeController fadeController = new FadeController() {
        @Override
        protected void fadeTo(float endLevel, long duration) {
            // volume is set before the fade because fadeVolume caps every target at volume;
            // without this, a raise would stop at the old level.
            volume = endLevel;
            fadeVolume(player, endLevel, duration, new TaskCallback() {
                @Override
                public void setResult(Object result) {
                    TaskHelper.setResult(this, result);
                }

                @Override
                public Object getResult() {
                    return TaskHelper.getResult(this);
                }

                @Override
                public void onProgressUpdate() {
                    TaskHelper.reportProgress(this);
                }

                @Override
                public void onComplete(boolean success) {
                    System.out.println("BackgroundSoundService.done");
                }
            });
        }

        @Override
        protected void setActive(boolean active) {
            if (listener != null) {
                listener.onAutoModeChanged(active);
            }
        }

        @Override
        protected void setFadeState(boolean state, float volume) {
            // The requested volume is stored first, so the following pause or resume uses it as
            // its level.
            BackgroundSoundService.this.volume = volume;
            if (state) {
                pause(null);
            } else {
                play(null);
            }
        }

        @Override
        protected boolean canStart() {
            // The tracker may start only while music is playing.
            return BackgroundSoundService.this.isPlaying();
        }
    };

    private void updateSpeakerState(boolean missing) {
        // Only an active or flagged auto mode is updated. The flag is saved and put back, so a
        // stop caused by missing speakers leaves it set. A later reconnect (missing false) then
        // starts tracking again.
        speakersMissing = missing;
        if ((autoMode != null && autoMode.isTracking()) || autoModeOn) {
            boolean autoMode = this.autoModeOn;
            onTrackingChanged(!missing);
            this.autoModeOn = autoMode;
        }
    }

    public class LocalBinder extends Binder {
        public void setListener(PlayerListener listener) {
            // Only one listener is kept; a new one replaces the old, and unbinding clears it.
            BackgroundSoundService.this.listener = listener;
        }

        public LocationSpeedTracker.TrackerHost getTrackerHost() {
            return BackgroundSoundService.this;
        }

        public PlaybackQueue getPlaybackQueue() {
            return BackgroundSoundService.this;
        }
    }

    public class HeadsetReceiver extends BroadcastReceiver {

        /**
         * headsetPlugged tracks the wired headset. focusPaused holds a focus-loss flag set aside
         * while no device was connected. pendingTask is the delayed play that the next broadcast
         * cancels.
         */
        private Handler handler;
        private boolean headsetPlugged;
        private boolean focusPaused;
        private Runnable pendingTask;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (handler == null) {
                handler = new Handler();
            }

            // A new broadcast cancels any delayed play still waiting from an earlier one.
            if (pendingTask != null) {
                handler.removeCallbacks(pendingTask);
                pendingTask = null;
            }

            // deviceOut starts true and means no external output remains after this event; the
            // cases below clear it when a device is present.
            boolean deviceOut = true;

            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        deviceOut = false;
                        // A Bluetooth connection plays after the configured connection time.
                        scheduleDelayedPlay(true);
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        // If a wired headset is still plugged when Bluetooth drops, playback
                        // resumes after one second.
                        if (headsetPlugged) {
                            scheduleDelayedPlay(false);
                        }
                        break;

                    case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                        //Stop Music unconditionally.
                        pause(null);
                        return;
                    case Intent.ACTION_INPUT_METHOD_CHANGED:
                        System.out.println("HandsetBroadcastReceiver.onReceive");
                        return;//Ignore Change from Keyboard
                    case Intent.ACTION_HEADSET_PLUG:
                        //Check State
                        if (intent.getExtras() != null) {
                            // State 1 means plugged in: playback resumes with the external
                            // auto-play fade. On unplug, output counts as gone only when no
                            // Bluetooth audio is connected; if Bluetooth remains, a delayed play
                            // follows.
                            int state = intent.getExtras().getInt("state");
                            if (state == 1) {
                                setPaused(false, PlayerSettings.getExternalAutoPlayInMilliseconds());
                                headsetPlugged = true;
                                deviceOut = false;
                            } else {
                                deviceOut = !MediaUtils.isBluetoothAudioConnected();
                                if (!deviceOut) {
                                    //Just Switch
                                    scheduleDelayedPlay(false);
                                }
                                headsetPlugged = false;
                            }
                        }
                        break;
                    default:
                        // Other actions change nothing.
                        return;
                }
            }

            // Remember a focus-loss flag cleared by a device change so it can be restored
            if (isRestricted()) {
                // The pending focus resume is set aside while no device is connected, so a focus
                // gain will not restart playback on the speaker. It is brought back when a device
                // returns.
                if (deviceOut && focusLost) {
                    //Pause Triggered
                    focusLost = false;
                    focusPaused = true;
                } else if (focusPaused && !deviceOut && !focusLost) {
                    //Resume Triggered
                    focusLost = true;
                    focusPaused = false;
                }
            }

            //Not while in background
            if (!deviceOut && !inBackground) {
                setMediaButtonReceiver(true);
            }
            //Switch BackSpeakers
            updateSpeakerState(deviceOut);
        }

        private void scheduleDelayedPlay(boolean bluetooth) {
            // The task is stored in pendingTask so the next broadcast can cancel it. handler
            // exists because onReceive creates it before calling this.
            if (!isRestricted()) {
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        setPaused(false, PlayerSettings.getExternalAutoPlayInMilliseconds());
                    }
                };
                // Bluetooth waits for the configured connection time; other cases wait 1000 ms.
                handler.postDelayed(pendingTask, bluetooth ? PlayerSettings.getBluetoothConnectionTimeInMilliSeconds() : 1000);
            }
        }
    }
}
