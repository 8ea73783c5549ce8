// Stand-in for the device's media store (authority "media"): scan() reads each file's own
// metadata into an in-memory SQLite database that query() answers from.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
            + " composer TEXT, _data TEXT, _display_name TEXT, date_added INTEGER, duration INTEGER,"
            + " is_music INTEGER, mime_type TEXT, bucket_display_name TEXT)";

    private SQLiteDatabase db;

    public MediaStoreProvider() {
    }

    @Override
    public boolean onCreate() {
        db();
        return true;
    }

    private synchronized SQLiteDatabase db() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio" + COLUMNS);
            db.execSQL("CREATE TABLE video" + COLUMNS);
        }
        return db;
    }

    /** Adds a row for every .mp3 (audio) and .mp4 (video) file under the folder. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String name = file.getName();
            String lower = name.toLowerCase();
            if (!lower.endsWith(".mp3") && !lower.endsWith(".mp4")) continue;
            boolean audio = lower.endsWith(".mp3");
            ContentValues values = new ContentValues();
            values.put("title", name.substring(0, name.lastIndexOf('.')));
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("date_added", file.lastModified() / 1000);
            values.put("bucket_display_name", file.getParentFile().getName());
            if (audio) {
                readMp3(file, values);
                values.put("is_music", 1);
                values.put("mime_type", "audio/mpeg");
            } else {
                values.put("duration", mp4Duration(file));
                values.put("mime_type", "video/mp4");
            }
            db().insert(audio ? "audio" : "video", null, values);
        }
    }

    private static void readMp3(File file, ContentValues values) {
        Id3Tag tag;
        try {
            tag = Id3Tag.read(file);
        } catch (IOException e) {
            tag = new Id3Tag();
        }
        if (tag.title != null && !tag.title.isEmpty()) values.put("title", tag.title);
        values.put("artist", tag.artist);
        values.put("album", tag.album);
        values.put("composer", tag.composer);
        values.put("duration", mp3Duration(file, tag.length));
    }

    /** Sums the frame durations of the MPEG audio after the tag; 0 when there is none. */
    private static long mp3Duration(File file, long skip) {
        float ms = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            in.skip(skip);
            Bitstream bitstream = new Bitstream(in);
            try {
                Header header;
                while ((header = bitstream.readFrame()) != null) {
                    ms += header.ms_per_frame();
                    bitstream.closeFrame();
                }
            } catch (BitstreamException e) {
                // keep what was read before the damage
            }
        } catch (IOException e) {
            return 0;
        }
        return Math.round(ms);
    }

    /** moov/mvhd duration in ms, or 0 when the file has no such box. */
    private static long mp4Duration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0, end = in.length();
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                int headerSize = 8;
                if (size == 1) {
                    size = in.readLong();
                    headerSize = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (size < headerSize) return 0;
                if (type == 0x6d6f6f76) { // "moov": look inside
                    pos += headerSize;
                    end = Math.min(end, pos - headerSize + size);
                    continue;
                }
                if (type == 0x6d766864) { // "mvhd"
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                }
                pos += size;
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    /**
     * Only the two external content URIs map to a table. A URI with a row id appended, or an
     * internal-volume URI, gives null from query and insert and 0 from delete and update here,
     * while the device's media store serves those URIs too.
     */
    private static String table(Uri uri) {
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) return "audio";
        if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) return "video";
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        return table == null ? null : db().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The device's media store reports a content type for its media URIs, but this stub
        // answers null for every URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        return table == null ? null : ContentUris.withAppendedId(uri, db().insert(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : db().delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : db().update(table, values, selection, selectionArgs);
    }
}
