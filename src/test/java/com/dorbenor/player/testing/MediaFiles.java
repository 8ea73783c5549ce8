/*
 * Builds media files on disk for tests and sets each file's modification time from a seconds
 * value. An MP3 is an ID3v2.3 tag of text frames and an optional cover frame, followed by MPEG
 * frames copied in a cycle from the /tone.mp3 resource until the requested length is reached.
 * Those frames are split from the resource once and cached. An MP4 is a fixed-size byte layout
 * with the duration in its movie header, and the invalid file is plain text dated now.
 */
package com.dorbenor.player.testing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/** Writes media files for tests: tagged MP3s, minimal MP4s and files that are not MPEG audio. */
public final class MediaFiles {
    /**
     * Cached split of /tone.mp3, null until the first toneFrames call; toneFrameMs is the length
     * of one frame, set in the same call.
     */
    private static List<byte[]> toneFrames;
    private static float toneFrameMs;

    private MediaFiles() {
    }

    /** An ID3v2.3-tagged MP3 (null fields left out; cover as an image/png APIC) of at least the given seconds. */
    public static File mp3(File dir, String fileName, String title, String artist, String album,
                           String composer, int seconds, long addedSeconds, byte[] cover) throws IOException {
        // Tag frames are collected first because the tag header needs their total size.
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        textFrame(tag, "TIT2", title);
        textFrame(tag, "TPE1", artist);
        textFrame(tag, "TALB", album);
        textFrame(tag, "TCOM", composer);
        if (cover != null) {
            ByteArrayOutputStream apic = new ByteArrayOutputStream();
            // Cover frame body: text-encoding byte 0, the zero-terminated MIME type, a
            // picture-type byte and an empty description's terminator, then the image bytes.
            apic.write(0);
            apic.write("image/png\0".getBytes(StandardCharsets.ISO_8859_1));
            apic.write(new byte[] {3, 0});
            apic.write(cover);
            frame(tag, "APIC", apic.toByteArray());
        }
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            int size = tag.size();
            // Header 'ID3', version 3.0, no flags, then the tag size as four 7-bit groups: a
            // 200-byte tag gives 0, 0, 1, 72 (200 >> 7 is 1, and 200 & 0x7f is 72).
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                    (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
            tag.writeTo(out);
            List<byte[]> frames = toneFrames();
            float ms = 0;
            // Writes whole frames until their summed time reaches the target, cycling through the
            // tone's frames; with 26 ms frames, 2 seconds takes 77 frames (2002 ms), so the file
            // is never shorter than asked.
            for (int i = 0; ms < seconds * 1000f; i++, ms += toneFrameMs) {
                out.write(frames.get(i % frames.size()));
            }
        }
        // The modification time is in milliseconds, so addedSeconds is scaled by 1000.
        file.setLastModified(addedSeconds * 1000);
        return file;
    }

    /** A minimal MP4: ftyp, then moov holding an mvhd with timescale 1000 and the duration. */
    public static File mp4(File dir, String fileName, int seconds, long addedSeconds) throws IOException {
        // 140 bytes: a 24-byte ftyp box, then the moov box of size 116, which is an 8-byte header
        // around a 108-byte mvhd.
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp41"));
        b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100).put(new byte[10])
                .putInt(0x10000).put(new byte[12]).putInt(0x10000).put(new byte[12]).putInt(0x40000000)
                .put(new byte[24]).putInt(2);
        return write(new File(dir, fileName), b.array(), addedSeconds);
    }

    /** A .mp3-named (or any) file holding plain text, no MPEG audio. */
    public static File invalid(File dir, String fileName) throws IOException {
        // Dated now, rounded down to whole seconds, since write expects seconds.
        return write(new File(dir, fileName), ascii("This is plain text, not MPEG audio.\n"), System.currentTimeMillis() / 1000);
    }

    private static File write(File file, byte[] bytes, long addedSeconds) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        file.setLastModified(addedSeconds * 1000);
        return file;
    }

    private static void textFrame(ByteArrayOutputStream tag, String id, String value) throws IOException {
        if (value == null) return;
        boolean latin = StandardCharsets.ISO_8859_1.newEncoder().canEncode(value);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Encoding byte 0 for Latin-1 text; otherwise 1 with Java's UTF-16, which writes a
        // byte-order mark first.
        data.write(latin ? 0 : 1);
        data.write(value.getBytes(latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16));
        frame(tag, id, data.toByteArray());
    }

    private static void frame(ByteArrayOutputStream tag, String id, byte[] data) throws IOException {
        tag.write(ascii(id));
        // Frame header: the four-byte id, a four-byte big-endian size, and the two zero flag bytes
        // left over in the six-byte buffer.
        tag.write(ByteBuffer.allocate(6).putInt(data.length).array());
        tag.write(data);
    }

    /**
     * synchronized so that concurrent first calls split the resource only once.
     */
    private static synchronized List<byte[]> toneFrames() throws IOException {
        if (toneFrames != null) return toneFrames;
        byte[] tone;
        try (InputStream in = MediaFiles.class.getResourceAsStream("/tone.mp3")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) all.write(buffer, 0, n);
            tone = all.toByteArray();
        }
        List<byte[]> frames = new ArrayList<>();
        try {
            Bitstream bitstream = new Bitstream(new ByteArrayInputStream(tone));
            int at = 0;
            for (Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                // JLayer's framesize leaves out the four header bytes, so they are added to slice
                // each whole frame from the raw bytes.
                int length = h.framesize + 4;
                frames.add(Arrays.copyOfRange(tone, at, at + length));
                at += length;
                // Only the last frame's length is kept, so the length loop in mp3 treats every
                // frame as that long.
                toneFrameMs = h.ms_per_frame();
            }
            // If the frames do not cover the file byte for byte, the slices would not match what
            // the decoder read, so the resource is refused.
            if (at != tone.length) throw new IOException("tone.mp3 is not plain MPEG audio frames");
        } catch (BitstreamException e) {
            throw new IOException(e);
        }
        toneFrames = frames;
        return frames;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
