/*
 * Exposes one shared top-level list built from seven annotation trigger events: mouse up and down,
 * focus gained and lost, cursor enter and exit, and field format.
 */
package com.pspdfkit.internal.annotations.actions.executors

import com.pspdfkit.annotations.actions.AnnotationTriggerEvent
import app.collections.s_2

val triggerEvents: List<AnnotationTriggerEvent> = s_2.p(AnnotationTriggerEvent.MOUSE_UP, AnnotationTriggerEvent.MOUSE_DOWN, AnnotationTriggerEvent.RECEIVE_FOCUS, AnnotationTriggerEvent.LOOSE_FOCUS, AnnotationTriggerEvent.CURSOR_ENTERS, AnnotationTriggerEvent.CURSOR_EXITS, AnnotationTriggerEvent.FIELD_FORMAT)
