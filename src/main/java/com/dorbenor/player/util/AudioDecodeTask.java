/*
 * Decodes one song off the main thread into graph data points and reports progress and the result
 * to a TaskCallback on the main thread. doInBackground hands AudioDecoder an inner callback, whose
 * completion calls are relayed as progress. onProgressUpdate and onPostExecute forward progress
 * and the result to the listener unless the task was cancelled.
 */
package com.dorbenor.player.util;

import android.os.AsyncTask;

import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.decoder.AudioDecoder;
import com.dorbenor.player.model.Song;
import com.jjoe64.graphview.series.DataPoint;

public class AudioDecodeTask extends AsyncTask<Song, Integer, DataPoint[]> {
    private final TaskCallback listener;

    public AudioDecodeTask(TaskCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DataPoint[] data) {
        // A null result, from a hidden song or a caught exception, is reported as
        // onComplete(false).
        if (listener != null && !isCancelled()) {
            listener.setResult(data);
            listener.onComplete(data != null);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        if (listener != null && !isCancelled() && progress != null && progress.length > 0) {
            listener.setResult(progress[0]);
            listener.onProgressUpdate();
        }
    }

    @Override
    protected DataPoint[] doInBackground(Song... tracks) {

        try {
            // Only the first song is decoded; a hidden song skips decoding and yields null.
            if (!tracks[0].isHidden()) {
                return AudioDecoder.decode(tracks[0], AudioDecoder.AudioFormat.MP3, AudioDecoder.DecodeQuality.LOW, new TaskCallback() {

                    @Override
                    public void onComplete(boolean success) {
                        // Each inner completion is treated as a progress tick: its stored result
                        // is cast to Integer and published to the main thread.
                        int progress = (Integer) getResult();

                        publishProgress(progress);

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
