/*
 * Wiki page builder. revision, additionalParameters and hash each return this builder for
 * chaining; revision and hash accept null, and the parameters arrive as a read-only map.
 */
package com.cydevia.alm.shared.api.utils.links;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WikiPageLinkBuilder extends PortalLink {

    @NotNull
    WikiPageLinkBuilder revision(@Nullable String revision);

    @NotNull
    WikiPageLinkBuilder additionalParameters(@NotNull ReadOnlyStrictMap<String, String> additionalParameters);

    @NotNull
    WikiPageLinkBuilder hash(@Nullable String hash);

}
