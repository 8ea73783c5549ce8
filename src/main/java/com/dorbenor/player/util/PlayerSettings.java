/*
 * Keeps player settings in static fields with built-in defaults and mirrors them in PrefsManager.
 * load copies stored values into the fields and keeps the current value for any key that is not
 * stored. Each setter writes the preference first and then the field, while getters only return
 * the field and never read storage. load must run once the application object exists, so that
 * stored values replace the declared defaults. resetPreferences wipes storage and restores the
 * defaults.
 */
package com.dorbenor.player.util;

import com.dorbenor.player.prefs.PrefsManager;

public class PlayerSettings {

    /**
     * Saved by ordinal, so reordering or inserting constants changes the meaning of values already
     * stored.
     */
    public enum RepeatMode {
        NONE,
        CURRENT,
        ALL
    }
    /**
     * These are base keys: PrefsManager appends a type suffix such as "_long", so each value must
     * be read with the same type it was written with.
     */
    private static String keyAutoHideControl = "KEY_IS_AUTO_HIDE_CONTROL";
    private static String keyRemoveFfPerControl = "KEY_REMOVE_FF_PER_CONTROL";
    private static String keyMusicAutoMixingPercentage = "KEY_musicAutoMixingPercentage";
    private static String keyControlMusicInMilliSeconds = "KEY_controlMusicInMilliSeconds";
    private static String keyRePlayMusicInMilliSeconds = "KEY_rePlayMusicInMilliSeconds";
    private static String keyBluetoothConnectionTimeInMilliSeconds = "KEY_bluetoothConnectionTimeInMilliSeconds";
    private static String keySystemNotificationDuckTimeInMilliSeconds = "KEY_systemNotificationDuckTimeInMilliSeconds";
    private static String keyMusicDuckVolumePercentage = "KEY_musicDuckVolumePercentage";
    private static String keySeekDurationInMilliseconds = "KEY_seekDurationInMillisecond";
    private static String keyShutDownInMilliseconds = "KEY_shutDownInMillisecond";
    private static String keyExternalAutoPlayInMilliseconds = "KEY_externalAutoPlayInMilliseconds";
    private static String keyRepeatMode = "KEY_repeatMode";
    private static String keyMaintainLastPlayedSession = "KEY_maintainLastPlayedSession";
    private static String keyShuffleTrack = "KEY_shuffleTrack";

    /**
     * These are the declared defaults; resetPreferences repeats each literal, so a changed default
     * must also be changed there.
     */
    private static int minVolumeLimit = 5;
    private static int speedToFullVolume = 60;
    private static int historicalSpeedControl = 2;
    private static boolean controlBySystemVolume = false;
    private static boolean pauseWhileSlowSpeed=false;
    private static boolean videoIncluded = true;
    private static boolean autoHideControl = true;
    private static boolean removeFfPerControl = false;
    private static float musicAutoMixingPercentage = 0.05f;
    /**
     * The millisecond settings are longs stored under the "_long" suffix. The two percentage
     * settings are floats, with defaults 0.05f and 0.25f, stored under "_float".
     */
    private static long controlMusicInMilliSeconds = 2000;
    private static long rePlayMusicInMilliSeconds = 2000;
    private static long bluetoothConnectionTimeInMilliSeconds = 7000;
    private static long systemNotificationDuckTimeInMilliSeconds = 500;
    private static float musicDuckVolumePercentage = 0.25f;
    private static long seekDurationInMilliseconds = 5000;
    private static long shutDownInMilliseconds = 1000;
    private static long externalAutoPlayInMilliseconds = 5000;
    private static RepeatMode repeatMode = RepeatMode.NONE;
    private static boolean maintainLastPlayedSession = true;
    private static boolean shuffleTrack = false;


