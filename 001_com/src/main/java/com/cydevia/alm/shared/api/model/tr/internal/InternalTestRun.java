/*
 * Internal view of a test run that extends the public TestRun and rich-page template contracts
 * with counts of waiting tests and records, wiki content access and removal, portal links, and
 * flags about manual test case selection and signing.
 */
package com.cydevia.alm.shared.api.model.tr.internal;

import com.cydevia.alm.shared.api.model.rp.internal.InternalWithRichPageTemplate;
import com.cydevia.alm.shared.api.model.tr.TestRun;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalTestRun extends TestRun, InternalWithRichPageTemplate {
    int getWaitingTestsCount(@Nullable String documentRevision);

    /**
     * Returns the number of records for this Test Run.
     */
    int getRecordsCount();

    boolean isRichPageTestRun();

    @Nullable
    String getWikiContentHtml();

    void removeWiki();

    @NotNull
    TestRunLinks links();

    boolean hasManualTestCaseSelection();

    boolean requiresSignatureForTestCaseExecution();

    String manualSelectionDisabledReason();
}
