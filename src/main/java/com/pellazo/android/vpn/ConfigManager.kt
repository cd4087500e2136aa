/*
 * Keeps custom profiles as one JSON array string under the "configs" key, converted through
 * VpnSystemState's JSON mapping.
 */
package com.pellazo.android.vpn

import android.content.Context
import org.json.JSONArray

/** The user's own pasted or imported configs, kept in the app's SharedPreferences. */
class ConfigManager(context: Context) {
    private val prefs = context.getSharedPreferences("CustomConfigs", Context.MODE_PRIVATE)

    fun addCustomConfig(profile: VpnProfile) {
        // Each add reads, appends and rewrites the whole array, and the same profile added twice
        // is stored twice.
        val list = JSONArray(prefs.getString("configs", "[]"))
        list.put(VpnSystemState.toJson(profile))
        prefs.edit().putString("configs", list.toString()).apply()
    }

    fun getCustomConfigs(): List<VpnProfile> {
        val list = JSONArray(prefs.getString("configs", "[]"))
        return (0 until list.length()).map { VpnSystemState.fromJson(list.getJSONObject(it)) }
    }
}
