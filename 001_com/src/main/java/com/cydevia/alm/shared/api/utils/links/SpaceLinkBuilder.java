/*
 * A space link whose index() returns the same builder type, so calls chain.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public interface SpaceLinkBuilder extends PortalLink {

    @NotNull
    SpaceLinkBuilder index();

}
