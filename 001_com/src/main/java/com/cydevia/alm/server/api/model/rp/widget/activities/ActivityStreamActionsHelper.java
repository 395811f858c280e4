/*
 * Connects ActivityStreamActions to three renderer families: general, plan and test-run activity
 * streams. Each execute method picks one family and then dispatches on the action id's prefix. The
 * supplied action context is shared by dispatch and rendering.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.server.api.model.rp.widget.plan.PlanActivityStreamWidgetRenderer;
import com.cydevia.alm.server.api.model.rp.widget.tr.TestRunActivityStreamWidgetRenderer;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetActionContext;

import org.jetbrains.annotations.NotNull;

public class ActivityStreamActionsHelper {

    /**
     * Used twice: its actionId decides the dispatch, and it is handed to every renderer built
     * here.
     */
    private final RichPageWidgetActionContext context;

    public ActivityStreamActionsHelper(@NotNull RichPageWidgetActionContext context) {
        this.context = context;
    }

    public void executeForActivities() {
        apply(this.getActivitiesActions());
    }

    public void executeForTestRunActivities() {
        apply(this.getTestRunActivitiesActions());
    }

    public void executeForPlanActivities() {
        apply(this.getPlanActivitiesActions());
    }

    /**
     * For the general stream, the filter is set through filter() before the filtered content is
     * fetched. The plan and test-run renderers instead take it as an argument of
     * getFilteredContentHtml.
     */
    @NotNull
    private ActivityStreamActions getActivitiesActions() {
        return new ActivityStreamActions() {

            @SuppressWarnings("null")
            @Override
            @NotNull
            protected String getHtmlForFilter(@NotNull String mainDivId, @NotNull String filter) {
                // A filter renders only the div's content, with showMoreCount 0 and the div id
                // from the action.
                return new ActivityStreamWidgetRenderer(ActivityStreamActionsHelper.this.context, 0, mainDivId).filter(filter).getFilteredContentHtml();
            }

            @SuppressWarnings("null")
            @Override
            @NotNull
            protected String getHtmlForShowMore(int showMoreCount, @NotNull String filter) {
                // Show more builds a renderer without a div id and renders the whole widget with
                // the requested count and filter.
                return new ActivityStreamWidgetRenderer(ActivityStreamActionsHelper.this.context, showMoreCount).filter(filter).render();
            }
        };
    }

    @NotNull
    private ActivityStreamActions getPlanActivitiesActions() {
        return new ActivityStreamActions() {

            @Override
            @NotNull
            protected String getHtmlForFilter(@NotNull String mainDivId, @NotNull String filter) {
                // Same pattern as the general stream: filtering starts again at showMoreCount 0.
                return new PlanActivityStreamWidgetRenderer(ActivityStreamActionsHelper.this.context, 0, mainDivId).getFilteredContentHtml(filter);
            }

            @SuppressWarnings("null")
            @Override
            @NotNull
            protected String getHtmlForShowMore(int showMoreCount, @NotNull String filter) {
                return new PlanActivityStreamWidgetRenderer(ActivityStreamActionsHelper.this.context, showMoreCount).filter(filter).render();
            }
        };
    }

    @NotNull
    private ActivityStreamActions getTestRunActivitiesActions() {
        return new ActivityStreamActions() {

            @Override
            @NotNull
            protected String getHtmlForFilter(@NotNull String mainDivId, @NotNull String filter) {
                // Same pattern for test runs: filtering uses showMoreCount 0 and the div id from
                // the action.
                return new TestRunActivityStreamWidgetRenderer(ActivityStreamActionsHelper.this.context, 0, mainDivId).getFilteredContentHtml(filter);
            }

            @SuppressWarnings("null")
            @Override
            @NotNull
            protected String getHtmlForShowMore(int showMoreCount, @NotNull String filter) {
                // Renders the whole test-run widget with the requested count and filter.
                return new TestRunActivityStreamWidgetRenderer(ActivityStreamActionsHelper.this.context, showMoreCount).filter(filter).render();
            }
        };
    }

    /**
     * The filter prefix is checked first. An action id starting with neither prefix is silently
     * ignored.
     */
    private void apply(@NotNull ActivityStreamActions actions) {
        if (this.context.actionId().startsWith(ActivityStreamActions.filterActionPrefix)) {
            actions.filter(this.context);
        } else if (this.context.actionId().startsWith(ActivityStreamActions.showMoreActionPrefix)) {
            actions.showMore(this.context);
        }
    }

}
