/*
 * Shows a song's decoded audio as a line graph. loadGraph shows the progress overlay, cancels any
 * running decode and starts an AudioDecodeTask. Its callback updates the percentage and, on
 * success, replaces the plotted series. The fragment gets its host in onAttach and registers
 * through attachGraph once its views exist, and onDetach unregisters it and cancels the load.
 */
package com.dorbenor.player.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbenor.player.R;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.autovolume.TaskHelper;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.util.AudioDecodeTask;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Locale;

/**
 * This fragment shows the graph of the current song
 */
public class GraphFragment extends Fragment {
    private String argument1;
    private String argument2;

    private PlayListFragment.PlayListListener listener;
    /**
     * The running decode, held so that a newer loadGraph or onDetach can cancel it.
     */
    private AsyncTask<Song, Integer, DataPoint[]> loadTask;

    private GraphView graphView;
    private ProgressBar progressBar;
    private TextView progressText;
    private View progressLayout;

    public GraphFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player_graph, container, false);

        // Initialize graph view
        graphView = view.findViewById(R.id.graphView);

        // Setup progress bar
        progressBar = view.findViewById(R.id.progressBar);
        progressLayout = view.findViewById(R.id.progressBarLayout);
        progressText = view.findViewById(R.id.txtProgress);


        // Register with the listener
        if (listener != null) {
            // Registration waits until the views exist, because loadGraph touches progressLayout
            // and graphView right away.
            listener.attachGraph(this);
        }

        return view;
    }

    public void updateCursor(long timestamp) {
        // Only once loading has finished
        if (progressLayout.getVisibility() == View.GONE) {
            graphView.getCursorMode();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the listener only if it implements PlayListListener; otherwise listener
        // stays null and nothing is registered.
        if (context instanceof PlayListFragment.PlayListListener) {
            listener = (PlayListFragment.PlayListListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    public void loadGraph(Song song) {
        // The overlay stays visible until onComplete, and while it shows, updateCursor does
        // nothing.
        progressLayout.setVisibility(View.VISIBLE);

        // The previous decode is cancelled, with thread interruption allowed, before the new task
        // replaces it.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new AudioDecodeTask(new TaskCallback() {
            @Override
            public Object getResult() {
                return TaskHelper.getResult(this);
            }

            @Override
            public void setResult(Object o) {
                TaskHelper.setResult(this, o);
            }

            @Override
            public void onComplete(boolean success) {

                // Remove progress bar
                progressLayout.setVisibility(View.GONE);

                // isDetached() skips drawing when the fragment is no longer attached.
                if (success && !isDetached()) {
                    DataPoint[] result = (DataPoint[]) getResult();
                    LineGraphSeries<DataPoint> series = new LineGraphSeries<>(result);

                    graphView.getViewport().setScalable(true);
                    graphView.getViewport().setScalableY(true);

                    // Old series are cleared first, otherwise the new song's line would be drawn
                    // over the previous one.
                    graphView.removeAllSeries();

                    // Refresh with new data
                    graphView.addSeries(series);
                    // setScalable makes the x bounds manual: they span the whole loaded range.
                    graphView.getViewport().setMinX(series.getLowestValueX());
                    graphView.getViewport().setMaxX(series.getHighestValueX());
                }

                // Reset load task
                if (loadTask != null) {
                    loadTask = null;
                }
            }

            @Override
            public void onProgressUpdate() {
                // Progress is read from the same shared holder as the final result; the task sets
                // it on this thread just before.
                int progress = (int) getResult();
                // The value is clamped to 0..100 for the bar, so a reported 130 shows as 100 and
                // -5 as 0. A value of 0 leaves the label empty instead of showing "0 %".
                if (progress < 0) progress = 0;
                else if (progress > 100) progress = 100;

                progressBar.setProgress(progress);
                if (progress == 0) {
                    progressText.setText("");
                } else progressText.setText(String.format(Locale.getDefault(), "%s %%", progress));
            }
        });

        // The thread pool executor lets the decode run beside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        loadTask.executeOnExecutor(AudioDecodeTask.THREAD_POOL_EXECUTOR, song);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (listener != null) {
            // Hands the host null in place of this fragment, undoing the attachGraph(this) call
            // made in onCreateView.
            listener.attachGraph(null);
        }
        listener = null;

        if (loadTask != null) {
            // The decode is cancelled on detach, and onComplete separately checks isDetached()
            // before drawing.
            loadTask.cancel(true);
        }
    }
}
