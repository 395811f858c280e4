/*
 * Builds portal links into a test run's test cases: those still waiting in a given document
 * revision, or those with a given result.
 */
package com.cydevia.alm.shared.api.model.tr.internal;

import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestRunLinks {
    /**
     * The document revision is used as context.
     */
    @NotNull
    PortalLink waitingTestCases(@Nullable String documentRevision);

    @NotNull
    PortalLink testCasesWithResult(@Nullable String result);
}
