/*
 * Selector whose ids call names a run by project and id and returns the caller-chosen result type
 * T.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;

public interface TestRunSelector<T> extends ModelObjectSelector<T, TestRunSelector<T>, TestRunReference> {

    @NotNull
    T ids(@NotNull String projectId, @NotNull String id);

}
