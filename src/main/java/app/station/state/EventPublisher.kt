package app.station.state

import O5.CoroutineScope
import O5.Z_2
import O5.d
import e4.a_2

/**
 * Events are published within this instance's own coroutine scope.
 */
class EventPublisher : CoroutineScope by CoroutineScope(Z_2.c()) {

    private val eventBus = a_2.a()

    fun publish(event: Any) {
        d {
            eventBus.b(event)
        }
    }
}
