/*
 * Shows the ringing notification and starts the ringtone in one call to showIncomingCall. It first
 * makes sure the high-importance channel exists, then builds an intent to the screen that matches
 * the kind of call and wraps it in a single pending intent used for both the tap and the full
 * screen. Finally it posts the notification and asks CallSoundManager to ring.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.milatro.softphone.activity.IncomingCallActivity;
import com.milatro.softphone.activity.IncomingCallActivity2;
import com.milatro.stringeex.R;

import app.helpers.CallSoundManager;

/**
 * The incoming-call notification: a high-priority, full-screen notification whose tap opens the
 * ringing screen (IncomingCallActivity for a voice CallSession, IncomingCallActivity2 for a Call),
 * and the ringtone. Its id is the one ConnectMilatroService.endCall and RejectCallService cancel.
 */
public class IncomingCallNotifier {

    /**
     * Serves as both the notification id and the pending intent's request code, so a new incoming
     * call replaces the earlier notification and, through FLAG_UPDATE_CURRENT, the earlier
     * intent's call_id extra.
     */
    public static final int NOTIFICATION_ID = 10021987;
    private static final String CHANNEL_ID = "com.milatro.stringeex.incoming_call";

    public static void showIncomingCall(Context context, String callId, String fromNumber, String callerName, boolean isCallSession) {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; creating a channel id that already
        // exists leaves its importance and sound as they were first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.incoming_call), NotificationManager.IMPORTANCE_HIGH);
            // The ringtone is played by CallSoundManager, not by the channel.
            channel.setSound(null, null);
            notifyManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, isCallSession ? IncomingCallActivity.class : IncomingCallActivity2.class);
        intent.putExtra("call_id", callId);
        // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TOP
        // reuses a ringing screen that is already open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Falls back to the number when the name is null, blank or the text "null"; for example, a
        // name of "  " shows fromNumber.
        String name = callerName == null || callerName.trim().length() == 0 || callerName.equalsIgnoreCase("null") ? fromNumber : callerName;
        // setOngoing keeps the user from swiping the notification away, so it stays until it is
        // cancelled by NOTIFICATION_ID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.notify_icon)
                .setContentTitle(context.getString(R.string.incoming_call))
                .setContentText(name)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
        CallSoundManager.getInstance(context).startRinging();
    }
}
