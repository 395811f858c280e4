/*
 * Query setters shared by the list-style builders. T is the concrete builder type, so each chained
 * call keeps the caller's own interface and its extra methods.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemsQueryPartsLinkBuilder<T extends WorkItemsQueryPartsLinkBuilder> extends PortalLink {

    @NotNull
    T resolution(@Nullable String resolution);

    @NotNull
    T query(@Nullable String query);

    @NotNull
    T personal(@Nullable String targetSpace);

}
