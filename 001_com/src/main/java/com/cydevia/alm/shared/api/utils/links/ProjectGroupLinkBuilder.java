/*
 * A portal link for a project group that can lead on to a work items builder.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public interface ProjectGroupLinkBuilder extends PortalLink {

    @NotNull
    WorkItemsLinkBuilder workItems();

}
