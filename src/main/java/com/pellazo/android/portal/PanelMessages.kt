package com.pellazo.android.portal

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** A message the panel sends to the user; [isPopup] ones open once on their own. */
data class PanelMessage(
    val id: String,
    val title: String,
    val body: String,
    val linkLabel: String?,
    val linkUrl: String?,
    val isPopup: Boolean,
    val read: Boolean
)

/** The panel's messages for the logged-in user; which ones were read is kept on the device. */
object PanelMessages {
    private const val PREFS = "PanelMessages"
    private val state = MutableStateFlow<List<PanelMessage>>(emptyList())
    val messages: StateFlow<List<PanelMessage>> = state

    /** Loads the messages from the panel; a failed call keeps the list that is shown. */
    suspend fun refresh(ctx: Context) {
        if (PortalApiClient.getInstance().accessToken.isNullOrEmpty()) return
        val json = runCatching { PortalApiClient.getInstance().getMessages() }.getOrNull() ?: return
        val read = readIds(ctx)
        val arr = json.optJSONArray("messages") ?: return
        state.value = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { parse(it, read) }
    }

    fun markRead(ctx: Context, id: String) {
        val read = readIds(ctx) + id
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet("read", read).apply()
        state.value = state.value.map { if (it.id == id) it.copy(read = true) else it }
    }

    /** Forgets the messages and what was read, as on logout. */
    fun reset(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        state.value = emptyList()
    }

    private fun readIds(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet("read", emptySet()).orEmpty()

    private fun parse(o: JSONObject, read: Set<String>): PanelMessage {
        val id = o.optString("id")
        return PanelMessage(id, o.optString("title"), o.optString("body"),
            o.optString("linkLabel", "").ifBlank { null }, o.optString("linkUrl", "").ifBlank { null },
            o.optBoolean("popup", false), id in read)
    }
}
