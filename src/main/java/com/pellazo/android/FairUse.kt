package com.pellazo.android

import org.json.JSONObject
import java.util.Locale

/**
 * The fair-use block of a panel service: how much of the period's volume is used, and whether the
 * speed was reduced after the limit was passed.
 */
data class FairUse(
    val limitBytes: Long,
    val usedBytes: Long,
    val throttled: Boolean,
    /** When the speed was reduced, epoch millis; 0 when unknown. */
    val throttledAt: Long,
    val sellsPacks: Boolean,
    val packMessage: String?
) {
    val remainingBytes: Long get() = (limitBytes - usedBytes).coerceAtLeast(0L)
    val usedFraction: Double get() = if (limitBytes <= 0L) 0.0 else (usedBytes.toDouble() / limitBytes).coerceIn(0.0, 1.0)

    /** The line that tells a throttled user what to do; a reseller's users are sent to their reseller. */
    fun throttledNote(hideContacts: Boolean): String = if (hideContacts) {
        tr("سرعت شما کاهش یافته است. برای حجم بیشتر با نماینده خود تماس بگیرید.", "Your speed was reduced. Contact your reseller for more volume.")
    } else {
        tr("سرعت شما کاهش یافته است. حجم اضافه بخرید یا سرویس را تمدید کنید.", "Your speed was reduced. Buy extra volume or renew the service.")
    }

    companion object {
        /** Reads the service's "fairUse" object; null when the service has none or no limit. */
        fun from(service: JSONObject): FairUse? {
            val f = service.optJSONObject("fairUse") ?: return null
            val limit = f.optLong("limitBytes", 0L)
            if (limit <= 0L) return null
            return FairUse(
                limit,
                f.optLong("usedBytes", 0L),
                f.optBoolean("throttled", false),
                f.optLong("throttledAt", 0L),
                f.optBoolean("sellsPacks", false),
                f.optString("packMessage", "").ifBlank { null }
            )
        }

        /** 1536 → "1.5 KB"; units step by 1024. */
        fun formatBytes(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val units = listOf("KB", "MB", "GB", "TB")
            var v = bytes / 1024.0
            var i = 0
            while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
            return String.format(Locale.US, "%.1f %s", v, units[i])
        }
    }
}
