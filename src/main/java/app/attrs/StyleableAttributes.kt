package app.attrs

import com.velmeria.vault.station_manager.R

/**
 * Attribute sets read by custom views.
 */
object StyleableAttributes {
    /** Index 0 background colour, 1 text colour, 2 icon. */
    val WarningModeBanner: IntArray = R.styleable.WarningModeBanner
}
