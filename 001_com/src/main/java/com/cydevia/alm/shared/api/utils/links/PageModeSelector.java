/*
 * Obtained from pageMode(); edit() returns the finished portal link for that mode.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public interface PageModeSelector {

    @NotNull
    PortalLink edit();

}
