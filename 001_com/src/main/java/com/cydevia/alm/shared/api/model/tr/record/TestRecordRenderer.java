/*
 * Record renderer that keeps the fluent, self-typed Renderer chain and adds an optional retest
 * comment, which may be null.
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestRecordRenderer extends Renderer<TestRecordRenderer> {

    @NotNull
    TestRecordRenderer withRetestComment(@Nullable String retestComment);

}
