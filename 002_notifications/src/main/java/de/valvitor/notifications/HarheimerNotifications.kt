/*
 * Tells whether the app may post notifications right now. The answer is read fresh on every call,
 * so a grant made since the last check shows at once.
 */
package de.valvitor.notifications

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object HarheimerNotifications {
    // POST_NOTIFICATIONS is a runtime permission from API 33; below that only the app's switch counts.
    fun hasNotificationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 only the runtime grant is checked, not the app-level notification
            // switch.
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
}
