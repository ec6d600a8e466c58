/*
 * Every call returns RenditionStateCache, typed as the DocLastStateManager interface.
 */
package app.station.state

object DocLastStateManagerProvider {
    fun getInstance(): DocLastStateManager = RenditionStateCache
}
