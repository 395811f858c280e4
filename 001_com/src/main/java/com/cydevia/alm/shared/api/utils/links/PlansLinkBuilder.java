/*
 * A portal link whose nullable query setter returns the same builder, so calls chain.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlansLinkBuilder extends PortalLink {

    @NotNull
    PlansLinkBuilder query(@Nullable String query);

}
