package io.flutter.plugin.platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Stand-in for the shrunk notification channel helpers that TenantApplication calls: make a
 * channel (importance high), set its name, and set two more of its options.
 */
public final class v_2 {

    private v_2() {
    }

    public static NotificationChannel s(String id) {
        return new NotificationChannel(id, id, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void m(String name, NotificationChannel channel) {
        channel.setName(name);
    }

    public static void t(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void u(NotificationChannel channel) {
        channel.setShowBadge(true);
    }
}
