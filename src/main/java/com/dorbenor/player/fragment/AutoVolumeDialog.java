package com.dorbenor.player.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorbenor.player.R;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.util.PlayerSettings;

/**
 * Dialog that edits the auto-volume settings; it shows itself when created. Saving stores the five
 * values and reports onComplete(true); cancelling stores nothing.
 */
public class AutoVolumeDialog {

    private final EditText minVolumeLimitEdit;
    private final EditText speedToFullVolumeEdit;
    private final EditText historicalSpeedControlEdit;
    private final CheckBox controlBySystemVolumeCheck;
    private final CheckBox pauseWhileSlowSpeedCheck;

    public AutoVolumeDialog(Context context, boolean cancelable, final TaskCallback callback) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_auto_volume, null);
        minVolumeLimitEdit = view.findViewById(R.id.minVolumeLimitEdit);
        speedToFullVolumeEdit = view.findViewById(R.id.speedToFullVolumeEdit);
        historicalSpeedControlEdit = view.findViewById(R.id.historicalSpeedControlEdit);
        controlBySystemVolumeCheck = view.findViewById(R.id.controlBySystemVolumeCheck);
        pauseWhileSlowSpeedCheck = view.findViewById(R.id.pauseWhileSlowSpeedCheck);

        minVolumeLimitEdit.setText(String.valueOf(PlayerSettings.getMinVolumeLimit()));
        speedToFullVolumeEdit.setText(String.valueOf(PlayerSettings.getSpeedToFullVolume()));
        historicalSpeedControlEdit.setText(String.valueOf(PlayerSettings.getHistoricalSpeedControl()));
        controlBySystemVolumeCheck.setChecked(PlayerSettings.isControlBySystemVolume());
        pauseWhileSlowSpeedCheck.setChecked(PlayerSettings.isPauseWhileSlowSpeed());

        new AlertDialog.Builder(context)
                .setTitle(R.string.auto_volume)
                .setView(view)
                .setCancelable(cancelable)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                        if (callback != null) {
                            callback.onComplete(true);
                        }
                    }
                })
                .show();
    }

    private void save() {
        PlayerSettings.setMinVolumeLimit(readInt(minVolumeLimitEdit, PlayerSettings.getMinVolumeLimit()));
        PlayerSettings.setSpeedToFullVolume(readInt(speedToFullVolumeEdit, PlayerSettings.getSpeedToFullVolume()));
        PlayerSettings.setHistoricalSpeedControl(readInt(historicalSpeedControlEdit, PlayerSettings.getHistoricalSpeedControl()));
        PlayerSettings.setControlBySystemVolume(controlBySystemVolumeCheck.isChecked());
        PlayerSettings.setPauseWhileSlowSpeed(pauseWhileSlowSpeedCheck.isChecked());
    }

    /**
     * A field left empty or not a number keeps the current value.
     */
    private static int readInt(EditText edit, int current) {
        try {
            return Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }
}
