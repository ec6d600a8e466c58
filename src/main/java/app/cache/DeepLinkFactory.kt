/*
 * Builds DeepLinkInfo values for document links and document-listing links, and each one carries a
 * single error code from validation. buildLink picks a builder by LinkType: the document builder
 * checks ids and vault, and the listing builder checks only the vault. Throughout, -1 marks an
 * absent id.
 */
package app.cache

import android.net.UrlQuerySanitizer
import com.velmeria.vault.android.ims.core.model.Vault
import norberex.VaultURIInfo

abstract class DeepLinkFactory
{
  companion object
  {

    private fun buildDocumentLink(uri: String, vault: Vault?, vaultId: Int, documentId: Int, major: Int, minor: Int, page: String, time: String, linkType: LinkType): DeepLinkInfo
    {
      val docError = (validateDocumentIds(documentId, major, minor) ?: DeepLinkError.NoError)
      val vaultError = validateVault(vault, vaultId)
      // A vault error wins over a document error, and NoError fills in when both checks pass, so
      // the stored error is never null.
      val error = (vaultError ?: docError)
      val vaultURI = VaultURIInfo(uri, "DEEP LINK", documentId, major, minor, page, time)
      return (DeepLinkInfo(vaultId, null, vaultURI, error, null, linkType))
    }

    private fun buildListingLink(uri: String, vault: Vault?, vaultId: Int, categories: List<String>?, linkType: LinkType): DeepLinkInfo
    {
      val vaultError = validateVault(vault, vaultId)
      val error = (vaultError ?: DeepLinkError.NoError)
      // Listing links have no document, so the URI info gets -1 ids and "0" for page and time.
      val vaultURI = VaultURIInfo(uri, "DEEP LINK", -1, -1, -1, "0", "0")
      return (DeepLinkInfo(vaultId, null, vaultURI, error, categories?.toMutableList(), linkType))
    }

    fun parseCategories(URI: String): List<String>
    {
      val queryInfo = UrlQuerySanitizer(URI)
      val categoryParameters = queryInfo.parameterList
      return (categoryParameters.filter {
        (it.mParameter == UrlParam.category.toString()) && (it.mValue?.isEmpty() == false)
      }.mapNotNull { it.mValue }.toList())
    }

    // Returns null when the parameter is absent or is not a whole number after trimming. Parsing
    // goes through Long, and toInt keeps the low 32 bits, so "4294967297" yields 1.
    fun getIntParameter(queryInfo: UrlQuerySanitizer, inType: String): Int?
    {
      var value: Int? = null

      if (queryInfo.hasParameter(inType))
      {
        val prop = queryInfo.getValue(inType)
        val longValue = prop.trim().toLongOrNull()

        if (longValue != null) value = longValue.toInt()
      }

      return (value)
    }

    fun validateDocumentIds(documentId: Int, major: Int, minor: Int): DeepLinkError?
    {
      var error: DeepLinkError? = null

      // Each later check overwrites the earlier one, so NoDocID beats MajorMissing, which beats
      // MinorMissing. For example, major 3 with minor -1 gives MinorMissing, while major and minor
      // both -1 skip this block.
      if (major >= 0 || minor >= 0)
      {
        if (minor == -1)
        {
          error = DeepLinkError.MinorMissing
          // minor does not exist
        }

        if (major == -1)
        {
          error = DeepLinkError.MajorMissing
          // major is missing
        }
      }

      if (documentId == -1)
      {
        error = DeepLinkError.NoDocID
        // no documentId
      }

      return (error)
    }

    fun validateVault(vault: Vault?, vaultId: Int): DeepLinkError?
    {
      var error: DeepLinkError? = null

      if (vault != null)
      {
        // validate that it is the correct vault
        if (vault.id != vaultId)
        {
          error = DeepLinkError.IncorrectVault
        }
      }
      // Checked last so that NoVaultId overrides IncorrectVault; a null vault with a valid id
      // yields null.
      if (vaultId == -1)
      {
        error = DeepLinkError.NoVaultId
      }

      return (error)
    }

    fun buildLink(
      URI: String,
      vault: Vault?,
      vaultId: Int,
      documentId: Int,
      major: Int,
      minor: Int,
      page: String,
      time: String,
      categories: List<String>? = null,
      linkType: LinkType = LinkType.Document): DeepLinkInfo
    {
      // Listings ignore document ids, page and time, and only listings use categories.
      return when (linkType)
      {
        LinkType.Document        -> buildDocumentLink(URI, vault, vaultId, documentId, major, minor, page, time, LinkType.Document)
        LinkType.DocumentListing -> buildListingLink(URI, vault, vaultId, categories, LinkType.DocumentListing)
      }
    }
  }
}
