package station.select

/** The picker's steps, in order: choose a vault, choose a station, confirm the switch. */
enum class SelectStep {
    VaultStep,
    StationStep,
    FinalStep,
}
