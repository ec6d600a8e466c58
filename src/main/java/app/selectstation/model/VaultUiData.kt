package app.selectstation.model

/** One vault row of the picker: its name above its domain. */
data class VaultUiData(val id: Int, val name: String, val domain: String) {
    fun title(): String = name

    fun subtitle(): String = domain
}
