/*
 * Shows and edits the player preferences held by PlayerSettings. Six seek bars map their progress
 * onto a time or a fraction through a fixed offset, and four switches map onto flags. syncControls
 * turns each stored value into a progress or checked state. The listeners, all bound to this
 * activity, do the reverse: they store the value and rewrite the bar's label on every change.
 * Because the listeners also fire during syncing, loading and resetting go through the same write
 * path as user edits. The activity result tells the caller whether a switch change or a reset took
 * place.
 */
package com.dorbenor.player.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbenor.player.R;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.fragment.AutoVolumeDialog;
import com.dorbenor.player.util.MediaUtils;
import com.dorbenor.player.util.PlayerSettings;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Each text view labels the seek bar declared after it; onProgressChanged picks the pair by
     * the bar's id and writes the stored value into that label.
     */
    private TextView mixingPercentageTextView;
    private SeekBar mixingPercentageSeekBar;

    private TextView toggleTrackTextView;
    private SeekBar toggleTrackSeekBar;

    private TextView replayTrackTextView;
    private SeekBar replayTrackSeekBar;

    private TextView bluetoothDelayTextView;
    private SeekBar bluetoothDelaySeekBar;

    private TextView duckVolumeTextView;
    private SeekBar duckVolumeSeekBar;

    private TextView handsetPluginDelayTextView;
    private SeekBar handsetPluginDelaySeekBar;

    /**
     * Switches have no label; onCheckedChanged stores each one's state under the flag that matches
     * its view id.
     */
    private Switch resumeFromLastPlayedSwitch;
    private Switch hideFFPreSwitch;
    private Switch hideControlBarSwitch;
    private Switch includeVideoSwitch;

    /**
     * Inverse of onProgressChanged: each stored value minus that bar's offset becomes its
     * progress, so a later listener call stores the same value back.
     */
    private void syncControls() {

        // progress = (percentage - 0.05) * 100, so 0.30 gives 25. Rounded, since the float
        // difference can fall just short of a whole number.
        this.mixingPercentageSeekBar.setProgress(Math.round((PlayerSettings.getMusicAutoMixingPercentage() - 0.05F) * 100));
        // Times are in milliseconds and map one to one onto progress, so a stored 2000 ms gives
        // progress 500. The cast narrows the long to an int.
        this.toggleTrackSeekBar.setProgress((int) (PlayerSettings.getControlMusicInMilliSeconds() - 1500L));

        this.replayTrackSeekBar.setProgress((int) (PlayerSettings.getRePlayMusicInMilliSeconds() - 1500L));
        // Offset 5000 ms: a stored 7000 gives progress 2000.
        this.bluetoothDelaySeekBar.setProgress((int) (PlayerSettings.getBluetoothConnectionTimeInMilliSeconds() - 5000L));
        // Offset 0.25: a stored 0.75 gives progress 50, rounded like the mixing bar.
        this.duckVolumeSeekBar.setProgress(Math.round((PlayerSettings.getMusicDuckVolumePercentage() - 0.25F) * 100));
        // Offset 4000 ms: a stored 5500 gives progress 1500.
        this.handsetPluginDelaySeekBar.setProgress((int) (PlayerSettings.getExternalAutoPlayInMilliseconds() - 4000L));

        // setChecked fires onCheckedChanged only when the state actually differs, and that call
        // also sets RESULT_OK.
        this.hideControlBarSwitch.setChecked(PlayerSettings.isAutoHideControl());
        this.resumeFromLastPlayedSwitch.setChecked(PlayerSettings.isMaintainLastPlayedSession());
        this.hideFFPreSwitch.setChecked(PlayerSettings.isRemoveFfPerControl());
        this.includeVideoSwitch.setChecked(PlayerSettings.isVideoIncluded());
    }

    /**
     * All ten controls report to this one activity, which tells them apart by view id in the
     * shared callbacks.
     */
    private void bindListeners() {

        this.mixingPercentageSeekBar.setOnSeekBarChangeListener(this);
        this.toggleTrackSeekBar.setOnSeekBarChangeListener(this);
        this.replayTrackSeekBar.setOnSeekBarChangeListener(this);
        this.bluetoothDelaySeekBar.setOnSeekBarChangeListener(this);
        this.duckVolumeSeekBar.setOnSeekBarChangeListener(this);
        this.handsetPluginDelaySeekBar.setOnSeekBarChangeListener(this);

        this.hideControlBarSwitch.setOnCheckedChangeListener(this);
        this.resumeFromLastPlayedSwitch.setOnCheckedChangeListener(this);
        this.hideFFPreSwitch.setOnCheckedChangeListener(this);
        this.includeVideoSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Takes a View so it can serve as a click handler. Builds an AutoVolumeDialog with a callback
     * that shows a short toast once it reports completion.
     */
    public void onChangeAutoSettingClick(View view) {
        new AutoVolumeDialog(this, true, new TaskCallback() {

            @Override
            public void onComplete(boolean success) {
                Toast.makeText(SettingsActivity.this, "Auto Volume Setting saved", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the switch's state under the flag whose id matches; an id outside the four cases
     * stores nothing but still reaches setResult.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int viewId = buttonView.getId();

        switch (viewId) {
            case R.id.hideControlBarSwitch:
                PlayerSettings.setAutoHideControl(isChecked);
                break;
            case R.id.resumeFromLastPlayedSwitch:
                PlayerSettings.setMaintainLastPlayedSession(isChecked);
                break;
            case R.id.hideFFPreSwitch:
                PlayerSettings.setRemoveFfPerControl(isChecked);
                break;
            case R.id.includeVideoSwitch:
                PlayerSettings.setVideoIncluded(isChecked);
                break;
        }

        // The last setResult before the activity finishes is the result the caller receives.
        setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Without a toolbar in the layout, the support action bar comes from the theme and may be
        // null, hence the check below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected as a back press.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.mixingPercentageTextView = findViewById(R.id.mixingPercentageTextView);
        this.mixingPercentageSeekBar = findViewById(R.id.mixingPercentageSeekBar);

        this.toggleTrackTextView = findViewById(R.id.toggleTrackTextView);
        this.toggleTrackSeekBar = findViewById(R.id.toggleTrackSeekBar);

        this.replayTrackTextView = findViewById(R.id.replayTrackTextView);
        this.replayTrackSeekBar = findViewById(R.id.replayTrackSeekBar);

        this.bluetoothDelayTextView = findViewById(R.id.bluetoothDelayTextView);
        this.bluetoothDelaySeekBar = findViewById(R.id.bluetoothDelaySeekBar);

        this.duckVolumeTextView = findViewById(R.id.duckVolumeTextView);
        this.duckVolumeSeekBar = findViewById(R.id.duckVolumeSeekBar);

        this.handsetPluginDelayTextView = findViewById(R.id.handsetPluginDelayTextView);
        this.handsetPluginDelaySeekBar = findViewById(R.id.handsetPluginDelaySeekBar);

        this.resumeFromLastPlayedSwitch = findViewById(R.id.resumeFromLastPlayedSwitch);
        this.hideFFPreSwitch = findViewById(R.id.hideFFPreSwitch);
        this.hideControlBarSwitch = findViewById(R.id.hideControlBarSwitch);
        this.includeVideoSwitch = findViewById(R.id.includeVideoSwitch);

        // Listeners are bound first so that syncing the controls also writes the label text. A
        // seek bar whose stored value maps to its current progress does not fire, so its label
        // is filled in here.
        this.bindListeners();
        this.syncControls();
        // fromUser is false for these calls, but onProgressChanged ignores that flag and stores
        // the value as well.
        for (SeekBar bar : new SeekBar[]{mixingPercentageSeekBar, toggleTrackSeekBar, replayTrackSeekBar,
                bluetoothDelaySeekBar, duckVolumeSeekBar, handsetPluginDelaySeekBar}) {
            onProgressChanged(bar, bar.getProgress(), false);
        }
        // Showing the stored switch values changes no setting. A recreated screen keeps its own.
        if (savedInstanceState == null) {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow behaves like back, so the result set so far is returned the same way;
        // returning true consumes the item.
        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each case adds the bar's offset to progress, stores the sum, then reads it back through the
     * getter to build the label, so the label shows what PlayerSettings holds. Bars with any other
     * id are ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int viewId = seekBar.getId();
        String labelText;

        switch (viewId) {
            case R.id.bluetoothDelaySeekBar:
                // Progress 2000 stores 7000 ms and shows "7.0 Second" after the label prefix.
                PlayerSettings.setBluetoothConnectionTimeInMilliSeconds(5000 + progress);
                labelText = String.format("%s %s Second", getString(R.string.bluetooth_connection_delay), PlayerSettings.getBluetoothConnectionTimeInMilliSeconds() / 1000.0F);
                this.bluetoothDelayTextView.setText(labelText);
                break;
            case R.id.mixingPercentageSeekBar:
                // 0.05 + progress / 100, so 20 gives 0.25, shown as "25 Percent" after rounding.
                PlayerSettings.setMusicAutoMixingPercentage(0.05F + ((float) progress) / 100);
                labelText = String.format("%s %s Percent", getString(R.string.mixed_at), Math.round(PlayerSettings.getMusicAutoMixingPercentage() * 100));
                this.mixingPercentageTextView.setText(labelText);
                break;
            case R.id.toggleTrackSeekBar:
                // Progress 500 stores 2000 ms, shown as 2.0.
                PlayerSettings.setControlMusicInMilliSeconds(1500 + progress);
                labelText = String.format("%s %s Second", getString(R.string.toggle_track_in), PlayerSettings.getControlMusicInMilliSeconds() / 1000.0F);
                this.toggleTrackTextView.setText(labelText);
                break;
            case R.id.replayTrackSeekBar:
                PlayerSettings.setRePlayMusicInMilliSeconds(1500 + progress);
                labelText = String.format("%s %s Second", getString(R.string.replay_track_in), PlayerSettings.getRePlayMusicInMilliSeconds() / 1000.0F);
                this.replayTrackTextView.setText(labelText);
                break;
            case R.id.duckVolumeSeekBar:
                // Progress 50 stores 0.75, shown as "75 Percent".
                PlayerSettings.setMusicDuckVolumePercentage(0.25F + ((float) progress) / 100);
                labelText = String.format("%s %s Percent", getString(R.string.while_system_sound_volume), Math.round(PlayerSettings.getMusicDuckVolumePercentage() * 100));
                this.duckVolumeTextView.setText(labelText);
                break;
            case R.id.handsetPluginDelaySeekBar:
                // Progress 1500 stores 5500 ms, shown as 5.5.
                PlayerSettings.setExternalAutoPlayInMilliseconds(4000 + progress);
                labelText = String.format("%s %s Second", getString(R.string.handset_plug_play_music_in), PlayerSettings.getExternalAutoPlayInMilliseconds() / 1000.0F);
                this.handsetPluginDelayTextView.setText(labelText);
                break;
        }
    }

    /**
     * Values are stored on every progress change, so the start and stop of a touch need no work.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Asks for confirmation through MediaUtils; nothing is reset unless the listener runs.
     */
    public void onRestoreAllDataClick(View view) {

        MediaUtils.showConfirmDialog(this, getString(R.string.clearAllDataMessage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // After the reset the controls are synced again, and their listeners show and store
                // the restored values; a recreated screen would restore the controls' old state.
                // The result still reports a change to the caller.
                PlayerSettings.resetPreferences();
                SettingsActivity.this.syncControls();
                SettingsActivity.this.setResult(RESULT_OK);
            }
        });
    }
}
