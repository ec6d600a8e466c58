package com.pspdfkit.internal.annotations.actions

import com.pspdfkit.annotations.actions.Action
import com.pspdfkit.annotations.actions.AnnotationTriggerEvent
import java.util.Collections
import java.util.HashMap

/**
 * A container class for storing a set of Actions associated with the triggering events of an
 * annotation.
 */
class AdditionalActions constructor(
        initialCapacity: Int = 0
) {

    /**
     * Holds at most one action per trigger event; setting an event again replaces its previous
     * action.
     */
    private val triggerActions = HashMap<AnnotationTriggerEvent, Action>(initialCapacity)

    // Sets the Action for the specified trigger event, or removes it if action is null.
    fun setAction(triggerEvent: AnnotationTriggerEvent, action: Action?) {
        if (action != null) {
            triggerActions.put(triggerEvent, action)
        } else {
            triggerActions.remove(triggerEvent)
        }
    }

    fun getAction(triggerEvent: AnnotationTriggerEvent): Action? {
        return triggerActions[triggerEvent]
    }

    fun getEntries(): Set<Map.Entry<AnnotationTriggerEvent, Action>> {
        // This is the map's own entry view, so it reflects later changes, unlike the read-only
        // wrapper from getActions.
        return triggerActions.entries
    }

    fun getActions(): Map<AnnotationTriggerEvent, Action> {
        // Read-only wrapper over the live map, so later setAction calls still show through it.
        return Collections.unmodifiableMap(triggerActions)
    }

    fun isEmpty(): Boolean {
        return triggerActions.isEmpty()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other?.javaClass != javaClass) {
            return false
        }

        val that = other as AdditionalActions

        // Equality depends only on the stored event-to-action pairs, matching hashCode.
        if (this.triggerActions != that.triggerActions) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return triggerActions.hashCode()
    }
}
