/*
 * Bubble query block for test runs, with the test-run prototype, the "testruns" path segment and
 * no prefix, scope selector or save-as-default. Its parser request also carries status and
 * executed values taken from URL parameters.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.TestRunBubbleParserRequest;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPBlockBubbleTestRun extends AbstractQPBlockBubble {

    @Override
    protected @NotNull String getUrlPart() {
        return "testruns";
    }

    @Override
    protected @NotNull PrototypeEnum getPrototype() {
        return PrototypeEnum.TestRun;
    }

    public QPBlockBubbleTestRun(@NotNull ToolbarMergedButton searchButton, @NotNull Runnable searchTrigger) {
        super(null, searchButton, searchTrigger, false, false);
    }

    @Override
    protected @NotNull BubbleParserRequest createRequest(@Nullable Map<String, String> parameters) {
        TestRunBubbleParserRequest result = new TestRunBubbleParserRequest();
        if (parameters != null) {
            // These keys are read without paramPrefix, which stays empty here because the
            // constructor passes null. Absent keys set null.
            result.setStatus(parameters.get("status"));
            result.setExecuted(parameters.get("executed"));
        }
        return result;
    }

    @Override
    public Map<String, String> getParameters() {
        // Only the query is written back; status and executed are not added to the returned map.
        Map<String, String> result = super.getParameters();
        return result;
    }
}
