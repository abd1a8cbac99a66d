/*
 * Static helpers that build a notification channel and turn off its sound, vibration, lights and
 * badge, one setting per call. create returns a new channel, and each configure method changes the
 * channel passed in place, so the calls need to come before the channel is registered with
 * NotificationManager.
 */
package channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The foreground-service notification channel (API 26+): low importance, silent, no vibration,
 * lights or badge, shown on the lock screen.
 */
public final class ChannelHelper {
    private ChannelHelper() {
    }

    public static NotificationChannel create(String id) {
        // The id is also used as the user-visible channel name.
        return new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void configureLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void configureVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
