package com.dorbenor.player.util;

import android.content.Context;

/**
 * Maps speed to playback volume and pauses through a fade at low speed. Subclasses perform the
 * actual fades and state changes.
 */
public abstract class FadeController {

    private Context              context;
    private boolean              playing;
    private boolean              fadeActive;
    private boolean              engaged;
    private float                volume;

    protected abstract boolean canStart();
    protected abstract void setFadeState(boolean pIsOn, float pVolume);
    protected abstract void setActive(boolean pIsActive);
    protected abstract void fadeTo(float pVolume, long pDuration);

    public void setContext(Context iContext) {
        context = iContext;
    }


    /**
     * The speed is divided by the full volume speed, then clamped below to the minimum limit and
     * above to full volume. For example 30 kph over 60 gives 0.5; with a 20% minimum, 6 kph gives
     * 0.2, and 90 kph gives 1. The second argument
     * is unused, and the result is always false.
     */
    public boolean updateVolume(double iKphSpeed, double pDistance) {

        if (!engaged) {
            setActive(true);
            engaged = true;
        }

        float targetVolume = PlayerSettings.getMinVolumeLimit() / 100.0f;

        double volumeLevel = iKphSpeed / PlayerSettings.getSpeedToFullVolume();

        volumeLevel = volumeLevel < targetVolume ? targetVolume : volumeLevel;  // Clamp to the minimum volume limit
        volumeLevel = Math.min(1.0, volumeLevel);

        // The fade state applies only at or below the minimum. While it is on, it is re-applied
        // only when canStart() allows.
        if (volumeLevel <= targetVolume && PlayerSettings.isPauseWhileSlowSpeed()) {
            if (!fadeActive || canStart()) {
                setFadeState(true, (float)volumeLevel);
                fadeActive = true;
            }
        } else if (fadeActive) {
            setFadeState(false, (float)volumeLevel);
            fadeActive = false;
        } else {
            if (volume != (float)volumeLevel) {
                applyVolume((float)volumeLevel);
            }
        }

        if (volume != (float)volumeLevel) {
            volume = (float)volumeLevel;
        }

        return false;
    }


    public boolean isPlaying() {
        return playing;
    }

    public int getFadeSteps() {
        return PlayerSettings.getHistoricalSpeedControl();
    }

    /**
     * Turns the controller off and ends any fade. It then fades back to full volume over the
     * longer, disengaged delay.
     */
    public void reset() {

        setActive(false);

        if (fadeActive) {
            setFadeState(false, 1.0f);
            fadeActive = false;
        }
        engaged = false;
        applyVolume(1.0f);
        volume = 1.0f;
    }

    public boolean isEngaged() {
        return engaged;
    }

    private void applyVolume(float iVolume) {
        fadeTo(iVolume, getFadeDelay());
    }

    /**
     * The fade delay is one second while engaged and two seconds otherwise.
     */
    public long getFadeDelay() {
        return engaged ? 1000 : 2000;
    }
}
