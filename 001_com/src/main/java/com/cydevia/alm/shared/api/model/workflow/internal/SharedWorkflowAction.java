/*
 * Serializable workflow action item carrying an id, a display name and a flag saying whether
 * performing it requires a signature.
 */
package com.cydevia.alm.shared.api.model.workflow.internal;

import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;

public class SharedWorkflowAction extends SharedItemImplWithId {

    private static final long serialVersionUID = -7524939510243409382L;

    @SuppressWarnings("unused")
    private SharedWorkflowAction() {
        // no arg constructor for GWT serialization
        super();
    }

    public SharedWorkflowAction(@NotNull String id, @NotNull String name) {
        super(id, name);
    }

    private boolean requiresSignature;

    public boolean requiresSignature() {
        return requiresSignature;
    }

    /**
     * Returns this instance so the flag can be set in a chain right after construction; until then
     * the flag is false.
     */
    @NotNull
    public SharedWorkflowAction setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
        return this;
    }

}
