package com.cydevia.alm.shared.api.utils.links;

import com.cydevia.alm.shared.api.SharedContext;

import org.jetbrains.annotations.NotNull;

/**
 * This should be used by data objects that want to access the SharedContext to build a link
 * for example, data object representing a Work Item could provide a link without requiring the explicit knowledge of title, id, project etc.
 */
public interface HasPortalLink {

    /**
     * Builds the link from the shared context, so callers need not know ids or project themselves.
     */
    @NotNull
    PortalLink createLink(@NotNull SharedContext context);

}
