/*
 * MainActivity draws a wave-shaped cradle path around the power button into the content
 * background, clips the world map to it, and then rebuilds the same geometry in the navigation
 * drawer header. layoutCradle computes the path from the power button wrapper's bounds, stores it
 * in cradle and calls layoutNavCradle. layoutNavCradle offsets that stored path into header
 * coordinates and sizes the header wave, map, mirrors, drawer width and menu list around it.
 * setMapMark records the map location so each header rebuild can replay it. The item decoration
 * reads navMenuOverlap at offset time, so the field must be set before the decorations are
 * invalidated.
 */
package com.pellazo.android

import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.ui.AvatarView
import com.pellazo.android.ui.CradleWave
import com.pellazo.android.ui.MirrorView
import com.pellazo.android.ui.WorldMapView

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Last path built by layoutCradle, in content coordinates; while it is null, layoutNavCradle
     * returns without doing anything.
     */
    private var cradle: Path? = null
    private var navAvatar: AvatarView? = null
    /**
     * Read by the item decoration each time offsets are computed, so changing it and invalidating
     * decorations moves the menu.
     */
    private var navMenuOverlap = 0
    /**
     * Keeps the decoration from being added again on later layout passes.
     */
    private var navOverlapAdded = false

    private var worldMapCity: String? = null
    /**
     * Latitude, longitude and country code from the last setMapMark call, replayed onto the header
     * map on every header rebuild.
     */
    private var worldMapMark: Triple<Double?, Double?, String?>? = null
    private var cradleKey: String = ""

    // Builds the cradle wave around the power button into the third background
    // layer and clips the world map to it. Only rebuilt when the geometry changes.
    private fun layoutCradle() {
        val deco = binding.drawerLayout.getChildAt(0)
        val bg = deco.background as? LayerDrawable ?: return
        val muffler = binding.powerButtonHaloWrapper
        // Zero widths mean the views are not laid out yet; layer index 2 is used below, so fewer
        // than three layers also stops here.
        if (muffler.width == 0 || deco.width == 0 || bg.numberOfLayers < 3) return

        val d = resources.displayMetrics.density
        val cx = (muffler.left + muffler.right) / 2f
        val cy = (muffler.top + muffler.bottom) / 2f
        // Half the wrapper width plus 4 dp, e.g. a 120 px wrapper at density 2 gives 60 + 8 = 68.
        val stroke = muffler.width / 2f + 4 * d
        // Content height is not part of the key, so a height-only change does not rebuild the
        // path.
        val key = "$cx/$cy/$stroke/${deco.width}"
        if (key == cradleKey) return
        cradleKey = key

        val path = CradleWave.path(deco.width, cx, cy, stroke, deco.height + 10000f)
        cradle = path
        // Reuses the drawable already in layer 2 or installs a new one, so repeated calls only
        // replace its path.
        val shape = bg.getDrawable(2) as? CradleWave.Drawable
            ?: CradleWave.Drawable(getColor(R.color.bg_dark)).also { bg.setDrawable(2, it) }
        shape.set(path)
        // Scales with content width, e.g. 783 px wide gives 783 × 101.5 / 391.5 = 203 px.
        val hole = deco.width * 101.5f / 391.5f
        shape.setRing(cx, cy, hole, d)
        // The copy is shifted into the map's local coordinates, which leaves cradle itself in
        // content coordinates.
        binding.worldMap.setClip(Path(path).also {
            it.offset(-binding.worldMap.left.toFloat(), -binding.worldMap.top.toFloat())
        })
        // Because of the early return on an unchanged key, the header is only rebuilt when the
        // main path changes.
        layoutNavCradle()
    }

    // Maps the cradle path into the drawer header's coordinates and lays out the
    // header's wave, world map and mirrored power button and logo to match the
    // main screen.
    private fun layoutNavCradle() {
        val path = cradle ?: return
        val header = binding.navView.getHeaderView(0) ?: return
        val navMap = header.findViewById<WorldMapView>(R.id.navWorldMap) ?: return
        val navWave = header.findViewById<View>(R.id.navWave) ?: return
        // A missing header view or an unmeasured drawer ends the call with nothing changed.
        val navDeco = binding.navView.width.takeIf { it > 0 } ?: return

        // vertical offset from the main content to the header
        val drawerLoc = IntArray(2); binding.drawerLayout.getChildAt(0).getLocationOnScreen(drawerLoc)
        val headerLoc = IntArray(2); header.getLocationOnScreen(headerLoc)
        // Adding dy turns content y into header y, e.g. content top 0 and header top 80 give dy =
        // −80.
        val dy = (drawerLoc[1] - headerLoc[1]).toFloat()
        val pathOnHeader = Path(path).also { it.offset(0f, dy) }
        // lowest point of the wave across the drawer's width
        val notchTop = maxOf(CradleWave.yAt(path, 1f), CradleWave.yAt(path, navDeco.toFloat())) + dy

        // Same reuse-or-create pattern as the main background, but in the sheet colour.
        val drawable = (navWave.background as? CradleWave.Drawable)
            ?: CradleWave.Drawable(getColor(R.color.bg_sheet)).also { navWave.background = it }
        drawable.set(pathOnHeader)

        val d = resources.displayMetrics.density
        val muffler = binding.powerButtonHaloWrapper
        val powerCy = (muffler.top + muffler.bottom) / 2f + dy
        // Same width-scaled ratio as the hole in layoutCradle.
        val holeHalf = binding.drawerLayout.getChildAt(0).width * 101.5f / 391.5f
        val powerLeft = (muffler.top + muffler.bottom) / 2f + holeHalf
        // room left below the ring
        val spaceBelow = binding.drawerLayout.height - powerLeft - 48f * d
        // one row per visible group header and per visible item
        val navMenu = binding.navView.menu
        // Example: one visible plain item plus a visible group with two of its three items visible
        // counts 1 + 1 + 2 = 4 rows.
        var idx = 0
        for (i in 0 until navMenu.size()) {
            val item = navMenu.getItem(i)
            if (!item.isVisible) continue
            val sub = item.subMenu
            if (sub != null) {
                idx++
                for (j in 0 until sub.size()) if (sub.getItem(j).isVisible) idx++
            } else idx++
        }
        // E.g. 4 rows at a 96 px item height on density 2 give 384 + 48 = 432 px.
        val naturalMenuH = idx * resources.getDimension(R.dimen.nav_item_height) + 24f * d
        val demo = header.findViewById<View>(R.id.navUsername)
        val pill = demo?.parent as? View
        // The username's parent, the avatar and the logo are hidden on every call, whatever the
        // mode.
        pill?.visibility = View.GONE
        header.findViewById<View>(R.id.navAvatar)?.visibility = View.GONE
        header.findViewById<View>(R.id.navLogo)?.visibility = View.GONE
        // Drawer height left over above a menu at its natural height.
        val menuFree = binding.navView.height - naturalMenuH
        // The cradle is shown in the drawer when the space above the menu reaches
        // the power button or the menu fits below the ring.
        val needsOverlap = menuFree >= powerCy || spaceBelow >= naturalMenuH
        val applyOverdraw = needsOverlap

        val mapTop = binding.worldMap.top + dy
        val mapBottom = mapTop + binding.worldMap.height
        // wave height: clears the wave's notch, the map and the ring
        val observed = if (applyOverdraw) maxOf(
            notchTop + 2f * d,
            mapBottom,
            powerCy + holeHalf + 8f * d,
        ).toInt() else 0
        // how far the menu is pulled up under the wave
        navMenuOverlap = if (applyOverdraw) maxOf(0, (observed - menuFree).toInt()) else 0
        (binding.navView.getChildAt(0) as? RecyclerView)?.let { list ->
            if (!navOverlapAdded) {
                navOverlapAdded = true
                list.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, s: RecyclerView.State) {
                        // Only adapter position 1 gets the negative top offset, which shifts it
                        // and the rows after it upward.
                        if (parent.getChildAdapterPosition(v) == 1) {
                            out.top = -navMenuOverlap
                        }
                    }
                })
            }
            // Forces offsets to be recomputed with the new overlap even when the decoration
            // already existed.
            list.invalidateItemDecorations()
        }
        navMap.visibility = if (applyOverdraw) View.VISIBLE else View.GONE
        val navWaveLp = navWave.layoutParams
        navWaveLp.height = observed
        navWave.layoutParams = navWaveLp
        (navWave.background as? CradleWave.Drawable)?.setRing(
            (muffler.left + muffler.right) / 2f, powerCy,
            if (applyOverdraw) holeHalf else 0f, d,
        )
        val mirror = header.findViewById<MirrorView>(R.id.navPowerMirror)
        mirror?.let {
            it.setSource(muffler)
            it.visibility = if (applyOverdraw) View.VISIBLE else View.GONE
            val mlp = it.layoutParams as ViewGroup.MarginLayoutParams
            val top = (muffler.top + dy).toInt()
            // Layout params are reassigned only when a value differs, avoiding a layout request on
            // every call.
            if (mlp.width != muffler.width || mlp.height != muffler.height ||
                mlp.leftMargin != muffler.left || mlp.topMargin != top) {
                mlp.width = muffler.width; mlp.height = muffler.height
                mlp.leftMargin = muffler.left; mlp.topMargin = top
                it.layoutParams = mlp
            }
            it.invalidate()
        }
        // With the cradle the drawer ends at the power button's center; otherwise
        // it gets a fixed width.
        (binding.navView.parent as? View)?.let { card ->
            val newW = if (applyOverdraw) (muffler.left + muffler.right) / 2 else (300f * d).toInt()
            if (card.layoutParams.width != newW) {
                val lp = card.layoutParams
                lp.width = newW
                card.layoutParams = lp
            }
        }
        // Swap the list's layout manager whenever the mode changes.
        (binding.navView.getChildAt(0) as? RecyclerView)?.let {
            val want = applyOverdraw
            // The tag holds the last mode; it is null on the first call, so a layout manager is
            // always set at least once.
            if (it.tag as? Boolean != want) {
                it.tag = want
                it.scrollToPosition(0)
                it.layoutManager = object : LinearLayoutManager(this@MainActivity) {
                    // In cradle mode the list cannot scroll and overscroll is off; the list is
                    // reset to the top before switching.
                    override fun canScrollVertically(): Boolean = !want && super.canScrollVertically()
                }
                it.overScrollMode = if (want) View.OVER_SCROLL_NEVER else View.OVER_SCROLL_IF_CONTENT_SCROLLS
            }
        }
        header.findViewById<MirrorView>(R.id.navLogoMirror)?.let {
            val hl = binding.headerLogo
            val ll = IntArray(2); hl.getLocationOnScreen(ll)
            it.setSource(hl)
            // Shown only in cradle mode and only while the main header logo is actually on screen.
            it.visibility = if (applyOverdraw && hl.isShown) View.VISIBLE else View.GONE
            val mlp = it.layoutParams as ViewGroup.MarginLayoutParams
            // Left is measured from the content's screen position and top from the header's.
            val l = ll[0] - drawerLoc[0]; val t = ll[1] - headerLoc[1]
            if (mlp.width != hl.width || mlp.height != hl.height ||
                mlp.leftMargin != l || mlp.topMargin != t) {
                mlp.width = hl.width; mlp.height = hl.height
                mlp.leftMargin = l; mlp.topMargin = t
                it.layoutParams = mlp
            }
            it.invalidate()
        }
        val wlp = navMap.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = (binding.worldMap.top + dy).toInt()
        // The header map matches the main map's size with its top shifted by dy; its left margin
        // is left untouched.
        if (wlp.width != binding.worldMap.width || wlp.height != binding.worldMap.height ||
            wlp.topMargin != topMargin) {
            wlp.width = binding.worldMap.width; wlp.height = binding.worldMap.height
            wlp.topMargin = topMargin
            navMap.layoutParams = wlp
        }
        // Shifted into navMap's own coordinates, like the main map's clip but with no horizontal
        // offset.
        navMap.setClip(Path(pathOnHeader).also { it.offset(0f, -topMargin.toFloat()) })
        val mark = worldMapMark
        navMap.setLocation(mark?.first, mark?.second, mark?.third, worldMapCity)
    }

    /**
     * Stores the values for later header rebuilds and pushes them to both maps; the header map is
     * updated only if the header and view exist, and omitting city clears the stored one.
     */
    private fun setMapMark(lat: Double?, lon: Double?, cc: String?, city: String? = null) {
        worldMapMark = Triple(lat, lon, cc)
        worldMapCity = city
        binding.worldMap.setLocation(lat, lon, cc, city)
        binding.navView.getHeaderView(0)
            ?.findViewById<WorldMapView>(R.id.navWorldMap)
            ?.setLocation(lat, lon, cc, city)
    }

}
