/*
 * Single work item builder. A nullable revision and a plain Map of extra parameters both return
 * this builder, so calls chain.
 */
package com.cydevia.alm.shared.api.utils.links;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemLinkBuilder extends PortalLink {

    @NotNull
    WorkItemLinkBuilder revision(@Nullable String revision);

    @NotNull
    WorkItemLinkBuilder parameters(@NotNull Map<String, String> additionalParameters);

}
