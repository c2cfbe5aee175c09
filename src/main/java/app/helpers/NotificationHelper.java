/*
 * Posts and removes system notifications for calls, missed calls, chat messages and chat requests,
 * and sends an in-app broadcast that tells listeners to refresh recents. The call methods build
 * their channel on Android O and later and pick the NotificationManager by API level. The chat
 * methods share showChat, which sets up the chat channel, launch flags and PendingIntent.
 * Notification ids decide replacement: a new notification under an id that is still shown replaces
 * the old one, and the clear methods cancel by the same ids. The methods that build their
 * PendingIntent from AppState.appContext need it set first.
 */
package app.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.activity.MainActivity;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

public class NotificationHelper {
    /**
     * The broadcast reaches only receivers registered with LocalBroadcastManager in this process,
     * under the UPDATE_RECENTS action.
     */
    public static void sendRecentsUpdate(){

        Intent intent = new Intent(BroadcastAction.UPDATE_RECENTS.getAction());
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Each notification method has its own channel id. Once a channel exists, recreating it with
     * another importance does not raise it, so LOW and HIGH are kept on separate channels.
     */
    public static void showCallNotification(Context context, String title, String content, Intent intent, int notificationId) {

        NotificationManager notifyManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // create notification channel
            String channelId = "com.milatro.stringeex.notification";
            String channelName = "Call Notification Channel";
            String description = "Channel for notification";
            // Low importance plus no sound, lights or vibration keeps an ongoing call notice
            // quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);

            notifyManager = context.getSystemService(NotificationManager.class);
            notifyManager.createNotificationChannel(channel);
        } else {
            // Below O there are no channels, so the channel id given to the builder is ignored.
            notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // This channel id must match the channel created above, or on O and later the notification
        // has no channel to post to.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.milatro.stringeex.notification");
        builder.setSmallIcon(R.mipmap.notify_icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // notificationId also serves as the PendingIntent request code, so each call notification
        // gets its own intent. FLAG_UPDATE_CURRENT swaps in the newest extras when the same id is
        // reused.
        builder.setContentIntent(PendingIntent.getActivity(AppState.appContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification notification = builder.build();
        // Ongoing and no-clear mean the user cannot swipe it away; it stays until it is cancelled
        // or replaced under the same id.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        notifyManager.notify(notificationId, notification);
    }

    public static void showMissedCallNotification(Context context, String content) {

        NotificationManager notifyManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // create notification channel
            String channelId = "com.milatro.stringeex.notification.missed";
            String channelName = "Missed Call Notification Channel";
            String description = "Channel for notification";
            // High importance allows a heads-up display, but the sound is turned off below.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);

            notifyManager = context.getSystemService(NotificationManager.class);
            notifyManager.createNotificationChannel(channel);
        } else {
            notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.milatro.stringeex.notification.missed");
        builder.setSmallIcon(R.mipmap.notify_icon);
        builder.setContentTitle(context.getString(R.string.missed_call));
        builder.setContentText(content);
        builder.setAutoCancel(true);
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping opens MainActivity with show_miss_call set to true.
        intent.putExtra("show_miss_call", true);
        builder.setContentIntent(PendingIntent.getActivity(AppState.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Every missed call posts under id 0, so a new one replaces the last one still shown
        // rather than piling up.
        notifyManager.notify(0, notification);
    }

    /** Id of the one chat notification: a newer message replaces it. */
    private static final int CHAT_NOTIFICATION_ID = 2001;

    /**
     * Tells of a message for a conversation that is not open; tapping it opens ConversationActivity
     * for that conversation.
     */
    public static void showChatNotification(Context context, app.message.Message message) {
        // Every chat message notification uses CHAT_NOTIFICATION_ID, so the newest message
        // replaces the one before. With FLAG_UPDATE_CURRENT, its convId extra also overwrites the
        // earlier one.
        Intent intent = new Intent(context, com.milatro.chat.ui.kit.activity.ConversationActivity.class);
        intent.putExtra("convId", message.getConversationId());
        showChat(context, CHAT_NOTIFICATION_ID, intent, R.string.new_message, message.getText());
    }

    /**
     * Tells of a chat request routed or transferred to this agent, one notification per
     * conversation; tapping it opens ConversationActivity with the request, where the agent joins.
     */
    public static void showChatRequestNotification(Context context, app.message.ChatRequest request) {
        Intent intent = new Intent(context, com.milatro.chat.ui.kit.activity.ConversationActivity.class);
        intent.putExtra("chat_request", request);
        // The id comes from the conversation id's hashCode, so each conversation gets its own
        // notification and PendingIntent, and clearChatRequestNotification can find it again. Two
        // conversation ids with the same hash would share an id. A null conversation id throws
        // NullPointerException here.
        showChat(context, request.getConversationId().hashCode(), intent, R.string.new_chat_request, request.getName());
    }

    /** Posts a chat notification under id on the chat channel; tapping it starts intent. */
    private static void showChat(Context context, int id, Intent intent, int titleRes, String text) {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "com.milatro.stringeex.chat";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on every call. Once the channel exists, later creates with the same id do
            // not change its importance.
            notifyManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.chat_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP brings an existing
        // ConversationActivity forward by closing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(titleRes))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notifyManager.notify(id, builder.build());
    }

    /** Removes a chat request's notification (accepted or timed out). */
    public static void clearChatRequestNotification(Context context, app.message.ChatRequest request) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(request.getConversationId().hashCode());
    }

    /** Removes the chat notification (ChatFragment calls this when a conversation shows). */
    public static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CHAT_NOTIFICATION_ID);
    }
}
