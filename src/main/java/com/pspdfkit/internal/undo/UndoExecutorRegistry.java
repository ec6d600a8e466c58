/*
 * Maps each edit class to one executor and resolves an edit to its executor, first by exact class,
 * then by a registered supertype whose executor accepts the subclass.
 */
package com.pspdfkit.internal.undo;

import java.util.HashMap;
import java.util.Map;

/** Class that maps undo executors to their supported edit types. */
public class UndoExecutorRegistry {

    private final HashMap<Class<? extends Edit>, UndoExecutor> executors = new HashMap<>();

    public <T extends Edit> void register(UndoExecutor<T> executor) {
        // Registering a second executor for the same edit class replaces the first.
        executors.put(executor.getEditClass(), executor);
    }

    @SuppressWarnings("unchecked")
    public <T extends Edit> UndoExecutor<T> getExecutor(final Class<? extends T> editClass) {
        final UndoExecutor<T> executor = (UndoExecutor<T>) executors.get(editClass);
        if (executor != null) {
            return executor;
        }

        // Only executors that override handlesEditClass can match here, since the default returns
        // false; if several match, HashMap iteration order decides which one is returned.
        for (final Map.Entry<Class<? extends Edit>, UndoExecutor> entry : executors.entrySet()) {
            final UndoExecutor candidateExecutor = entry.getValue();
            if (entry.getKey().isAssignableFrom(editClass)
                    && candidateExecutor.handlesEditClass(editClass)) {
                return (UndoExecutor<T>) candidateExecutor;
            }
        }
        throw new IllegalArgumentException(
                "Unregistered Edit class " + editClass.getName() + " requests UndoExecutor.");
    }

    public <T extends Edit> UndoExecutor<? super T> getExecutorFor(T edit) {
        // Uses the runtime class, so an instance of an unregistered subclass goes through the
        // fallback search.
        return getExecutor(edit.getClass());
    }
}
