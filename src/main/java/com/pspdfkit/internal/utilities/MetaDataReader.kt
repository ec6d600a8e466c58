/*
 * Reads two manifest meta-data values and caches them in nullable fields, where null means not
 * read yet. initSignatureFeatureAvailability must run before isSignatureFeatureAvailable.
 * Otherwise the query logs a warning and reports false. The YouTube key is read lazily by
 * getYoutubeApiKey.
 */
package com.pspdfkit.internal.utilities

import android.content.Context
import android.content.pm.PackageManager
import com.pspdfkit.utils.PdfLog
import com.pspdfkit.utils.getMetaData

internal class MetaDataReader {

  // Those are lazy initialized.
  private var signatureFeatureAvailable: Boolean? = null
  private var youtubeApiKey: String? = null

  // Keys to read the meta data from the manifest.
  private val legacySigningFeatureKey = "pspdfkit_force_use_legacy_signing_feature"
  private val youtubeApiKeyName = "youtube_api_key"

  fun isSignatureFeatureAvailable(): Boolean {

    val available = signatureFeatureAvailable
    if (available == null) {
      PdfLog.w(
        "PSPDF.MetaData",
        "Signature feature availability has not been initialized correctly."
      )
      return false
    }

    return available
  }

  fun getYoutubeApiKey(context: Context): String? {
    // A missing key leaves the field null, so the manifest is queried again on the next call.
    if (youtubeApiKey == null) {
      try {
        val metaData = context.packageManager.getMetaData(context.packageName)
        youtubeApiKey = metaData?.getString(youtubeApiKeyName)
      } catch (e: PackageManager.NameNotFoundException) {
        PdfLog.e("PSPDF.MetaData", "YouTube API key not found in AndroidManifest.")
      }
    }

    return youtubeApiKey
  }

  fun initSignatureFeatureAvailability(context: Context) {
    if (signatureFeatureAvailable == null) {
      // Set before the lookup, so a missing package or missing meta-data still counts as
      // initialized and is never read again.
      signatureFeatureAvailable = false

      try {
        val metaData = context.packageManager.getMetaData(context.packageName)
        if (metaData != null) {
          // Bundle.getBoolean yields false when the key is absent.
          signatureFeatureAvailable = metaData.getBoolean(legacySigningFeatureKey)
        }
      } catch (e: PackageManager.NameNotFoundException) {
        // The default value is kept when the package can't be found.
      }
    }
  }
}
