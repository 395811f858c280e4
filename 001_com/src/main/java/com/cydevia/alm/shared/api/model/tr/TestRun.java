/*
 * Read-only view of one test run, identified by a TestRunReference. Its typed fields, rendering,
 * permission checks and prepared query strings come from fields, render, can and queries.
 * getUpdatable hands out a writable UpdatableTestRun bound to the given WriteTransaction.
 * getOldApi exposes the same run as ITestRun and is left out of GWT client builds.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.tracker.model.ITestRun;

import org.jetbrains.annotations.NotNull;

public interface TestRun extends ModelObjectBase<TestRun, TestRunReference> {

  @Override
  @NotNull
  UpdatableTestRun getUpdatable(@NotNull WriteTransaction tx);

  @Override
  @NotNull
  TestRunFields fields();

  /**
   * Picks the test record for one execution number; the result is a selector, so the caller
   * decides how the record is finally fetched.
   */
  @NotNull
  WorkItemSelector<TestRecord> recordForExecution(int executionNumber);

  @NotNull
  IterableWithSize<WorkItem> testCasesWithMissingParameters();

  @Override
  @NotNull
  TestRunRenderer render();

  @Override
  @NotNull
  @GwtIncompatible
  ITestRun getOldApi();

  @NotNull
  TestRunQueries queries();

  @Override
  @NotNull
  TestRunPermissions can();
}
