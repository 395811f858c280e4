/*
 * Base renderer for test run widgets. It resolves the test run chosen in the "testRun" parameter
 * when it is constructed and checks that the run exists and is readable. Each failed check reports
 * one localized warning and leaves testRun null. Subclasses render from testRun and use the
 * helpers for work item paths, links to the run's records tab, the effective revision, and
 * disabled labels.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.server.api.model.rp.widget.AbstractWidgetRenderer;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRun;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemFields;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.TestRunRecordsLinkBuilder;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractTestRunWidgetRenderer extends AbstractWidgetRenderer {

    /**
     * Null after any failed check in getTestRun; constructAllTestRecordsURL and getTestRunRevision
     * dereference it without checking.
     */
    protected final InternalTestRun testRun;
    
    public AbstractTestRunWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);
        ObjectSelectorParameter testRunParameter = context.parameter(AbstractTestRunWidgetImpl.testRunParameter);
        // The test run is always required here, so an empty selector produces a warning rather
        // than a silent null.
        testRun = getTestRun(testRunParameter, true);
    }
    
    @Nullable
    private InternalTestRun getTestRun(@NotNull ObjectSelectorParameter testRunParameter, boolean isRequired) {
        InternalTestRun testRun = testRunParameter.value();
        
        // The checks run in a fixed order: missing, unresolvable, unreadable. The first one that
        // fails reports its warning and returns, so at most one warning is reported.
        if (isRequired && testRun == null) {
            reportWarning(localization.getString("richpages.widget.testrun.validation.testRunUndefined", testRunParameter.label()));
            return null;
        }
        
        if (testRun != null && testRun.isUnresolvable()) {
            reportWarning(localization.getString("richpages.widget.testrun.validation.testRunInvalid", testRunParameter.label()));
            return null;
        }
        
        // A test run the current user cannot read is treated like a missing one, and its data is
        // never used.
        if (testRun!= null && (!testRun.can().read())) {
            reportWarning(localization.getString("richpages.widget.testrun.validation.testRunPremission", testRunParameter.label()));
            return null;
        }
        
        return testRun;
    }
    
    /**
     * Actions are offered only in the interactive view; the editor, print and PDF targets all
     * disable them.
     */
    protected boolean isActionEnabled() {
        RichTextRenderTarget target = context.target();
        return ( (!target.isEditor()) && (!target.isPrint()) && (!target.isPdf()));
    }
    
    @Nullable
    protected final String getWorkItemPath(@Nullable WorkItem wi) {
        if (wi == null) {
            return null;
        }
        WorkItemFields fields = wi.fields();
        // The project is asserted non-null. For project "P1" and work item "WI-5", the path is
        // "P1/WI-5"; String.valueOf turns a null project id into the text "null".
        String projectId = ObjectUtils.notNull(fields.project().get()).fields().id().get();
        String wiId = fields.id().get();
        return new StringBuilder(String.valueOf(projectId)).append("/").append(wiId).toString();
    }
    
    @Nullable
    protected final WorkItem getWorkItemForParameter(@NotNull ObjectSelectorParameter parameter) {
        WorkItem wi = parameter.value();
         
        // Unlike the test run, an empty selector here is not an error: a null value is returned
        // without a warning.
        if (wi!= null && wi.isUnresolvable()) {
            reportWarning(localization.getString("richpages.widget.testrun.validation.parameterValueExistance",  parameter.label(),  wi.fields().id().get()));
            return null;
        }
        
        // Warnings for work items include the parameter label and the item id, so the user can
        // tell which selector and item failed.
        if (wi!= null && (!wi.can().read())) {
            reportWarning(localization.getString("richpages.widget.testrun.validation.parameterPremission",  parameter.label(),  wi.fields().id().get()));
            return null;
        }
        
        return wi;
    }
       
    @NotNull
    protected TestRunRecordsLinkBuilder constructAllTestRecordsURL() {
        String testRunId = testRun.fields().id().get();
        Project project = ObjectUtils.notNull(testRun.fields().project().get());
        String projectId= project.fields().id().get();
        
        // The link targets the run's records tab at the same revision the widget shows, which
        // comes from getTestRunRevision.
        return context.sharedContext().createPortalLink().project(projectId).testRun(testRunId).revision(getTestRunRevision()).tabRecords();
    }
    
    @Nullable
    protected String getTestRunRevision() {
        // The revision explicitly requested in the test run reference wins; otherwise the
        // transaction's baseline revision is used, and if neither is set the result is null.
        String revision = testRun.getReference().requestedRevision();
        if (revision == null) {
            revision = testRun.transaction().context().baselineRevision();
        }
        return revision;
    }
    
    @NotNull
    protected HtmlTagBuilder createDisabledLabel(@NotNull HtmlFragmentBuilder builder, @NotNull String label, @Nullable String tooltip) {
        HtmlTagBuilder span = builder.tag().span();
        span.append().text(label);
        span.attributes().className("cydevia-TestRunWidgets-disabled-label");
        // The tooltip may be null; the label is appended as text.
        span.attributes().title(tooltip);
        return span;
    }

}
