/*
 * Internal operations on the set of test runs beyond the public TestRuns contract: permission
 * checks, workflow setup, export template lookup, creation checks, and server-only conversion of
 * old-API records and verdict options.
 */
package com.cydevia.alm.shared.api.model.tr.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.model.tr.TestRuns;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;
import com.cydevia.alm.tracker.model.ITestRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalTestRuns extends TestRuns {
    /**
     * Interface fields are implicitly public static final, so this is a shared constant that names
     * the default sort field.
     */
    String defaultSort = "created";

    @NotNull
    ScopeSelector<Boolean> canManageTestParametersLibrary();

    void setupWorkflow(@Nullable String workflowId);

    boolean exportTemplateExists(@NotNull String exportType, @Nullable String context, @NotNull String id);

    boolean canCreate(@Nullable String workflowAction);

    @GwtIncompatible
    TestRecord getTestRecordByOldApi(@NotNull ITestRecord testRecordOldApi);

    @NotNull
    @GwtIncompatible
    List<SharedEnumOptionImpl> getVerdictOptions(@NotNull String locale);
}
