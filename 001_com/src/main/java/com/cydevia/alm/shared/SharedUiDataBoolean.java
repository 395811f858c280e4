/*
 * Pairs a UI data key with the SharedUiProperties instance it was created from, storing both as
 * non-null fields.
 */
package com.cydevia.alm.shared;

import org.jetbrains.annotations.NotNull;

public class SharedUiDataBoolean {

    @NotNull
    private String key;

    @NotNull
    private SharedUiProperties sharedUiProperties;

    public SharedUiDataBoolean(@NotNull String key, @NotNull SharedUiProperties sharedUiProperties) {
        this.key = key;
        this.sharedUiProperties = sharedUiProperties;
    }
}
