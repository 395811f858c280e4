/*
 * A records-tab link; result(...) returns a link that may be null.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.Nullable;

public interface TestRunRecordsLinkBuilder extends PortalLink {

    @Nullable
    PortalLink result(final String result);

}
