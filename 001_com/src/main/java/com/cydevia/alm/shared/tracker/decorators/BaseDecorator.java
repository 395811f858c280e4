/*
 * Base for decorators: it keeps the maximum action count fixed at construction and a list of
 * listeners. Subclasses call fireDecorationChanged to tell every registered listener which URIs
 * changed.
 */
package com.cydevia.alm.shared.tracker.decorators;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class BaseDecorator implements Decorator {

    private final int maxDecorationActionsCount;

    /**
     * Listeners are kept in registration order with no duplicate check, so adding one twice means
     * it is notified twice.
     */
    private List<Decorator.DecorationListener> listeners = new ArrayList<Decorator.DecorationListener>();

    protected BaseDecorator(int maxDecorationActionsCount) {
        this.maxDecorationActionsCount = maxDecorationActionsCount;
    }

    @Override
    public int getMaxDecorationActionsCount() {
        return maxDecorationActionsCount;
    }

    @Override
    public void addDecorationListener(@NotNull DecorationListener listener) {
        listeners.add(listener);
    }

    /**
     * Passing null for uris tells listeners that any URI may be affected. Listeners are called
     * synchronously in the order they were added.
     */
    protected void fireDecorationChanged(Set<String> uris) {
        if (listeners == null) {
            return;
        }
        for (DecorationListener listener : listeners) {
            listener.decorationChanged(uris);
        }
    }
}
