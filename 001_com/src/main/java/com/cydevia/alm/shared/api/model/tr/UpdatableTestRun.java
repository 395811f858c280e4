/*
 * Writable test run: it reads like TestRun, but fields returns updatable field types and delete
 * removes the run.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

public interface UpdatableTestRun extends TestRun, UpdatableModelObjectBase<TestRun, TestRunReference> {

    @Override
    @NotNull
    UpdatableTestRunFields fields();

    void delete();

}
