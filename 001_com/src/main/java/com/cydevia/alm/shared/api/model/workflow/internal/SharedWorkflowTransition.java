/*
 * Serializable item describing one workflow transition: the source status, the target status and
 * the action that moves between them, plus a display label built from all three.
 */
package com.cydevia.alm.shared.api.model.workflow.internal;

import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;

public class SharedWorkflowTransition extends SharedItemImpl {

    private static final long serialVersionUID = 1136683024960085315L;

    @SuppressWarnings("unused")
    private SharedWorkflowTransition() {
        // no arg constructor for GWT serialization
        super();
    }

    public SharedWorkflowTransition(@NotNull SharedItemImplWithId statusFrom, @NotNull SharedItemImplWithId statusTo, @NotNull SharedWorkflowAction action) {
        // Statuses labelled Open and Done with an action labelled Resolve give the label "Open ->
        // Done (Resolve)"; the label is computed once here and does not follow later label
        // changes.
        super(statusFrom.getLabel() + " -> " + statusTo.getLabel() + " (" + action.getLabel() + ")");
        // Keeps references to the given objects rather than copies.
        this.statusFrom = statusFrom;
        this.statusTo = statusTo;
        this.action = action;
    }

    private SharedItemImplWithId statusFrom;

    @NotNull
    public SharedItemImplWithId statusFrom() {
        return statusFrom;
    }

    private SharedItemImplWithId statusTo;

    @NotNull
    public SharedItemImplWithId statusTo() {
        return statusTo;
    }

    private SharedWorkflowAction action;

    @NotNull
    public SharedWorkflowAction action() {
        return action;
    }

}
