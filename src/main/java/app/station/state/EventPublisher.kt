/*
 * Fans out arbitrary event objects to shared-flow collectors, emitting each one on its own
 * coroutine.
 */
package app.station.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EventPublisher : CoroutineScope by CoroutineScope(Dispatchers.Default) {

    /**
     * With no replay or buffer, an event published while nobody is collecting is lost.
     */
    private val eventBus = MutableSharedFlow<Any>()

    val events: SharedFlow<Any> = eventBus.asSharedFlow()

    fun publish(event: Any) {
        launch {
            eventBus.emit(event)
        }
    }
}
