/*
 * Read access to saved queries, returned as an immutable strict list.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

public interface SavedQueriesConfiguration {
    @NotNull ImmutableStrictList<SavedQuery> getQueries();
}
