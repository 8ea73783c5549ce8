// Stand-in helper for the device's media store: reads an MP3 file's ID3v2 (2.3/2.4) tag.
package mediastore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The text frames and the picture of one ID3v2 tag; every field may be null. */
final class Id3Tag {
    String title, artist, album, composer;
    byte[] picture;
    /** Bytes taken by the tag at the start of the file (0 when there is none). */
    long length;

    /** Reads the tag at the start of the file; an empty tag when the file has none. */
    static Id3Tag read(File file) throws IOException {
        Id3Tag tag = new Id3Tag();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[10];
            if (file.length() < 10) return tag;
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') return tag;
            int version = header[3];
            int size = synchsafe(header, 6);
            tag.length = 10 + size + ((header[5] & 0x10) != 0 ? 10 : 0);
            // Versions other than 2.3 and 2.4, such as 2.2, give an empty tag here; Android's
            // media scanner also reads 2.2 tags.
            if (version != 3 && version != 4) return tag;
            byte[] body = new byte[size];
            in.readFully(body);
            int pos = 0;
            if ((header[5] & 0x40) != 0) { // extended header
                pos = version == 4 ? synchsafe(body, 0) : 4 + bigEndian(body, 0);
            }
            while (pos + 10 <= size && body[pos] != 0) {
                String id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
                int frameSize = version == 4 ? synchsafe(body, pos + 4) : bigEndian(body, pos + 4);
                int start = pos + 10;
                if (frameSize <= 0 || start + frameSize > size) break;
                tag.frame(id, body, start, start + frameSize);
                pos = start + frameSize;
            }
        }
        return tag;
    }

    private void frame(String id, byte[] b, int start, int end) {
        switch (id) {
            case "TIT2": title = text(b, start, end); break;
            case "TPE1": artist = text(b, start, end); break;
            case "TALB": album = text(b, start, end); break;
            case "TCOM": composer = text(b, start, end); break;
            case "APIC": if (picture == null) picture = apic(b, start, end); break;
            default: break;
        }
    }

    /** Encoding byte, then the text; only the first of several NUL-separated values is kept. */
    private static String text(byte[] b, int start, int end) {
        String s = new String(b, start + 1, end - start - 1, charset(b[start]));
        int nul = s.indexOf('\0');
        return nul >= 0 ? s.substring(0, nul) : s;
    }

    /** Encoding, MIME type + NUL, picture type, description + NUL (in the encoding), data. */
    private static byte[] apic(byte[] b, int start, int end) {
        int encoding = b[start];
        int pos = start + 1;
        while (pos < end && b[pos] != 0) pos++;
        pos += 2; // the MIME type's NUL and the picture type
        boolean wide = encoding == 1 || encoding == 2;
        while (pos < end && (b[pos] != 0 || (wide && (pos + 1 >= end || b[pos + 1] != 0)))) {
            pos += wide ? 2 : 1;
        }
        pos += wide ? 2 : 1;
        if (pos > end) return null;
        byte[] data = new byte[end - pos];
        System.arraycopy(b, pos, data, 0, data.length);
        return data;
    }

    private static Charset charset(byte encoding) {
        switch (encoding) {
            case 1: case 2: return StandardCharsets.UTF_16; // BOM decides; BE without one
            case 3: return StandardCharsets.UTF_8;
            default: return StandardCharsets.ISO_8859_1;
        }
    }

    private static int synchsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }
}
