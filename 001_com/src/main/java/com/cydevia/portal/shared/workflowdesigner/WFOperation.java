/*
 * Read-only description of an available workflow operation: a name, a display label and an
 * optional description, all set once by the public constructor.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WFOperation implements IsSerializable {
    private String name;
    private String label;
    private @Nullable String description;

    /**
     * No-argument constructor needed for GWT serialization through IsSerializable; it leaves all
     * fields null.
     */
    @SuppressWarnings("unused")
    private WFOperation() {
        // void
    }

    public WFOperation(final @NotNull String name, final @NotNull String label,
            final @Nullable String description) {
        super();
        this.name = name;
        this.label = label;
        this.description = description;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getLabel() {
        return label;
    }

    public @Nullable String getDescription() {
        return description;
    }
}
