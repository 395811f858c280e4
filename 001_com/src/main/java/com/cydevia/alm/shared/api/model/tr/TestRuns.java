/*
 * Entry point to test runs. getBy selects existing runs, creation goes through a TestRunBuilder
 * that produces an UpdatableTestRun, and the existence check reuses the selector with a Boolean
 * result. It also offers test record rendering, the test parameters library chosen by scope, and a
 * per-project check on whether parameters may be added.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.model.CanCreateModelObject;
import com.cydevia.alm.shared.api.model.HasExistenceCheck;
import com.cydevia.alm.shared.api.model.HasTypes;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.parameter.ParametersLibrary;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestRuns extends ModelObjectsBase<TestRun, TestRunReference>,
    CanCreateModelObject<TestRunBuilder<UpdatableTestRun>>,
    HasTypes,
    HasExistenceCheck<TestRunSelector<Boolean>> {

  @Override
  @NotNull
  TestRunSelector<? extends TestRun> getBy();

  @NotNull
  TestRecordsRenderer renderTestRecords();
  
  ScopeSelector<ParametersLibrary> testParametersLibrary();
  
  boolean canAddParameters(@Nullable String projectId); 

}
