/*
 * Shows three bars that bounce in a looping scale animation while playing and shrink almost flat
 * when stopped. initViews() inflates the bars and waits for their first layout to put each pivot
 * at the bottom edge, so scaling keeps their bases fixed. setPlaying() switches between
 * playBars(), which builds the looping set once and afterwards only resumes it, and hideBars(),
 * which pauses that set and runs a short collapse.
 */
package com.dorbenor.player.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.dorbenor.player.R;

public class DemoEqualizerView extends LinearLayout {

    private View firstBar;
    private View secondBar;
    private View thirdBar;

    private AnimatorSet playAnimator;
    private AnimatorSet hideAnimator;

    private int barColor;
    private int animationDuration;

    public DemoEqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
        initViews();
    }

    public DemoEqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
        initViews();
    }

    public DemoEqualizerView(Context context) {
        super(context);
        applyAttributes(context, null);
        initViews();
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // The bar colour is fixed at white and the duration at 3000 ms, whichever constructor runs.
        barColor = Color.WHITE;
        animationDuration = 3000;
    }

    /**
     * The inflated layout must contain music_bar1 to music_bar3, and applyAttributes() must
     * already have set barColor.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_equalizer, this, true);
        firstBar = findViewById(R.id.music_bar1);
        secondBar = findViewById(R.id.music_bar2);
        thirdBar = findViewById(R.id.music_bar3);
        firstBar.setBackgroundColor(barColor);
        secondBar.setBackgroundColor(barColor);
        thirdBar.setBackgroundColor(barColor);
        attachLayoutListeners();
    }

    /**
     * Attach listeners for all three bars of music equalizer view
     * To update pivotY to height after layout processed
     */
    private void attachLayoutListeners() {
        // Height is 0 until the bar is laid out, so the listener stays attached and retries on
        // each layout pass. Once the pivot sits at the bottom, it removes itself.
        firstBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstBar.getHeight() > 0) {
                    firstBar.setPivotY(firstBar.getHeight());
                    firstBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        secondBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (secondBar.getHeight() > 0) {
                    secondBar.setPivotY(secondBar.getHeight());
                    secondBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        thirdBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (thirdBar.getHeight() > 0) {
                    thirdBar.setPivotY(thirdBar.getHeight());
                    thirdBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Start animation on all three bars
     */
    public void playBars() {
        // On the first call, each list of scale values is spread evenly over the 3000 ms cycle: 26
        // values give 25 segments of 120 ms each, repeated without end. Later calls only resume a
        // paused set and leave a running set alone.
        if (playAnimator == null) {
            ObjectAnimator scaleYFirst = ObjectAnimator.ofFloat(firstBar, "scaleY", 0.2f, 0.8f, 0.1f, 0.1f, 0.3f, 0.1f, 0.2f, 0.8f, 0.7f, 0.2f, 0.4f, 0.9f, 0.7f, 0.6f, 0.1f, 0.3f, 0.1f, 0.4f, 0.1f, 0.8f, 0.7f, 0.9f, 0.5f, 0.6f, 0.3f, 0.1f);
            scaleYFirst.setRepeatCount(ValueAnimator.INFINITE);
            ObjectAnimator scaleYSecond = ObjectAnimator.ofFloat(secondBar, "scaleY", 0.2f, 0.5f, 1.0f, 0.5f, 0.3f, 0.1f, 0.2f, 0.3f, 0.5f, 0.1f, 0.6f, 0.5f, 0.3f, 0.7f, 0.8f, 0.9f, 0.3f, 0.1f, 0.5f, 0.3f, 0.6f, 1.0f, 0.6f, 0.7f, 0.4f, 0.1f);
            scaleYSecond.setRepeatCount(ValueAnimator.INFINITE);
            ObjectAnimator scaleYThird = ObjectAnimator.ofFloat(thirdBar, "scaleY", 0.6f, 0.5f, 1.0f, 0.6f, 0.5f, 1.0f, 0.6f, 0.5f, 1.0f, 0.5f, 0.6f, 0.7f, 0.2f, 0.3f, 0.1f, 0.5f, 0.4f, 0.6f, 0.7f, 0.1f, 0.4f, 0.3f, 0.1f, 0.4f, 0.3f, 0.7f);
            scaleYThird.setRepeatCount(ValueAnimator.INFINITE);
            playAnimator = new AnimatorSet();
            playAnimator.playTogether(scaleYSecond, scaleYThird, scaleYFirst);
            // The set's duration applies to each child animator, and the linear interpolator keeps
            // the rate constant between values.
            playAnimator.setDuration(animationDuration);
            playAnimator.setInterpolator(new LinearInterpolator());
            playAnimator.start();
        } else {
            if (playAnimator.isPaused()) {
                playAnimator.resume();
            }
        }
    }

    public void setPlaying(boolean isPlaying) {
        if (!isPlaying) {
            hideBars();
        } else {
            playBars();
        }
    }

    /**
     * Hide all three bars of music equalizer
     */
    public void hideBars() {
        // The looping set is paused, not ended, so playBars() can resume it from where it stopped.
        if (playAnimator != null) {
            if (playAnimator.isRunning()) {
                if (playAnimator.isStarted()) {
                    playAnimator.pause();
                }
            }
        }

        // Built on first use, this set scales every bar to 0.01 of its height over 200 ms. It has
        // only an end value, so each run starts from the bars' current scale. A collapse already
        // in progress is not restarted.
        if (hideAnimator == null) {
            ObjectAnimator scaleYFirst = ObjectAnimator.ofFloat(firstBar, "scaleY", 0.01f);
            ObjectAnimator scaleYSecond = ObjectAnimator.ofFloat(secondBar, "scaleY", 0.01f);
            ObjectAnimator scaleYThird = ObjectAnimator.ofFloat(thirdBar, "scaleY", 0.01f);

            hideAnimator = new AnimatorSet();
            hideAnimator.playTogether(scaleYThird, scaleYSecond, scaleYFirst);
            hideAnimator.setDuration(200);
        } else {
            if (hideAnimator.isStarted()) {
                return;
            }
        }

        hideAnimator.start();
    }
}