    public static void load() {
        // Passing the current field as the default means a missing key keeps whatever the field
        // holds, which on first load is the declared default.
        autoHideControl = PrefsManager.getInstance().getBoolean(keyAutoHideControl, autoHideControl);
        removeFfPerControl = PrefsManager.getInstance().getBoolean(keyRemoveFfPerControl, removeFfPerControl);
        musicAutoMixingPercentage = PrefsManager.getInstance().getFloat(keyMusicAutoMixingPercentage, musicAutoMixingPercentage);
        controlMusicInMilliSeconds = PrefsManager.getInstance().getLong(keyControlMusicInMilliSeconds, controlMusicInMilliSeconds);
        rePlayMusicInMilliSeconds = PrefsManager.getInstance().getLong(keyRePlayMusicInMilliSeconds, rePlayMusicInMilliSeconds);
        bluetoothConnectionTimeInMilliSeconds = PrefsManager.getInstance().getLong(keyBluetoothConnectionTimeInMilliSeconds, bluetoothConnectionTimeInMilliSeconds);
        systemNotificationDuckTimeInMilliSeconds = PrefsManager.getInstance().getLong(keySystemNotificationDuckTimeInMilliSeconds, systemNotificationDuckTimeInMilliSeconds);
        musicDuckVolumePercentage = PrefsManager.getInstance().getFloat(keyMusicDuckVolumePercentage, musicDuckVolumePercentage);
        seekDurationInMilliseconds = PrefsManager.getInstance().getLong(keySeekDurationInMilliseconds, seekDurationInMilliseconds);
        shutDownInMilliseconds = PrefsManager.getInstance().getLong(keyShutDownInMilliseconds, shutDownInMilliseconds);
        externalAutoPlayInMilliseconds = PrefsManager.getInstance().getLong(keyExternalAutoPlayInMilliseconds, externalAutoPlayInMilliseconds);

        // Reads the stored ordinal with 0 (NONE) as the default rather than the current field. The
        // value must lie between 0 and 2; for example, ALL, saved as "2" under
        // "KEY_repeatMode_int", loads back as ALL.
        repeatMode = RepeatMode.values()[PrefsManager.getInstance().getInt(keyRepeatMode, 0)];
        maintainLastPlayedSession = PrefsManager.getInstance().getBoolean(keyMaintainLastPlayedSession, maintainLastPlayedSession);
        shuffleTrack = PrefsManager.getInstance().getBoolean(keyShuffleTrack, shuffleTrack);

        // These settings use literal keys instead of key fields, and each matching setter repeats
        // the same literal; both must stay identical for a saved value to load.
        minVolumeLimit = PrefsManager.getInstance().getInt("MIN_VOLUME_LIMIT", minVolumeLimit);
        speedToFullVolume = PrefsManager.getInstance().getInt("SPEED_TO_FULL_VOLUME", speedToFullVolume);
        historicalSpeedControl = PrefsManager.getInstance().getInt("HISTORICAL_SPEED_CONTROL\u201c", historicalSpeedControl);
        controlBySystemVolume = PrefsManager.getInstance().getBoolean("CONTROL_BY_SYSTEM_VOLUME", controlBySystemVolume);
        pauseWhileSlowSpeed=PrefsManager.getInstance().getBoolean("PAUSE_WHILE_SLOW_SPEED",pauseWhileSlowSpeed);
        videoIncluded = PrefsManager.getInstance().getBoolean("VIDEO_INCLUDED",videoIncluded);
    }


    /**
     * The preference is written before the field, so 0.25f is stored as "0.25" under
     * "KEY_musicDuckVolumePercentage_float".
     */
    public static void setMusicDuckVolumePercentage(float musicDuckVolumePercentage) {
        PrefsManager.getInstance().putFloat(keyMusicDuckVolumePercentage, musicDuckVolumePercentage);
        PlayerSettings.musicDuckVolumePercentage = musicDuckVolumePercentage;
    }

    /**
     * Stored under "MIN_VOLUME_LIMIT_int", the same literal that load reads.
     */
    public static void setMinVolumeLimit(int minVolumeLimit) {
        PrefsManager.getInstance().putInt("MIN_VOLUME_LIMIT", minVolumeLimit);
        PlayerSettings.minVolumeLimit = minVolumeLimit;
    }

