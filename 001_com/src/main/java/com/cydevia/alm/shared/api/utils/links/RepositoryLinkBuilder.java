/*
 * Repository-level link with no project in scope. It offers work items, wiki and rich pages,
 * spaces and administration, and gives finished links to a revision view and a user by id.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RepositoryLinkBuilder extends PortalLink {

    @NotNull
    WorkItemsLinkBuilder workItems();

    /**
     * wiki returns a finished link at once, whereas wikiPage below returns a builder that can
     * still take a revision, parameters and a hash.
     */
    @NotNull
    PortalLink wiki(@Nullable String page, @NotNull String revision);

    @NotNull
    RichPageLinkBuilder richPage(@Nullable String page, @NotNull String revision);

    @NotNull
    WikiPageLinkBuilder wikiPage(@Nullable String page, @NotNull String revision);

    @NotNull
    SpaceLinkBuilder space(@Nullable String name);

    @NotNull
    PortalLink revisionView(@NotNull String revision);

    @NotNull
    AdministrationLinkBuilder administration();

    @NotNull
    PortalLink user(@NotNull String id);

}
