package com.pellazo.android.vpn

import java.util.Locale

/** Country names, flags and exit hosts read from server names and configs. */
object CountryUtils {
    // ISO code, English name, Persian name, other words that name it.
    private val COUNTRIES = listOf(
        listOf("DE", "Germany", "آلمان", "frankfurt", "berlin"),
        listOf("NL", "Netherlands", "هلند", "amsterdam", "holland"),
        listOf("FI", "Finland", "فنلاند", "helsinki"),
        listOf("FR", "France", "فرانسه", "paris"),
        listOf("GB", "United Kingdom", "انگلستان", "london", "uk", "england"),
        listOf("US", "United States", "آمریکا", "usa", "new york", "america"),
        listOf("CA", "Canada", "کانادا", "toronto"),
        listOf("TR", "Turkey", "ترکیه", "istanbul", "türkiye"),
        listOf("AE", "United Arab Emirates", "امارات", "dubai", "uae"),
        listOf("SE", "Sweden", "سوئد", "stockholm"),
        listOf("SG", "Singapore", "سنگاپور"),
        listOf("JP", "Japan", "ژاپن", "tokyo"),
        listOf("IR", "Iran", "ایران", "tehran")
    )

    private fun find(text: String): List<String>? {
        val lower = text.lowercase(Locale.ROOT)
        val words = lower.split(Regex("[^\\p{L}]+")).toSet()
        return COUNTRIES.firstOrNull { c ->
            lower.contains(c[1].lowercase(Locale.ROOT)) || text.contains(c[2]) ||
                c.drop(3).any { if (it.length <= 3) it in words else lower.contains(it) } ||
                text.contains(flagOf(c[0]))
        }
    }

    fun flagOf(iso: String): String =
        iso.uppercase(Locale.ROOT).map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")

    /** The flag of the country the profile's name or location names, else a globe. */
    fun flagEmojiFor(profile: VpnProfile): String =
        find("${profile.name} ${profile.location ?: ""}")?.let { flagOf(it[0]) } ?: "🌐"

    /** The country named in [text] (a name, city or flag), in Persian when [isFa]; null when none is named. */
    fun getCountryDisplayName(text: String, isFa: Boolean): String? = find(text)?.let { if (isFa) it[2] else it[1] }

    /** [name] with the English country names put into Persian when [isFa]. */
    fun getLocalizedServerName(name: String, isFa: Boolean): String {
        if (!isFa) return name
        return COUNTRIES.fold(name) { acc, c -> acc.replace(c[1], c[2], ignoreCase = true) }
    }

    /** No flag drawables ship with the app: 0 tells the callers to show the emoji flag. */
    fun getFlagDrawableResId(country: String?): Int = 0

    fun iconResFor(profile: VpnProfile): Int = getFlagDrawableResId(flagEmojiFor(profile))

    /** The server the tunnel dials, read from the profile's config, else its own host. */
    fun extractDestinationHost(profile: VpnProfile): String {
        profile.wireGuardConfig?.let { cfg ->
            Regex("(?im)^\\s*Endpoint\\s*=\\s*\\[?([^\\]\\s:]+)").find(cfg)?.let { return it.groupValues[1] }
        }
        profile.singBoxConfig?.let { link ->
            Regex("^[a-z0-9]+://(?:[^@/]*@)?\\[?([^\\]:/?#]+)").find(link.trim())?.let { return it.groupValues[1] }
        }
        if (profile.protocol == "openvpn") profile.caCert?.let { cfg ->
            Regex("(?im)^\\s*remote\\s+(\\S+)").find(cfg)?.let { return it.groupValues[1] }
        }
        return if (profile.port == 0) "" else profile.host
    }
}
