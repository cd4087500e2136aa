/*
 * Posts and cancels two notifications on one channel, one for an ended subscription and one for a
 * reduced speed. Each has a fixed id, so posting again replaces the earlier one of the same kind.
 * A tap opens the app's launch activity and dismisses the notification. clear cancels only the
 * ended one and clearThrottled only the speed one.
 */
package com.pellazo.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** System notifications for an ended subscription and a reduced speed. */
object SubscriptionNotifier {
    private const val CHANNEL = "subscription"
    private const val ID_ENDED = 41
    private const val ID_THROTTLED = 42

    fun notifyEnded(ctx: Context, reason: String) =
        post(ctx, ID_ENDED, tr("اشتراک شما پایان یافته است", "Your subscription has ended"), reason)

    fun notifyThrottled(ctx: Context, throttledAt: Long, note: String) =
        post(ctx, ID_THROTTLED, tr("سرعت کاهش یافت", "Speed reduced"), note, throttledAt)

    fun clear(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(ID_ENDED)

    fun clearThrottled(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(ID_THROTTLED)

    /**
     * On Android O and later the channel is created before each post, with the title of that post
     * as the channel's name.
     */
    private fun post(ctx: Context, id: Int, title: String, text: String, at: Long = 0L) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // From Android 13 on, nothing is built or posted while the user has notifications turned
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nm.areNotificationsEnabled()) return
        // The notification id is also the request code, so each notification keeps its own
        // PendingIntent; with no launch intent an empty Intent is used.
        val open = PendingIntent.getActivity(ctx, id, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent(), PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .apply { if (at > 0L) setWhen(at).setShowWhen(true) }
            .build()
        nm.notify(id, n)
    }
}
