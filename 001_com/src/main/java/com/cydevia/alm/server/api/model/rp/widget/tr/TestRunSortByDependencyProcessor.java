/*
 * Runs as a dependency step: it reads the sorting parameter stored under the given key together
 * with the "testRun" selector. When a test run is selected, it scopes the sorting parameter to
 * that run's project. With no selection, the sort scope is left unchanged.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;

import org.jetbrains.annotations.NotNull;

public class TestRunSortByDependencyProcessor {

    @NotNull
    private final RichPageWidgetDependenciesContext context;
    @NotNull
    private final String sortByParameterKey;

    public TestRunSortByDependencyProcessor(@NotNull RichPageWidgetDependenciesContext context,
            @NotNull String sortByParameterKey) {
        this.context = context;
        this.sortByParameterKey = sortByParameterKey;
    }

    public void process() {
        SortingParameter sortBy = context.parameter(sortByParameterKey);
        ObjectSelectorParameter testRunParameter = context.parameter("testRun");
        // Null when no test run is selected, and that case skips the scoping.
        TestRun testRun = testRunParameter.value();

        if (testRun != null) {
            // The project id comes from the selected run's current reference, so the sort options
            // follow the project that the run belongs to.
            sortBy.set().scope().forProject(testRun.getReferenceToCurrent().projectId());
        }
    }
}
