/*
 * Builds and posts a notification that opens the launch activity when tapped, first making sure
 * the default channel exists. Both methods read the channel id, icon, colour, layout and launch
 * activity from Res, so a notification is always posted on the channel that
 * createNotificationDefaultChannel registers.
 */
package com.cocos2d.melteno.template;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixnotia.android.Res;

/**
 * Shows push notifications that open the game, on the app's default channel.
 */
public class SHNotification {

    public static void createNotificationDefaultChannel(Context context) {
        // Channels only exist from API 26; earlier releases post without one.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                context.getString(Res.string.default_notification_channel_id),
                context.getString(Res.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Registering an id that already exists adds no second channel; the system keeps the
        // existing one and only updates its name.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * @param id the notification's id; a later notification with the same id replaces it
     */
    public static void showNotificationRemote(Context context, String body, String title, int id) {
        // Called on every show, so the channel exists even when it was never created at start.
        createNotificationDefaultChannel(context);
        Intent intent = new Intent(context, Res.launchActivityCls);
        // CLEAR_TOP finishes activities above an existing launch activity so a tap returns to it
        // instead of stacking a copy; NEW_TASK is needed because the intent starts from outside an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id doubles as the request code, so notifications with different ids keep separate
        // intents, while UPDATE_CURRENT refreshes the intent for a reused id; IMMUTABLE is
        // required for PendingIntents from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), Res.layout.notification);
        contentView.setTextViewText(Res.id.notification_contentView, body);

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, context.getString(Res.string.default_notification_channel_id))
                : new Notification.Builder(context);
        builder.setSmallIcon(Res.drawable.ic_notification_small)
                .setColor(Color.parseColor(context.getString(Res.string.ic_color_notification_small)))
                .setContentTitle(title != null ? title : context.getString(Res.string.app_name))
                .setContentText(body)
                .setCustomContentView(contentView)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }
}
