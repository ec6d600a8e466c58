/*
 * Pairs a station document id with its title for the info modal.
 */
package app.documents3

data class LibraryDocInfoModalData(

    val stationDocId:    String,
    val title:           String,

)
