/*
 * A portal link that offers a page mode selector, whose edit() yields another link.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public interface LinkWithPageMode extends PortalLink {

    @NotNull
    PageModeSelector pageMode();

}