    public static void setBluetoothConnectionTimeInMilliSeconds(long bluetoothConnectionTimeInMilliSeconds) {
        PrefsManager.getInstance().putLong(keyBluetoothConnectionTimeInMilliSeconds, bluetoothConnectionTimeInMilliSeconds);
        PlayerSettings.bluetoothConnectionTimeInMilliSeconds = bluetoothConnectionTimeInMilliSeconds;
    }

    public static void setRepeatMode(RepeatMode repeatMode) {
        // A null mode is stored as NONE, so the field never holds null after a set.
        if (repeatMode == null) {
            repeatMode = RepeatMode.NONE;
        }

        // Saves the ordinal; for example, CURRENT is stored as 1.
        PrefsManager.getInstance().putInt(keyRepeatMode, repeatMode.ordinal());
        PlayerSettings.repeatMode = repeatMode;
    }

    public static void setShuffleTrack(boolean shuffleTrack) {
        PrefsManager.getInstance().putBoolean(keyShuffleTrack, shuffleTrack);
        PlayerSettings.shuffleTrack = shuffleTrack;
    }

    public static void setMusicAutoMixingPercentage(float musicAutoMixingPercentage) {
        PrefsManager.getInstance().putFloat(keyMusicAutoMixingPercentage, musicAutoMixingPercentage);
        PlayerSettings.musicAutoMixingPercentage = musicAutoMixingPercentage;
    }

    public static void setSpeedToFullVolume(int speedToFullVolume) {
        PrefsManager.getInstance().putInt("SPEED_TO_FULL_VOLUME", speedToFullVolume);
        PlayerSettings.speedToFullVolume = speedToFullVolume;
    }

    public static void setControlMusicInMilliSeconds(long controlMusicInMilliSeconds) {
        PrefsManager.getInstance().putLong(keyControlMusicInMilliSeconds, controlMusicInMilliSeconds);
        PlayerSettings.controlMusicInMilliSeconds = controlMusicInMilliSeconds;
    }

    public static void setMaintainLastPlayedSession(boolean maintainLastPlayedSession) {
        PrefsManager.getInstance().putBoolean(keyMaintainLastPlayedSession, maintainLastPlayedSession);
        PlayerSettings.maintainLastPlayedSession = maintainLastPlayedSession;
    }

    /**
     * Getters return only the cached field, so a value written to storage by other means is seen
     * only after the next load.
     */
    public static boolean isShuffleTrack() {
        return shuffleTrack;
    }

