/*
 * Passes key-down events from a received broadcast to BackgroundSoundService, first through its
 * static handleKeyEvent and, when that returns null, by starting the service with the event
 * attached under action "ACTION_KEY".
 */
package com.dorbenor.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dorbenor.player.services.BackgroundSoundService;

public class VolumeBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (key == null || key.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        Boolean result = BackgroundSoundService.handleKeyEvent(key.getKeyCode(), key);
        // A non-null answer ends here, and true also aborts the ordered broadcast so later
        // receivers never get the key.
        if (result != null) {
            if (result) {
                abortBroadcast();
            }
            return;
        }

        Intent service = new Intent(context, BackgroundSoundService.class);
        service.setAction("ACTION_KEY");
        service.putExtra(Intent.EXTRA_KEY_EVENT, key);
        context.startService(service);
    }

}
