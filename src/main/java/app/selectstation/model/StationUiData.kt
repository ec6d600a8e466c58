package app.selectstation.model

/** One station row of the picker: its name above its description. */
data class StationUiData(val id: String, val name: String, val description: String)
