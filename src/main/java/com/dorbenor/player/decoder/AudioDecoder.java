package com.dorbenor.player.decoder;

import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.model.Song;
import com.jjoe64.graphview.series.DataPoint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes a song's file into its level over time: one point per time window, x in seconds and y
 * the window's peak level from 0 to 1.
 */
public class AudioDecoder {

    public enum AudioFormat {
        MP3
    }

    /**
     * The number of points the whole song is drawn with.
     */
    public enum DecodeQuality {
        LOW(200);

        private final int points;

        DecodeQuality(int points) {
            this.points = points;
        }
    }

    /**
     * Returns null when the file holds no decodable audio. Progress goes to the callback as an
     * Integer percent through setResult, followed by onComplete(true).
     */
    public static DataPoint[] decode(Song song, AudioFormat format, DecodeQuality quality, TaskCallback callback)
            throws IOException, JavaLayerException {
        File file = song.getFile();
        if (file == null || !file.isFile()) {
            return null;
        }

        long totalMs = song.getDuration() > 0 ? song.getDuration() : 1;
        double windowMs = Math.max(totalMs / (double) quality.points, 1);
        ArrayList<DataPoint> points = new ArrayList<>();
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        Bitstream bitstream = new Bitstream(input);
        Decoder decoder = new Decoder();
        double elapsedMs = 0;
        double windowEnd = windowMs;
        int peak = 0;
        int lastPercent = -1;
        try {
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] buffer = samples.getBuffer();
                for (int i = 0; i < samples.getBufferLength(); i++) {
                    peak = Math.max(peak, Math.abs(buffer[i]));
                }
                bitstream.closeFrame();
                elapsedMs += header.ms_per_frame();

                if (elapsedMs >= windowEnd) {
                    points.add(new DataPoint(elapsedMs / 1000, peak / 32768.0));
                    peak = 0;
                    windowEnd += windowMs;
                }

                int percent = (int) Math.min(100, elapsedMs * 100 / totalMs);
                if (percent != lastPercent && callback != null) {
                    lastPercent = percent;
                    callback.setResult(percent);
                    callback.onComplete(true);
                }
            }
        } finally {
            bitstream.close();
        }

        if (elapsedMs == 0) {
            return null;
        }
        if (peak > 0) {
            points.add(new DataPoint(elapsedMs / 1000, peak / 32768.0));
        }
        return points.toArray(new DataPoint[0]);
    }
}
