/*
 * Exposes managed-restriction settings; readerFun defaults to reading the platform restrictions
 * bundle and can be replaced with another Bundle source.
 */
package app.station.state

import android.content.Context
import android.os.Bundle

interface RestrictionsProvider {

    fun isAvailable(context: Context):Boolean
    fun getDocumentHighlightTimer(context: Context, readerFun : (Context)->Bundle = ::getAppRestrictionsBundle): Int
    fun getWarningModeSettings(context: Context, readerFun : (Context)->Bundle = ::getAppRestrictionsBundle) : Map<String, Any>
}
