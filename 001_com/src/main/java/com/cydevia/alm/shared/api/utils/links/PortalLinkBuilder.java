package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point for portal links; outsideOfBaseline and baseline return the builder so they can be
 * set before choosing a target.
 */
public interface PortalLinkBuilder {

    @NotNull
    RepositoryLinkBuilder repository();

    /**
     * When given value is null, we will create a link without project group.
     */
    @NotNull
    ProjectGroupLinkBuilder projectGroup(@Nullable String selectedId);

    @NotNull
    ProjectLinkBuilder project(@NotNull String selectedId);

    /**
     * If this is selected, the link is to the page outside the baseline in region, or to the page in baseline repository. But such page does not need to exist.
     * <p/>
     * If not selected, the link is to the page in baseline region.
     */
    @NotNull
    PortalLinkBuilder outsideOfBaseline();

    /**
     * When given value is null, we will create a link without baseline, but with outsideOfBaseline selected.
     */
    @NotNull
    PortalLinkBuilder baseline(@Nullable String selectedBaselineId);

}
