package galnotro

/**
 * Session headers that GalnoTro puts into every action record (RequestHeaders).
 */
interface HeaderProvider {
    fun dynamicHeaders(): Map<String, Any?>
}
