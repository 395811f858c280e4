/*
 * Renderer that wraps ActivityStreamWidgetRenderer and limits its activities to the selected test
 * run and that run's project. The superclass resolves the test run first. The delegate then
 * renders the list, or only its filtered content, for a query built from the test run id plus the
 * delegate's filter part.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.server.api.model.rp.widget.activities.ActivityStreamWidgetRenderer;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class TestRunActivityStreamWidgetRenderer extends AbstractTestRunWidgetRenderer {
    
    private final ActivityStreamWidgetRenderer delegate;
    
    public TestRunActivityStreamWidgetRenderer(@NotNull RichPageWidgetCommonContext context, int showMoreCount) {
        // Each instance built this way gets a new element id from the context; the three-argument
        // form lets a caller reuse an existing id.
        this(context, showMoreCount, context.generateUniqueElementId());
    }
    
    public TestRunActivityStreamWidgetRenderer(@NotNull RichPageWidgetCommonContext context, int showMoreCount, @NotNull String mainDivId) {
        super(context);
        delegate = new ActivityStreamWidgetRenderer(context, showMoreCount, mainDivId);
        // Only a warning is reported when the selected test run is a historical version;
        // construction continues.
        if(isHistory(testRun)) {
            reportWarning(localization.getString("richpages.widget.testrun.activityStream.historyError", testRun.label()));
        }
    }
    
    @NotNull
    public TestRunActivityStreamWidgetRenderer filter(@NotNull String filter) {
        // Returns this so that callers can chain the call, for example into
        // getFilteredContentHtml.
        delegate.filter(filter);
        return this;
    }
    
    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        // The project id is taken from the reference to the current version of the test run and is
        // escaped for Lucene before the delegate uses it.
        delegate.projectId(LuceneQueryPart.escape(ObjectUtils.notNull(testRun.getReferenceToCurrent().projectId()))).renderActivities(builder, generateQuery());
    }
    
    @NotNull
    public String getFilteredContentHtml(@NotNull String filter) {
        return delegate.filter(filter).projectId(testRun.getReferenceToCurrent().projectId()).getFilteredContentHtml(generateQuery());
    }
    
    @NotNull
    private String generateQuery() {
        StringBuilder builder = new StringBuilder();
        TestRunReference testRunReference = testRun.getReferenceToCurrent();
        // A test run with id "run1" gives "(testrun.id:run1)"; the id is escaped so that Lucene
        // special characters in it are read literally.
        builder.append(String.format("(testrun.id:%s)", LuceneQueryPart.escape(testRunReference.id())));
        // The delegate returns the builder with its filter clause added, so the reassigned builder
        // holds the complete query.
        builder = delegate.appendFilteredPart(builder);
        return builder.toString();
    }
}
