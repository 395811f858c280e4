/*
 * Pairs a set of role ids with a set of custom field ids. The getters return the very sets passed
 * to the constructor, so later changes to those sets show through.
 */
package com.cydevia.alm.tracker.internal.model;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CalculatedFieldsProjectDetails {

    @NotNull
    private final Set<String> roles;

    @NotNull
    private final Set<String> customFieldIds;

    public CalculatedFieldsProjectDetails(@NotNull Set<String> roles, @NotNull Set<String> projectCustomFields) {
        this.roles = roles;
        this.customFieldIds = projectCustomFields;
    }

    @NotNull
    public Set<String> getRoles() {
        return roles;
    }

    @NotNull
    public Set<String> getCustomFieldIds() {
        return customFieldIds;
    }
}
