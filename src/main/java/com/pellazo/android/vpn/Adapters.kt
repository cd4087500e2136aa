/*
 * Three RecyclerView adapters build their rows in code from plain or check-box TextViews with one
 * shared row style. Each keeps its full list and a shown list, binds rows from the shown list and
 * calls back to its owner on a change or a click. The split-tunnel adapter writes check states
 * straight into the shared AppItem objects, so its owner reads the choice back through
 * selectedPackages.
 */
package com.pellazo.android.vpn

import android.graphics.Color
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

private class RowHolder<V : TextView>(val view: V) : RecyclerView.ViewHolder(view)

private fun <V : TextView> V.asRow(): V = apply {
    /**
     * Padding is in raw pixels, not dp.
     */
    setPadding(40, 28, 40, 28)
    textSize = 16f
    setTextColor(Color.WHITE)
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/** The launcher apps of the split-tunnel sheet, each with a check box. */
class SplitAppsAdapter(private val all: List<AppItem>, private val onChanged: () -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var shown = all

    fun filter(query: String) {
        // A blank query brings back the full list; matching ignores case on the app name or
        // package name.
        shown = if (query.isBlank()) all else all.filter {
            it.name.contains(query, true) || it.packageName.contains(query, true)
        }
        notifyDataSetChanged()
    }

    /** Sets the check of the shown apps that [pick] accepts (all of them by default). */
    fun select(on: Boolean, pick: (AppItem) -> Boolean = { true }) {
        // Only the apps that pass the current filter change, so "select all" during a search
        // leaves the hidden apps as they were.
        shown.forEach { if (pick(it)) it.isSelected = on }
        notifyDataSetChanged(); onChanged()
    }

    /**
     * Reads the full list, not the shown one, so choices stay kept while a filter hides them.
     */
    fun selectedPackages(): Set<String> = all.filter { it.isSelected }.map { it.packageName }.toSet()

    override fun getItemCount() = shown.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        RowHolder(CheckBox(parent.context).asRow())

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val app = shown[position]
        val box = (holder as RowHolder<*>).view as CheckBox
        // The listener is removed before setting the check, so a recycled box does not report the
        // new app's state as a user change or write it into the previous app.
        box.setOnCheckedChangeListener(null)
        box.text = app.name
        box.isChecked = app.isSelected
        box.setOnCheckedChangeListener { _, checked -> app.isSelected = checked; onChanged() }
    }
}

/** The protocol families of the service sheet; the chosen one is marked. */
class ServiceSelectionAdapter(
    private val groups: List<ServiceProtocolGroup>,
    private val selectedProtocol: String,
    private val onProtocolClick: (ServiceProtocolGroup) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = groups.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        RowHolder(TextView(parent.context).asRow())

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val g = groups[position]
        val row = (holder as RowHolder<*>).view
        val mark = if (g.protocolKey.equals(selectedProtocol, true)) "● " else ""
        row.text = "$mark${g.title} (${g.profiles.size})  ${g.flags}"
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(g.iconRes, 0, 0, 0)
        // Keeps only the alpha bits inside 0x40 and the colour bits: "#FF1AAFE0" becomes
        // 0x401AAFE0, a faint tint.
        row.setBackgroundColor(Color.parseColor(g.colorHex) and 0x40FFFFFF)
        row.setOnClickListener { onProtocolClick(g) }
    }
}

/** The servers of one protocol family; while a location cooldown runs, rows show the seconds left and cannot be picked. */
class ServerSelectionAdapter(
    private val items: List<VpnProfile>,
    private var selectedPosition: Int,
    private val isConnected: Boolean,
    initialCooldownSeconds: Int,
    private val onSelect: (VpnProfile, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var shown = items
    private var cooldown = initialCooldownSeconds

    fun setCooldownRemaining(seconds: Int) {
        cooldown = seconds
        notifyDataSetChanged()
    }

    fun filter(query: String) {
        shown = if (query.isBlank()) items else items.filter {
            it.name.contains(query, true) || (it.location ?: "").contains(query, true)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = shown.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        RowHolder(TextView(parent.context).asRow())

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val p = shown[position]
        val row = (holder as RowHolder<*>).view
        // selectedPosition indexes items, not the filtered list, so each row maps back through
        // indexOf; profiles equal in every field share the first index.
        val chosen = items.indexOf(p) == selectedPosition
        // A chosen, connected row gets a check mark; during a cooldown every other row shows the
        // seconds left.
        val tail = if (chosen && isConnected) " ✓" else if (cooldown > 0 && !chosen) " (${cooldown}s)" else ""
        row.text = "${CountryUtils.flagEmojiFor(p)} ${p.name}$tail"
        row.isSelected = chosen
        // Only WireGuard rows are dimmed and refuse clicks during a cooldown; other protocols stay
        // pickable.
        row.alpha = if (cooldown > 0 && !chosen && p.protocol.lowercase(Locale.ROOT) == "wireguard") 0.5f else 1f
        row.setOnClickListener {
            if (cooldown > 0 && !chosen && p.protocol.equals("wireguard", true)) return@setOnClickListener
            selectedPosition = items.indexOf(p)
            onSelect(p, selectedPosition)
        }
    }
}
