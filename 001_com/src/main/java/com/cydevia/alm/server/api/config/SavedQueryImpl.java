/*
 * Holds the name, query text and default flag of one saved query, all set in the constructor. The
 * two-argument constructor makes a query that is not the default.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.config.internal.SavedQuery;

import org.jetbrains.annotations.NotNull;

public class SavedQueryImpl implements SavedQuery {

    @NotNull
    private final String query;
    @NotNull
    private final String name;
    /**
     * Assigned only in the constructor, so the flag never changes after creation.
     */
    private boolean isDefault;

    public SavedQueryImpl(@NotNull String name, @NotNull String query, boolean isDefault) {
        this.name = name;
        this.query = query;
        this.isDefault = isDefault;
    }

    public SavedQueryImpl(@NotNull String name, @NotNull String query) {
        this(name, query, false);
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    @Override
    @NotNull
    public String getQuery() {
        return this.query;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

}
