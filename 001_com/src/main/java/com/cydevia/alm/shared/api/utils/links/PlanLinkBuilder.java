package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plan builder that combines selection and page mode. selection is overridden to return this type,
 * so it chains with revision, while tabProperties ends the chain with a plain link.
 */
public interface PlanLinkBuilder extends LinkBuilderWithSelection, LinkWithPageMode {

    @Override
    @NotNull
    PlanLinkBuilder selection(@NotNull String selectedId);

    @NotNull
    PlanLinkBuilder revision(@Nullable String revision);

    @NotNull
    PortalLink tabProperties();

}
