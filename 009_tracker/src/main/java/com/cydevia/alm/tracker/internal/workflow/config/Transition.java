/*
 * Records a workflow transition from one state to another through an action id. Equality and hash
 * use only the two states, so transitions between the same states compare equal even when their
 * action ids differ. A hash set therefore keeps only one of them.
 */
package com.cydevia.alm.tracker.internal.workflow.config;

import com.cydevia.alm.tracker.workflow.config.ITransition;

import org.jetbrains.annotations.NotNull;

public class Transition implements ITransition {

    @NotNull
    private final String from;
    @NotNull
    private final String to;
    @NotNull
    private final String actionId;

    public Transition(@NotNull String from, @NotNull String to, @NotNull String actionId) {
        this.from = from;
        this.to = to;
        this.actionId = actionId;
    }

    public String getFromState() {
        return from;
    }

    public String getToState() {
        return to;
    }

    public String getActionId() {
        return actionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Transition) {
            Transition t = (Transition) obj;
            if (to.equals(t.to) && from.equals(t.from)) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: only from and to are used, so the action id never changes the
        // hash.
        return 11 * to.hashCode() + from.hashCode();
    }

    @Override
    public String toString() {
        // Example: action id "close" from "open" to "closed" prints as "close: open -> closed".
        return actionId + ": " + from + " -> " + to;
    }
}
