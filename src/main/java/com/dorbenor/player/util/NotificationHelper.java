/*
 * Builds and updates the media-control notification whose buttons send action intents to
 * BackgroundSoundService. buildNotification must run first: it creates the channel and stores the
 * NotificationManager that show uses. It also fills two builders kept in fields: the full
 * notification and a one-button public version. updateNotification later edits those same builders
 * in place, swapping only the play/pause button, and then rebuilds.
 */
package com.dorbenor.player.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorbenor.player.R;
import com.dorbenor.player.activity.MainActivity;
import com.dorbenor.player.services.BackgroundSoundService;

public class NotificationHelper {

    private static String channelId = "Player Notif".replace(" ", "_");
    /**
     * Position of the play/pause action in mainBuilder's action list, which updateNotification
     * uses to replace only that button.
     */
    private int playButtonIndex;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder mainBuilder;
    private NotificationCompat.Builder compactBuilder;

    /**
     * Every service intent uses request code 0 with FLAG_UPDATE_CURRENT. Because the actions
     * differ, each action gets its own PendingIntent, and a repeated action reuses the existing
     * one with refreshed extras.
     */
    private PendingIntent buildServicePendingIntent(Context context, String action) {

        Intent intent = new Intent(context, BackgroundSoundService.class);
        intent.setAction(action);
        // The flag is sent as the string "true", not as a boolean extra.
        intent.putExtra("EXTRA_FROM_NOTIF", String.valueOf(true));

        return PendingIntent.getService(context,
                0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * With a null builder the action is only created and returned, which lets updateNotification
     * insert it at a chosen index.
     */
    private NotificationCompat.Action addAction(Context context, NotificationCompat.Builder builder, int iconId, int title,
                                    String action) {
        String titleString = context.getString(title);

        PendingIntent intent = buildServicePendingIntent(context, action);

        NotificationCompat.Action a = new NotificationCompat.Action(iconId, titleString, intent);
        if (builder != null) {
            builder.addAction(a);
        }
        return a;
    }

    public Notification buildNotification(Context context, String title, String text, String subText, Bitmap cover, boolean isPlaying) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front on tap instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26 on; calling this again with the same id does not
            // create a second channel.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mainBuilder = new NotificationCompat.Builder(context, channelId);
        mainBuilder.setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainBuilder.setSmallIcon(R.drawable.ic_play_notification);
        }
        // The later setColor call overrides this one, so darker_gray is the colour applied.
        mainBuilder.setColor((context.getResources().getColor(R.color.colorPrimaryDark)));
        mainBuilder.setContentTitle(title);
        mainBuilder.setContentText(text);
        mainBuilder.setSubText(subText);
        if (cover != null) {
            // The cover is scaled to 128x128 without filtering; with no cover, no large icon is
            // set.
            mainBuilder.setLargeIcon(Bitmap.createScaledBitmap(cover, 128, 128, false));
        }
        mainBuilder.setContentIntent(pendingIntent);
        mainBuilder.setColor(context.getResources().getColor(android.R.color.darker_gray));
        mainBuilder.setPriority(Notification.PRIORITY_HIGH);
        mainBuilder.setCategory(Notification.CATEGORY_SYSTEM);
        mainBuilder.setShowWhen(false);

        int actions[];

        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();

                // These index the five actions added below (rew 0, prev 1, play/pause 2, next 3,
                // ff 4), so the compact view shows previous, play/pause and next.
                actions = new int[]{1, 2, 3};
            playButtonIndex = 2;

        mediaStyle.setShowActionsInCompactView(actions);
        mediaStyle.setShowCancelButton(true);
        // Both the cancel button and dismissing the notification send the same stop action to the
        // service.
        mediaStyle.setCancelButtonIntent(buildServicePendingIntent(context, "CMD_STOP_CMD_STOP"));
        mainBuilder.setDeleteIntent(buildServicePendingIntent(context, "CMD_STOP_CMD_STOP"));
                mainBuilder.setStyle(mediaStyle);

       addAction(context, mainBuilder, android.R.drawable.ic_media_rew, R.string.rew,
               "ACTION_REW");
        addAction(context, mainBuilder, android.R.drawable.ic_media_previous, R.string.previous,
                "ACTION_PREV");
        // While playing, the notification is ongoing and cannot be swiped away; when paused it can
        // be dismissed, which fires the delete intent.
        if (isPlaying) {
            addAction(context, mainBuilder, android.R.drawable.ic_media_pause, R.string.pause,
                    "ACTION_PAUSE");
            mainBuilder.setOngoing(true);

        } else {
            addAction(context, mainBuilder, android.R.drawable.ic_media_play, R.string.play,
                    "ACTION_PLAY");
            mainBuilder.setOngoing(false);
        }
        addAction(context, mainBuilder, android.R.drawable.ic_media_next, R.string.next,
                "ACTION_NEXT");
        addAction(context, mainBuilder, android.R.drawable.ic_media_ff, R.string.forward,
                "ACTION_FF");

        // A reduced notification with only a play/pause button, attached below as the public
        // version that is shown where full content is hidden.
        compactBuilder = new NotificationCompat.Builder(context, channelId);
        compactBuilder.setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            compactBuilder.setSmallIcon(R.drawable.ic_play_notification);
        }
        compactBuilder.setContentTitle(title);
        compactBuilder.setContentText(text);

