/*
 * Entry point below one project. Each method turns it into either a narrower builder or a finished
 * link for one kind of target, keyed by an id, a page with a revision, or a name. build and home
 * return finished links directly, and the other methods return builders that accept further
 * options.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectLinkBuilder extends PortalLink {

    @NotNull
    WorkItemLinkBuilder workItem(@NotNull String selection);

    @NotNull
    WorkItemsLinkBuilder workItems();

    /**
     * The page may be null but the revision is required; richPage and wikiPage use the same
     * pairing.
     */
    @NotNull
    DocumentLinkBuilder document(@Nullable String page, @NotNull String revision);

    @NotNull
    TestRunLinkBuilder testRun(@NotNull String id);

    @NotNull
    PlanLinkBuilder plan(@NotNull String id);

    @NotNull
    TestRunsLinkBuilder testRuns();

    @NotNull
    PlansLinkBuilder plans();

    @NotNull
    RichPageLinkBuilder richPage(@Nullable String page, @NotNull String revision);

    @NotNull
    WikiPageLinkBuilder wikiPage(@Nullable String page, @NotNull String revision);

    @NotNull
    SpaceLinkBuilder space(@Nullable String name);

    @NotNull
    AdministrationLinkBuilder administration();

    @NotNull
    PortalLink build(@NotNull String id);

    @NotNull
    PortalLink home();

}
