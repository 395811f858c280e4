/*
 * Read-side entry point to context configuration, split into work item and enumeration parts.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface ContextConfiguration {
    @NotNull WorkItemsConfiguration workitems();
    @NotNull EnumerationConfiguration enumeration();
}
