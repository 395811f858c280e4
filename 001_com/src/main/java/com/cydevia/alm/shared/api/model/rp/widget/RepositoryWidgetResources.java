package com.cydevia.alm.shared.api.model.rp.widget;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for resources served under a repository widget path of the form
 * /resources/<resourceType>/<method>.
 */
public interface RepositoryWidgetResources {
    /**
     * Called for resources assigned to repository widget path. The type string should look like /resources/&lt;resourceType&gt;/&lt;method&gt;
     *
     * @param resourceType the type of the resource, like scriptedChart
     * @return the RepositoryWidgetScriptedChart element for data rendering
     */
    @NotNull RepositoryWidgetScriptedChart scriptedChart(@NotNull final String resourceType);
}
