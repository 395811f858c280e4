/*
 * A list link whose status, query and executed filters each accept null and return the same
 * builder for chaining.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestRunsLinkBuilder extends PortalLink {

    @NotNull
    TestRunsLinkBuilder status(@Nullable String status);

    @NotNull
    TestRunsLinkBuilder query(@Nullable String query);

    @NotNull
    TestRunsLinkBuilder executed(@Nullable Integer executed);

}
