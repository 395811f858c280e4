/*
 * Joins the internal read view with the updatable test run and adds execute(), which returns a
 * work item selector typed to TestExecutor.
 */
package com.cydevia.alm.shared.api.model.tr.internal;

import com.cydevia.alm.shared.api.model.tr.UpdatableTestRun;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;

import org.jetbrains.annotations.NotNull;

public interface InternalUpdatableTestRun extends InternalTestRun, UpdatableTestRun {
    @NotNull
    WorkItemSelector<TestExecutor> execute();
}