    /**
     * Must use exactly the literal key used in load, or the value written here would never be read
     * back.
     */
    public static void setHistoricalSpeedControl(int historicalSpeedControl) {
        PrefsManager.getInstance().putInt("HISTORICAL_SPEED_CONTROL\u201c", historicalSpeedControl);
        PlayerSettings.historicalSpeedControl = historicalSpeedControl;
    }
    public static void setRePlayMusicInMilliSeconds(long rePlayMusicInMilliSeconds) {
        PrefsManager.getInstance().putLong(keyRePlayMusicInMilliSeconds, rePlayMusicInMilliSeconds);
        PlayerSettings.rePlayMusicInMilliSeconds = rePlayMusicInMilliSeconds;
    }
    public static void setAutoHideControl(boolean autoHideControl) {
        PrefsManager.getInstance().putBoolean(keyAutoHideControl, autoHideControl);
        PlayerSettings.autoHideControl = autoHideControl;
    }
    public static boolean isMaintainLastPlayedSession() {
        return maintainLastPlayedSession;
    }
    public static RepeatMode getRepeatMode() {
        return repeatMode;
    }
    public static void setExternalAutoPlayInMilliseconds(long externalAutoPlayInMilliseconds) {
        PrefsManager.getInstance().putLong(keyExternalAutoPlayInMilliseconds, externalAutoPlayInMilliseconds);
        PlayerSettings.externalAutoPlayInMilliseconds = externalAutoPlayInMilliseconds;
    }
    public static void setRemoveFfPerControl(boolean removeFfPerControl) {
        PrefsManager.getInstance().putBoolean(keyRemoveFfPerControl, removeFfPerControl);
        PlayerSettings.removeFfPerControl = removeFfPerControl;
    }
    public static long getShutDownInMilliseconds() {
        return shutDownInMilliseconds;
    }
    public static void setControlBySystemVolume(boolean controlBySystemVolume) {
        PrefsManager.getInstance().putBoolean("CONTROL_BY_SYSTEM_VOLUME", controlBySystemVolume);
        PlayerSettings.controlBySystemVolume = controlBySystemVolume;
    }
    public static long getBluetoothConnectionTimeInMilliSeconds() {
        return bluetoothConnectionTimeInMilliSeconds;
    }
    public static void setPauseWhileSlowSpeed(boolean pauseWhileSlowSpeed) {
        PrefsManager.getInstance().putBoolean("PAUSE_WHILE_SLOW_SPEED", pauseWhileSlowSpeed);
        PlayerSettings.pauseWhileSlowSpeed = pauseWhileSlowSpeed;
    }
    public static float getMusicDuckVolumePercentage() {
        return musicDuckVolumePercentage;
    }
    public static void setVideoIncluded(boolean videoIncluded) {
        PrefsManager.getInstance().putBoolean("VIDEO_INCLUDED", videoIncluded);
        PlayerSettings.videoIncluded = videoIncluded;
    }
    public static long getSystemNotificationDuckTimeInMilliSeconds() {
        return systemNotificationDuckTimeInMilliSeconds;
    }
    public static boolean isAutoHideControl() {
        return autoHideControl;
    }
    public static boolean isRemoveFfPerControl() {
        return removeFfPerControl;
    }
    public static float getMusicAutoMixingPercentage() {
        return musicAutoMixingPercentage;
    }
    public static long getControlMusicInMilliSeconds() {
        return controlMusicInMilliSeconds;
    }
    public static long getRePlayMusicInMilliSeconds() {
        return rePlayMusicInMilliSeconds;
    }
    public static long getSeekDurationInMilliseconds() {
        return seekDurationInMilliseconds;
    }
    public static long getExternalAutoPlayInMilliseconds() {
        return externalAutoPlayInMilliseconds;
    }
    public static int getMinVolumeLimit() {
        return minVolumeLimit;
    }
    public static int getSpeedToFullVolume() {
        return speedToFullVolume;
    }
    public static int getHistoricalSpeedControl() {
        return historicalSpeedControl;
    }
    public static boolean isControlBySystemVolume() {
        return controlBySystemVolume;
    }
    public static boolean isPauseWhileSlowSpeed() {
        return pauseWhileSlowSpeed;
    }
    /**
     * Like every getter here, this returns the declared default, true, until load or the setter
     * changes the field.
     */
    public static boolean isVideoIncluded() {
        return videoIncluded;
    }
    /**
     * Clears the stored values and sets the cached statics back to the defaults they are declared
     * with.
     */
    public static void resetPreferences(){
        // Empties the whole default preferences file, so any other key stored in it is removed as
        // well.
        PrefsManager.getInstance().clear();
        minVolumeLimit = 5;
        speedToFullVolume = 60;
        historicalSpeedControl = 2;
        controlBySystemVolume = false;
        pauseWhileSlowSpeed = false;
        videoIncluded = true;
        autoHideControl = true;
        removeFfPerControl = false;
        musicAutoMixingPercentage = 0.05f;
        controlMusicInMilliSeconds = 2000;
        rePlayMusicInMilliSeconds = 2000;
        bluetoothConnectionTimeInMilliSeconds = 7000;
        systemNotificationDuckTimeInMilliSeconds = 500;
        musicDuckVolumePercentage = 0.25f;
        seekDurationInMilliseconds = 5000;
        shutDownInMilliseconds = 1000;
        externalAutoPlayInMilliseconds = 5000;
        // Matches the default ordinal 0 that load uses when nothing is stored.
        repeatMode = RepeatMode.NONE;
        maintainLastPlayedSession = true;
        shuffleTrack = false;
    }

}
