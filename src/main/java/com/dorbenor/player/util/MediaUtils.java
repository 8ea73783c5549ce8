/*
 * Static helpers for a media player built on the Android media store: they load audio and video
 * tracks into Song lists, format labels and durations, share tracks, load thumbnails, keep a
 * renewing screen wake lock, and persist lists as JSON through PrefsManager. loadTracks merges in
 * loadVideoTracks when PlayerSettings allows it. The async loaders run on AsyncTask's thread-pool
 * executor and hand each result to a TaskCallback through setResult and then onComplete. JSON
 * lists of Song pass through mergeWatchHistory, which keeps song watch times in a separate
 * "WATCH_TIME_HISTORY" preference. The static fields hold the wake lock, its renewal runnable and
 * the pending thumbnail task for each ImageView, so that state is shared across calls.
 */
package com.dorbenor.player.util;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorbenor.player.R;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.model.PlayRecord;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.prefs.PrefsManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class MediaUtils {

    /**
     * keepScreenAwake makes this once, on its first enabling call, and reuses it for every renewal
     * post.
     */
    private static Handler            handler;
    private static Runnable           renewTask;
    /**
     * The last lock made by keepScreenAwake, kept so the next call can release it if it is still
     * held.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Keyed weakly by view and holding each task weakly, so this map keeps neither a dropped view
     * nor a finished task alive.
     */
    private static WeakHashMap<ImageView, WeakReference<AsyncTask<Song, Void, Bitmap>>> thumbnailTasks = new WeakHashMap<>();

    /**
     * Hidden songs, which loadVideoTracks marks, get a frame thumbnail from the video. Other songs
     * get the picture embedded in the file, decoded at full size. The result is null when there is
     * no embedded picture or the file cannot be read, and failures are printed rather than thrown.
     */
    public static Bitmap loadThumbnail(Context iContext, Song iSong, int pixelWidth, int pixelHeight) {
        String path = iSong.getPath();

        if (iSong.isHidden()) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);

            byte[] data = mediaMetadataRetriever.getEmbeddedPicture();

            if (data != null) {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception iE) {
            iE.printStackTrace();
        } catch (Throwable iThrowable) {
            iThrowable.printStackTrace();
            System.gc();
        } finally {
            // Released whether or not a picture was read, also when the file cannot be opened.
            try {
                mediaMetadataRetriever.release();
            } catch (Exception iE) {
                iE.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Hours appear only when the duration reaches one. For example 3725000 ms gives "01:02:05" and
     * 125000 ms gives "02:05". In the short branch the hour term is zero, so the minutes are the
     * full minute count.
     */
    public static String formatDuration(long pDuration) {

        if (TimeUnit.MILLISECONDS.toHours(pDuration) > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(pDuration),
                    TimeUnit.MILLISECONDS.toMinutes(pDuration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(pDuration)),
                    TimeUnit.MILLISECONDS.toSeconds(pDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pDuration)));
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(pDuration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(pDuration)),
                    TimeUnit.MILLISECONDS.toSeconds(pDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pDuration)));
        }
    }

    public static String getSortLabel(Song pSong, SortCriteria pCriteria) {
        return getSortLabel(pSong, pCriteria, false);
    }


    /**
     * With pIsForSort true the value is one that compares correctly: the raw title, the stored
     * seconds string or a padded duration. Otherwise it is the text shown to the user. Because a
     * null or empty value becomes "<unknown>", the result is never null and all such songs share
     * one group.
     */
    public static String getSortLabel(Song pSong, SortCriteria pCriteria, boolean pIsForSort) {
        String value = "<unknown>";

        switch (pCriteria) {

            case ALL : {
                value = pIsForSort ? pSong.getTitle() : pSong.getLabel();
                break;
            }

            case TITLE : {
                value = pSong.getRawTitle();
                break;
            }

            // getAlbum holds the ARTIST column as loadTracks and loadVideoTracks fill it, so this
            // case labels by artist.
            case ARTIST : {
                value = pSong.getAlbum();
                break;
            }

            // getArtist holds the ALBUM column as the loaders fill it, so this case labels by
            // album.
            case ALBUM : {
                value = pSong.getArtist();
                break;
            }

            // getGenre holds the DATE_ADDED column in seconds. Sorting uses that raw string, and
            // display turns it into a relative date.
            case ADDED_DATE : {
                value = pIsForSort ? pSong.getGenre() : formatRelativeDate(pSong.getGenre());
                break;
            }

            case DURATION : {
                // Zero-padded, so the string comparison of the merged audio and video sort below
                // orders durations as numbers ("90000" before "120000").
                value = pIsForSort ? String.format(Locale.ROOT, "%019d", pSong.getDuration()) : pSong.getLabel();
                break;
            }
        }

        if (value == null || value.isEmpty()) {
            value = "<unknown>";
        }

        return value;
    }

    public static String formatRelativeDate(String pTimestamp) {

        try {
            long now = System.currentTimeMillis();
            // The stored seconds are scaled to milliseconds, and the span is counted in whole
            // days. A null or non-numeric value throws, is caught and gives an empty string, which
            // getSortLabel turns into "<unknown>".
            return DateUtils.getRelativeTimeSpanString(Long.parseLong(pTimestamp) * 1000 , now, DateUtils.DAY_IN_MILLIS).toString();
        } catch (Exception iE) {
            iE.printStackTrace();
        }

        return "";
    }

    /**
     * Cuts to pMaxLength and then back to the last space, so no word is split. For example "hello
     * world foo" with 8 gives "hello wo" and then "hello". A cut with no space is kept as is, and
     * null or short strings come back unchanged.
     */
    public static String truncateAtWord(String pStr, int pMaxLength) {

        if (pStr != null && pStr.length() > pMaxLength) {
            pStr = pStr.substring(0 , pMaxLength);
            if (pStr.contains(" ")) {
                pStr = pStr.substring(0 , pStr.lastIndexOf(" "));
            }
        }

        return pStr;
    }


    /**
     * Columns are read by index, so the projection order must match the setters below. On any
     * exception the songs read so far are returned and the cursor is still closed, so the result
     * is never null.
     */
    public static ArrayList<Song> loadTracks(Context iContext, final SortCriteria pCriteria) {

        ArrayList<Song> list = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.COMPOSER};
        Cursor cursor = null;

        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Only music entries of type audio/mpeg lasting more than 60000 ms (one minute) are
            // listed.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.AudioColumns.MIME_TYPE + "= 'audio/mpeg' AND " + MediaStore.Audio.Media.DURATION + " > 60000";
            String sortOrder = pCriteria.getOrderClause();

            cursor = iContext.getContentResolver().query(uri, projection, selection, null, sortOrder);
            if (cursor != null) {
                // The result of moveToFirst is ignored. On an empty cursor isAfterLast is already
                // true, so the loop does not run.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Song info = new Song();
                    // Index 2 (ARTIST) is stored via setAlbum, 5 (DATE_ADDED) via setGenre, 7
                    // (ALBUM) via setArtist and 8 (COMPOSER) via setTrackTitle. getSortLabel reads
                    // them back under this same mapping.
                    info.setMediaId(cursor.getLong(0));
                    info.setTitle(cursor.getString(1));
                    info.setAlbum(cursor.getString(2));
                    info.setPath(cursor.getString(3));
                    info.setDisplayName(cursor.getString(4));
                    info.setGenre(cursor.getString(5));
                    info.setDuration(cursor.getLong(6));
                    info.setArtist(cursor.getString(7));
                    info.setTrackTitle(cursor.getString(8));

                    list.add(info);

                    cursor.moveToNext();
                }
            }

            if (PlayerSettings.isVideoIncluded()) {
                ArrayList<Song> videoList = loadVideoTracks(iContext, pCriteria);
                if (!videoList.isEmpty()) {
                    // Two separately sorted lists are concatenated, so the combined list must be
                    // sorted again in memory by the same criteria, with the locale's collation as
                    // the media store's COLLATE LOCALIZED.
                    list.addAll(videoList);

                    Collections.sort(list, new Comparator() {
                        private final Collator collator = Collator.getInstance();

                        @Override
                        public int compare(Object iO1, Object iO2) {
                            return compareSongs((Song)iO1, (Song)iO2);
                        }

                        public int compareSongs(Song pInfo1, Song pInfo2) {
                            int result = collator.compare(getSortLabel(pInfo1, pCriteria, true), getSortLabel(pInfo2, pCriteria, true));
                            // Descending order flips the sign of the comparison.
                            return result * (pCriteria.isAscending() ? 1 : -1);
                        }
                    });
                }
            }

        } catch (Exception iException) {
            iException.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }


    /**
     * Sends the song's media store entry as a stream extra through a chooser, which the receiver
     * may read. A song with no path shows a toast instead.
     */
    public static void shareTrack(Context iContext, Song pSong) {
        String path = pSong.getPath();
        if (path != null) {
            Uri uri = ContentUris.withAppendedId(pSong.isHidden() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pSong.getMediaId());
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType(pSong.isHidden() ? "video/*" : "audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            iContext.startActivity(Intent.createChooser(intent, iContext.getString(R.string.shareTrack)));
        } else {
            Toast toast = Toast.makeText(iContext, R.string.trackFileCurrupt, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    public static void loadTracksAsync(final Context iContext, final SortCriteria pCriteria, final TaskCallback iCallback) {
        loadGroupedTracksAsync(iContext, pCriteria, false, iCallback);
    }

    /**
     * With pGrouped false the sorted list is delivered as is. With true, songs are bucketed by
     * their display label: the first song met for each label enters the result in list order and
     * gets the bucket as its children, which includes itself. For example, artists X, X, Y give a
     * result of the first X song and the Y song, with the first holding both X songs.
     */
    public static void loadGroupedTracksAsync(final Context iContext, final SortCriteria pCriteria, final boolean pGrouped, final TaskCallback iCallback) {

        new AsyncTask<String, Void, ArrayList<Song>>() {

            protected ArrayList<Song> loadInBackground(String... iParams) {
                ArrayList<Song> list = loadTracks(iContext, pCriteria);

                if (pGrouped) {
                    Hashtable<String, ArrayList<Song>> hash = new Hashtable<>();
                    ArrayList<Song> result = new ArrayList<>();

                    for (Song song : list) {
                        // getSortLabel never returns null, which Hashtable keys require.
                        String group = getSortLabel(song, pCriteria);

                        ArrayList<Song> value = hash.get(group);

                        if (value == null) {
                            value = new ArrayList<>();
                            hash.put(group, value);
                            result.add(song);
                            song.setChildren(value);
                        }

                        value.add(song);
                    }

                    return result;
                } else {
                    return list;
                }
            }

            protected void deliver(ArrayList<Song> iSongs) {
                // setResult runs before onComplete, so the callback holds the list when it is told
                // of completion. loadTracks never returns null, so completion is reported as true.
                if (iCallback != null) {
                    iCallback.setResult(iSongs);
                    iCallback.onComplete(iSongs != null);
                }
            }

            @Override
            protected ArrayList<Song> doInBackground(String... iStrings) {
                return loadInBackground(iStrings);
            }

            @Override
            protected void onPostExecute(ArrayList<Song> iSongs) {
                deliver(iSongs);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private static int getPlaceholderIcon() {
        return R.drawable.music_icon;
    }

    // Keeps the screen on through a 10 minute wake lock.
    // While enabled, renewTask renews the wake lock every 10 minutes.
    public static synchronized void keepScreenAwake(final Context iContext, final boolean pKeepOn) {

        PowerManager pm = (PowerManager) iContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // A new wake lock object is created on each call; the one acquired earlier is kept in
            // wakeLock so it can be released here.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

            if (wl != null) {
                // The previous lock is released before it is replaced, so this method leaves at
                // most one of its locks held.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = wl;

                // A pending renewal is cancelled, so turning the wake lock off stops renewals and
                // turning it on again does not stack a second one.
                if (handler != null && renewTask != null) {
                    handler.removeCallbacks(renewTask);
                    renewTask = null;
                }

                // With pKeepOn false nothing is acquired: the old lock was released above and the
                // new one stays unheld.
                if (pKeepOn) {
                    wl.acquire(10 * 60 * 1000L);  // 10 minutes
                    // Created on the first enabling call, bound to that thread's looper; renewals
                    // run on that thread.
                    if (handler == null) {
                        handler = new Handler();
                    }

                    // Each renewal re-enters this method with true. That releases the current
                    // lock, acquires a fresh 10 minute one and posts the next renewal, timed to
                    // the new lock's timeout.
                    renewTask = new Runnable() {  // Keep track of reference
                        @Override
                        public void run() {
                            keepScreenAwake(iContext, true);
                        }
                    };

                    handler.postDelayed(renewTask, 10 * 60 * 1000L);
                }
            }
        }
    }


    public static void setThumbnail(final ImageView imageView, final Song song) {
        // A null song does nothing: the view keeps its image and any earlier task keeps running.
        if (song != null) {

            // A reused view may still have a task loading an earlier song. It is cancelled without
            // interrupting, and onBitmapReady checks isCancelled so that old bitmap is not drawn
            // over the new one.
            WeakReference<AsyncTask<Song, Void, Bitmap>> reference = thumbnailTasks.get(imageView);

            if (reference != null) {
                AsyncTask<Song, Void, Bitmap> task = reference.get();

                if (task != null) {
                    task.cancel(false);
                }
            }

            final AsyncTask task = new AsyncTask<Song, Void, Bitmap>() {

                private int viewWidth;
                private int viewHeight;


                // The size is read on the UI thread before the background load starts.
                protected void onPreExecute() {
                    viewWidth = imageView.getWidth();
                    viewHeight = imageView.getHeight();
                }


                protected Bitmap loadInBackground(Song... song) {
                    return loadThumbnail(imageView.getContext(), song[0], viewWidth, viewHeight);
                }

                @Override
                protected Bitmap doInBackground(Song... song) {
                    return loadInBackground(song);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    onBitmapReady(bitmap);
                }


                protected void onBitmapReady(Bitmap bitmap) {
                    if (!isCancelled()) {
                        if (bitmap != null) {
                            // With disk and memory caching off, Glide neither stores nor reuses
                            // this bitmap, which is decoded afresh for each call.
                            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
                            Glide.with(imageView).setDefaultRequestOptions(options).load(bitmap).listener(new RequestListener<Drawable>() {

                                @Override
                                public boolean onLoadFailed(GlideException pE, Object pO, Target<Drawable> pTarget, boolean pB) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable pDrawable, Object pObject, Target<Drawable> pTarget, DataSource pDataSource, boolean pB) {
                                    System.gc();
                                    return false;
                                }

                            }).into(imageView);
                        } else {
                            // A song with no picture gets the placeholder, which also replaces the
                            // earlier thumbnail on a reused view.
                            imageView.setImageResource(getPlaceholderIcon());
                        }
                    }
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Song[]{song});
            // Registered after starting, so the next call for this view can find and cancel this
            // task.
            thumbnailTasks.put(imageView, new WeakReference(task));
        }
    }


    /**
     * The queue is a list of Song, so loading it restores stored watch times onto the songs.
     */
    public static void loadQueueAsync(final TaskCallback iCallback) {
        loadJsonAsync("ARG_QUEUE", new TypeToken<ArrayList<Song>>(){}.getType(), iCallback);
    }

    /**
     * A null value stores a null JSON string under the key. An ArrayList value first goes through
     * mergeWatchHistory in saving mode, which acts only when its first element is a Song. The
     * callback always gets true, since the save reports no failure.
     */
    public static void saveJsonAsync(final String iKey, final Object iValue, final TaskCallback iCallback) {
        new AsyncTask<String, Void, String>() {

            protected String saveInBackground(String... iParams) {
                String json = null;

                if (iValue != null) {

                    if (iValue instanceof ArrayList) {
                        mergeWatchHistory((ArrayList) iValue, true);
                    }

                    Gson gson = new Gson();
                    json = gson.toJson(iValue);
                }

                PrefsManager.getInstance().putString(iKey, json);

                return null;
            }

            protected void onSaved(String iS) {
                if (iCallback != null) {
                    iCallback.onComplete(true);
                }
            }

            @Override
            protected String doInBackground(String... iStrings) {
                return saveInBackground(iStrings);
            }

            @Override
            protected void onPostExecute(String iS) {
                onSaved(iS);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parses the JSON stored under iKey as iTypeToken. A missing or empty entry gives null, and
     * then the callback gets onComplete(false). A parsed list of Song is merged with the watch
     * history without writing it back.
     */
    private static <T> void loadJsonAsync(final String iKey, final Type iTypeToken, final TaskCallback iCallback) {
        new AsyncTask<String, Void, ArrayList<T>>() {

            protected ArrayList<T> loadInBackground(String... iParams) {
                ArrayList value = null;
                String json = PrefsManager.getInstance().getString(iKey);
                if (json != null && !json.isEmpty()) {
                    Gson gson = new Gson();
                    value = gson.fromJson(json, iTypeToken);
                }

                mergeWatchHistory(value, false);

                return value;
            }


            protected void deliver(ArrayList<T> iList) {
                if (iCallback != null) {
                    iCallback.setResult(iList);
                    iCallback.onComplete(iList != null);
                }
            }

            @Override
            protected ArrayList<T> doInBackground(String... iStrings) {
                return loadInBackground(iStrings);
            }

            @Override
            protected void onPostExecute(ArrayList<T> iList) {
                deliver(iList);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes a record from each song's path and watch time. This is used when there is no
     * stored history yet.
     */
    private static <T> void fillWatchEntries(ArrayList<T> list, ArrayList<PlayRecord> value) {
        // The unchecked cast rests on the only caller, which has checked that the first element is
        // a Song.
        for (Song song : (ArrayList<Song>)list) {
            value.add(new PlayRecord(song.getPath(), song.getWatchTime()));
        }
    }

    /**
     * Only the headset profile is checked. A missing or disabled adapter gives false.
     */
    public static boolean isBluetoothAudioConnected() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

            return headset == BluetoothProfile.STATE_CONNECTED;
        }

        return false;
    }


    /**
     * Uses the same index-to-setter mapping as loadTracks, with BUCKET_DISPLAY_NAME stored via
     * setTrackTitle in place of the composer. On any exception the songs read so far are returned.
     */
    public static ArrayList<Song> loadVideoTracks(Context iContext, final SortCriteria pCriteria) {
        ArrayList<Song> list = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;

        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Only video/mp4 entries longer than one minute are listed, leaving out the Camera and
            // WhatsApp Video folders.
            String selection = MediaStore.Video.Media.MIME_TYPE + "= 'video/mp4' AND " +
                    MediaStore.Video.Media.DURATION + " > 60000 AND " +
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " Not IN (\'Camera\', \'WhatsApp Video\')";
            String sortOrder = pCriteria.getOrderClause();

            cursor = iContext.getContentResolver().query(uri, projection, selection, null, sortOrder);
            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Song info = new Song();
                    info.setMediaId(cursor.getLong(0));
                    info.setTitle(cursor.getString(1));
                    info.setAlbum(cursor.getString(2));
                    info.setPath(cursor.getString(3));
                    info.setDisplayName(cursor.getString(4));
                    info.setGenre(cursor.getString(5));
                    info.setDuration(cursor.getLong(6));
                    info.setArtist(cursor.getString(7));
                    info.setTrackTitle(cursor.getString(8));
                    // Marks the song as a video. loadThumbnail, shareTrack and the merged sort in
                    // loadTracks treat it by this flag.
                    info.setHidden(true);

                    list.add(info);

                    cursor.moveToNext();
                }
            }
        } catch (Exception iException) {
            iException.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * The shuffle list holds Integer values, so mergeWatchHistory passes it over.
     */
    public static void loadShuffleListAsync(final TaskCallback iCallback) {
        loadJsonAsync("ARG_SHUFFLE_LIST", new TypeToken<ArrayList<Integer>>(){}.getType(), iCallback);
    }


    /**
     * With a listener the dialog gets a No button that only cancels, and OK calls the listener
     * before cancelling. With null there is only OK, which just closes the dialog.
     */
    public static void showConfirmDialog(Context iContext, String pMessage, final DialogInterface.OnClickListener pListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
        builder.setMessage(pMessage);
        if (pListener != null) {
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface pDialog, int which)
                {
                    pDialog.cancel();
                }
            });
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface pDialog, int which)
            {
                if (pListener != null) {
                    pListener.onClick(pDialog, which);
                }
                pDialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // The watch history is stored as a JSON list of PlayRecord entries.
    // Each song's watch time is merged with its stored record;
    // the merged history is written back only when saving.
    private static <T> void mergeWatchHistory(ArrayList<T> iList, boolean isSaving) {

        // Acts only on non-empty lists whose first element is a Song. The queue qualifies; the
        // Integer shuffle list does not.
        if (iList != null && !iList.isEmpty() && iList.get(0) instanceof Song) {
            boolean updated = false;
            ArrayList<PlayRecord> newWatchHistory = new ArrayList();
            String json = PrefsManager.getInstance().getString("WATCH_TIME_HISTORY");

            if (json != null && !json.isEmpty()) {
                Type type = new TypeToken<ArrayList<PlayRecord>>(){}.getType();
                Gson gson = new Gson();

                ArrayList<PlayRecord> watchHistory = gson.fromJson(json, type);
                if (watchHistory != null && !watchHistory.isEmpty()) {

                    for (Song song : (ArrayList<Song>)iList) {

                        // On save, selected songs are skipped, so their stored records stay as
                        // they were.
                        if (song.isSelected() && isSaving) {
                            continue;
                        }

                        int index = watchHistory.indexOf(song);

                        long songTime = song.getWatchTime();

                        // A song with no record gets a new one from its path and current time.
                        // This counts as a change, but a load never writes it.
                        if (index < 0) {
                            watchHistory.add(new PlayRecord(song.getPath(), songTime));
                            updated = true;
                            continue;

                        }

                        PlayRecord record = watchHistory.get(index);
                        if (record == null) {
                            continue;
                        }

                        long recordTime = record.getTimestamp();

                        // Restore the stored time onto a song that has none yet
                        if (recordTime > 0 && songTime == 0 && !song.isFinished()) {
                            // For example, a record of 30000 and a song at 0 that is not finished:
                            // the song resumes at 30000 and the record is left untouched.
                            song.setWatchTime(recordTime);
                            continue;
                        }

                        // Write the song's time into its record when they differ, and count a play if it is playing
                        if (recordTime > 0 && songTime != recordTime || (recordTime == 0 && (songTime > 0 || (songTime == 0 && song.isFinished())))) {
                            // && binds tighter than ||. For example, record 30000 and song 45000
                            // sets the record to 45000. A finished song at 0 with record 30000
                            // skips the restore above, sets the record to 0, counts one play and
                            // clears the finished flag so the play is not counted again.
                            record.setTimestamp(songTime);
                            if (song.isFinished()) {
                                record.recordPlay();
                                song.setFinished(false);
                            }

                            updated = true;
                        }
                    }

                    // The whole stored list, including records for songs not in iList, becomes
                    // what is written.
                    newWatchHistory = watchHistory;
                } else {
                    // A stored but empty history is rebuilt from the songs alone.
                    fillWatchEntries(iList, newWatchHistory);
                    updated = true;
                }
            } else {
                fillWatchEntries(iList, newWatchHistory);
                updated = true;
            }

            // A load never writes back, so records added or changed during a load live only in
            // memory, while song fields set during it stay on the songs.
            if (updated && isSaving) {
                Gson gson = new Gson();
                json = gson.toJson(newWatchHistory);
                PrefsManager.getInstance().putString("WATCH_TIME_HISTORY", json);
            }
        }
    }
}
