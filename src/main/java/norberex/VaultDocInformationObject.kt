/*
 * Result of resolving a link: the document and parsed link info, both nullable.
 */
package norberex

import app.cache2.VaultDocument

data class VaultDocInformationObject(val document: VaultDocument?, val uriInfo: VaultURIInfo?)
