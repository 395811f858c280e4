package com.cydevia.alm.shared.api.model.wi.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Which fields of a work item the current user may edit in a given role.
 */
public interface ReadOnlyFields {

    boolean isFieldEditable(@NotNull String fieldId);

    /**
     * Whether the test steps are read-only in this role.
     */
    boolean hasReadOnlyTestSteps();
}
