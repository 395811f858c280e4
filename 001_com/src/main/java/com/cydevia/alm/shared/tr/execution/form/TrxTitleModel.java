/*
 * Builds the HTML title of the test record being executed and shows it through a TrxTitleView. The
 * server-only initialize renders the test case as a linked title. For an iteration record, it
 * appends a localized separator and the rendered iteration. getUiProxy creates the view once, and
 * every later call returns that same widget.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

class TrxTitleModel implements HasUiProxy {

    /**
     * Stays null until initialize runs; the view reads it only once, while building its label.
     */
    private String testCaseLinkHtml;
    private transient TrxTitleView view;

    @GwtIncompatible
    void initialize(@NotNull InternalReadOnlyTransaction transaction, @NotNull TestRecord testRecord) {
        testCaseLinkHtml = testRecord.fields().testCase().render().withLinks().withTitle().htmlFor().gwt();
        if (testRecord.isIteration()) {
            // The separator is padded with a space on each side, giving "<test case> <separator>
            // <iteration>".
            testCaseLinkHtml += " " + transaction.context().localization().getString("core.testing.iterations.testRecordTitleSeparator") + " ";
            testCaseLinkHtml += testRecord.fields().iteration().render().htmlFor().gwt();
        }
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Only the first context is passed to the view; contexts given in later calls are not
        // used.
        if (view == null) {
            view = new TrxTitleView(this, context);
        }
        return view.getWidget();
    }

    @NotNull
    public String getTestCaseLinkHtml() {
        return testCaseLinkHtml;
    }

}
