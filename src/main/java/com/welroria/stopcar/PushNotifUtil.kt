/*
 * Turns a PushNotification into Android system notifications. showPush returns early if the app
 * may not post notifications, then makes sure the ride and message channels exist. It then
 * branches on the type. Ride types sync one notification per system message, keyed by message id
 * plus an offset. User-message types collapse all messages into one messaging-style notification
 * under a fixed id. It reads MainActivity's shared locale, foreground flag and open dialogue to
 * localize text and to hide messages from the conversation on screen.
 */
package com.welroria.stopcar

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class PushNotifUtil {
    companion object {
        /**
         * Fixed id of the single user-messages notification, also used as its PendingIntent
         * request code. It is below RIDE_NOTIF_ID_HIGHER_THAN, so the ride cleanup loop never
         * cancels it.
         */
        const val MESSAGES_NOTIF_ID = 2;

        const val RIDE_CHANNEL_ID = "ride_channel_id";
        const val MESSAGES_CHANNEL_ID = "message_channel_id";
        /**
         * Offset added to a system message id to form its notification id; for example, message 7
         * is posted as notification 11. It is also the request code of the rides PendingIntent.
         */
        const val RIDE_NOTIF_ID_HIGHER_THAN = 4;

        fun showPush(context: Context, notif: PushNotification) {
            // On Android 13 and above, posting needs the runtime permission. Without it the call
            // ends before any channel or notification is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are created only when missing, so their names keep the locale that was
                // current at the first call. A later locale change does not rename them here.
                if (notificationManager.getNotificationChannel(RIDE_CHANNEL_ID) == null) {
                    val rideChannel = NotificationChannel(
                        RIDE_CHANNEL_ID,
                        Utils.localized("notif_channel_rides", MainActivity.currentLocale, emptyMap()),
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    rideChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(rideChannel);
                }

                if (notificationManager.getNotificationChannel(MESSAGES_CHANNEL_ID) == null) {
                    val messageChannel = NotificationChannel(
                        MESSAGES_CHANNEL_ID,
                        Utils.localized("notif_channel_messages", MainActivity.currentLocale, emptyMap()),
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    messageChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(messageChannel);
                }
            }

            // getIdentifier returns 0 if no such resource exists.
            val iconId = context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName);

            // Type values outside both groups post nothing.
            if (notif.type == PushNotification.TYPE_RIDE_MESSAGE_NEW || notif.type == PushNotification.TYPE_RIDE_MESSAGE_MARKED_AS_READ) {
                // systemMessages is treated as the full set that should stay visible. For example,
                // active notification 9 is cancelled unless the list holds a message with id 5.
                for (activeNotification in notificationManager.activeNotifications) {
                    if (activeNotification.id >= RIDE_NOTIF_ID_HIGHER_THAN) {
                        // upcoming message can be both already read one or a new one.
                        if (!notif.systemMessages.any { msg -> msg.id == activeNotification.id - RIDE_NOTIF_ID_HIGHER_THAN}) {
                            notificationManager.cancel(activeNotification.id);
                        }
                    }
                }

                val ridesIntent = Intent(context, MainActivity::class.java);
                ridesIntent.putExtra("launch","rides")
                // All ride notifications share this one PendingIntent. FLAG_UPDATE_CURRENT
                // refreshes the extras of a matching existing intent, and FLAG_IMMUTABLE supplies
                // the mutability flag that Android 12 and above require.
                val ridesPendingIntent = PendingIntent.getActivity(
                    context,
                    RIDE_NOTIF_ID_HIGHER_THAN,
                    ridesIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                );

                // Each message is reposted under its own id, so an existing notification is
                // updated in place. setOnlyAlertOnce keeps that update silent, and the shared
                // group key bundles the notifications together.
                notif.systemMessages.forEach { msg ->
                    val notification = NotificationCompat.Builder(context, RIDE_CHANNEL_ID)
                        .setSmallIcon(iconId)
                        .setContentTitle(msg.title)
                        .setContentText(msg.text)
                        .setContentIntent(ridesPendingIntent)
                        .setWhen(msg.zSentDate.toInstant().toEpochMilli())
                        .setShowWhen(true)
                        .setGroup(RIDE_CHANNEL_ID)
                        .setOnlyAlertOnce(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setAutoCancel(false)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .build()

                    notificationManager.notify(RIDE_NOTIF_ID_HIGHER_THAN + msg.id, notification);
                }
            } else if (notif.type == PushNotification.TYPE_USER_MESSAGE_NEW
                || notif.type == PushNotification.TYPE_USER_MESSAGE_EDITED
                || notif.type == PushNotification.TYPE_USER_MESSAGE_DELETED
                || notif.type == PushNotification.TYPE_USER_MESSAGE_MARKED_AS_READ) {

                // When the app is in the background, -1 replaces the open dialogue, so messages
                // from that sender are kept instead of hidden.
                var dialogueWithFromId = MainActivity.viewingDialogueWith
                if (!MainActivity.isForeground) {
                    dialogueWithFromId = -1;
                }
                val userMessages = notif
                    .userMessages
                    .filter { msg -> msg.fromId != dialogueWithFromId }

                // When the filter leaves nothing, the existing messages notification is removed
                // instead of posting an empty one.
                if (userMessages.isEmpty()) {
                    notificationManager.cancel(MESSAGES_NOTIF_ID);
                } else {
                    val messagesIntent = Intent(context, MainActivity::class.java);
                    messagesIntent.putExtra("launch","messages")
                    val messagesPendingIntent = PendingIntent.getActivity(
                        context,
                        MESSAGES_NOTIF_ID,
                        messagesIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    );

                    // The conversation title reports the count. For example, three messages call
                    // formatNumberLocale(3, ...) with the three localized noun forms, and the
                    // result fills "str" in notif_you_have.
                    var style = NotificationCompat.MessagingStyle(Utils.localized("notif_you", MainActivity.currentLocale, emptyMap()))
                        .setConversationTitle(
                            Utils.localized(
                                "notif_you_have",
                                MainActivity.currentLocale,
                                mapOf("str" to Utils.formatNumberLocale(
                                    userMessages.size,
                                    Utils.localized("new_message_one", MainActivity.currentLocale, emptyMap()),
                                    Utils.localized("new_message_few", MainActivity.currentLocale, emptyMap()),
                                    Utils.localized("new_message_many", MainActivity.currentLocale, emptyMap()),
                                )))
                        );

                    // Messages are added in list order, each with its sent time and sender name.
                    userMessages.forEach {
                        style.addMessage(
                            it.textOrAttachmentCount(MainActivity.currentLocale),
                            it.zSentDate.toInstant().toEpochMilli(),
                            it.fromName
                        )
                    }

                    // Only a TYPE_USER_MESSAGE_NEW whose last message (from the unfiltered list)
                    // comes from someone other than the open dialogue may alert again. Edits,
                    // deletions and read marks repost silently when the notification is already
                    // shown.
                    val notification = NotificationCompat.Builder(context, MESSAGES_CHANNEL_ID)
                        .setContentIntent(messagesPendingIntent)
                        .setSmallIcon(iconId)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setAutoCancel(false)
                        .setStyle(style)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOnlyAlertOnce(notif.type != PushNotification.TYPE_USER_MESSAGE_NEW || notif.userMessages.last().fromId == dialogueWithFromId)
                        .build()

                    // Reusing MESSAGES_NOTIF_ID replaces the previous messages notification, so it
                    // always shows the latest full list.
                    notificationManager.notify(MESSAGES_NOTIF_ID, notification);
                }
            }
        }
    }
}