        android.support.v4.media.app.NotificationCompat.MediaStyle compactMediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
        int actionsCompact[];

        actionsCompact = new int[]{0};

        compactMediaStyle.setShowActionsInCompactView(actionsCompact);
        compactBuilder.setStyle(compactMediaStyle);
        compactBuilder.setColor(context.getResources().getColor(android.R.color.darker_gray));
        compactBuilder.setContentIntent(pendingIntent);
        compactBuilder.setPriority(Notification.PRIORITY_HIGH);
        compactBuilder.setShowWhen(false);
        compactBuilder.setDeleteIntent(buildServicePendingIntent(context, "CMD_STOP_CMD_STOP"));


        if (isPlaying) {
            addAction(context, compactBuilder, android.R.drawable.ic_media_pause, R.string.pause,
                    "ACTION_PAUSE");

        } else {
            addAction(context, compactBuilder, android.R.drawable.ic_media_play, R.string.play,
                    "ACTION_PLAY");

        }

        // The public version is built at this point, so later changes to compactBuilder only
        // appear after it is rebuilt, as updateNotification does.
        mainBuilder.setPublicVersion(compactBuilder.build());


        return mainBuilder.build();
    }

    /**
     * Does nothing until buildNotification has set the manager; it always posts under id 1, so
     * each call replaces the previous notification.
     */
    public void show(Notification notification) {
        if (notificationManager != null && notification != null) {
            notificationManager.notify(1,
                    notification);
        }
    }

    /**
     * Requires a prior buildNotification, since it edits mainBuilder and compactBuilder directly;
     * only the texts, the cover and the play/pause button change.
     */
    public Notification updateNotification(Context context, String title, String text, String subText, Bitmap cover, boolean isPlaying) {
        mainBuilder.setContentTitle(title);
        mainBuilder.setContentText(text);
        mainBuilder.setSubText(subText);
        compactBuilder.setContentTitle(title);
        compactBuilder.setContentText(text);
        // With the five actions from buildNotification, the button at index 2 is removed and its
        // replacement is inserted at the same place, so the order stays rew, prev, play/pause,
        // next, ff.
        if (mainBuilder.mActions.size() > playButtonIndex) {
            mainBuilder.mActions.remove(playButtonIndex);
            compactBuilder.mActions.clear();

            NotificationCompat.Action action;
            if (isPlaying) {
                action = addAction(context, null, android.R.drawable.ic_media_pause, R.string.pause,
                        "ACTION_PAUSE");
                addAction(context, compactBuilder, android.R.drawable.ic_media_pause, R.string.pause,
                        "ACTION_PAUSE");
                mainBuilder.setOngoing(true);
                // Auto-cancel is set only when paused, so tapping a paused notification also
                // dismisses it.
                mainBuilder.setAutoCancel(false);
            } else {
                action = addAction(context, null, android.R.drawable.ic_media_play, R.string.play,
                        "ACTION_PLAY");
                addAction(context, compactBuilder, android.R.drawable.ic_media_play, R.string.play,
                        "ACTION_PLAY");
                mainBuilder.setOngoing(false);
                mainBuilder.setAutoCancel(true);
            }
            mainBuilder.mActions.add(playButtonIndex, action);
        }

        mainBuilder.setPublicVersion(compactBuilder.build());
        // Passing null clears an earlier cover when the new track has none.
        mainBuilder.setLargeIcon((cover!=null? Bitmap.createScaledBitmap(cover, 128, 128, false) : null));

        return mainBuilder.build();
    }
}
