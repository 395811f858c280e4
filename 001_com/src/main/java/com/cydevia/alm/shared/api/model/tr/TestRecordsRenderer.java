/*
 * Renders test records: addTestRecord feeds them in one at a time, and withFields, expanded and
 * expandable each return the renderer, so settings can be chained before the inherited Renderer
 * output is taken.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface TestRecordsRenderer extends Renderer<TestRecordsRenderer> {

    void addTestRecord(@NotNull TestRecord tr);

    @NotNull
    TestRecordsRenderer withFields(@NotNull Collection<String> fields);

    @NotNull
    TestRecordsRenderer expanded(boolean expanded);

    @NotNull
    TestRecordsRenderer expandable(boolean expandable);

}
