/*
 * Renders the "open in table" button for a test run by configuring a shared
 * OpenInTableButtonWidgetRenderer. The label is localized, and the description embeds the number
 * of waiting tests. The anonymous subclass adds the link target, the href to the waiting test
 * cases (sorted by sortBy) and an onclick call, but only when the action is enabled and no
 * disabled reason exists. When a reason exists, the button is also marked disabled with that text.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.server.api.model.rp.widget.OpenInTableButtonWidgetRenderer;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunOpenInTableButtonWidgetRenderer extends AbstractTestRunWidgetRenderer {

    /**
     * Lucene sort string taken from the sortBy parameter; it may be null and is passed as is to
     * waitingTestCases.
     */
    @Nullable
    protected final String sortBy;

    public TestRunOpenInTableButtonWidgetRenderer(@NotNull final RichPageWidgetCommonContext context) {
        super(context);
        sortBy = getSortBy(context);
    }

    @Nullable
    private String getSortBy(@NotNull RichPageWidgetCommonContext context) {
        SortingParameter sortByParameter = context.parameter(TestRunOpenInTableButtonWidget.sortByParameter);
        return sortByParameter.asLuceneSortString();
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        String label = localization.getString("richpages.widget.testrun.openInTable.buttonLabel");
        // The count becomes the description argument; for example, 5 waiting tests yields the
        // string "5".
        String description = localization.getString("richpages.widget.testrun.openInTable.buttonDescription",
                Integer.toString(getNumberOfWorkItems()));
        // Declared final so that the anonymous subclass below can capture it in
        // configureLinkAttributes.
        final String disabledReason = disabledReason(); 
        OpenInTableButtonWidgetRenderer button = new OpenInTableButtonWidgetRenderer(label, description, null) {
            @Override
            protected void configureLinkAttributes(@NotNull HtmlTagBuilder a) {
                // Returning early leaves the anchor without target, href or onclick, so clicking
                // it does nothing.
                if (!isActionEnabled() || disabledReason != null) {
                    return;
                }
                a.attributes()
                .target("_top")
                .href(testRun.links().waitingTestCases(sortBy))
                .onClickMethod()
                .call("top.updateTestRunUiData")
                .string(testRun.getReferenceToCurrent().toPath())
                .js("event");
            }
        };

        if (disabledReason != null) {
            // Disabling is applied separately from the link setup, which only suppresses
            // attributes; this call supplies the visible reason.
            button.setDisabled(disabledReason);
        }

        button.render(context, builder);
    }
    
    /**
     * Asks the test run for its waiting tests count with a null argument, and yields 0 when
     * testRun is null.
     */
    private int getNumberOfWorkItems() {
        if(testRun != null) {
            return testRun.getWaitingTestsCount(null);
        }

        return 0;
    }
    
    @Nullable
    private String disabledReason() {
        if(isHistory(testRun)) {
            return localization.getString("richpages.widget.testrun.openInTable.historyError");
        }

        String testRunId = testRun.fields().id().get();
        if(!testRun.can().execute()) {
            if(testRun.fields().isTemplate().get()) {
                return localization.getString("permission.denied.executeTestRun.template", testRunId);
            }

            return localization.getString("permission.denied.executeTestRun", testRunId);
        }

        return null;
    }}
