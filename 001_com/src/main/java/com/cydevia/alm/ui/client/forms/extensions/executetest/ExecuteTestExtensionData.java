/*
 * Holds what a test-execution form extension carries: raw attributes, the selectable test runs and
 * status options, the selected run reference, and nested serializable types for a run, a manual
 * test result and a previous result. getSelectedTestRun resolves testRunReference against
 * testRuns, and isTestRunSelected builds on it. TestRunStructure.getTestRunStructure is the
 * server-side path, excluded from GWT, that builds a run entry from a TestRun inside a
 * ReadOnlyTransaction. PreviousResult compares by verdict and comment only, and isValid checks its
 * verdict against the status options.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.TestRunRenderer;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionDataAdapter;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecuteTestExtensionData extends FormExtensionDataAdapter {

    /**
     * Key in attributes whose value allowOldTestSteps parses as a boolean.
     */
    public @NotNull static final String ENABLE_TEST_STEPS = "enableTestSteps";

    /**
     * LinkedHashMap keeps attributes in insertion order.
     */
    public @NotNull Map<String, String> attributes = new LinkedHashMap<String, String>();
    /**
     * Null means no run is selected; when set it must equal the reference of an entry in testRuns,
     * or getSelectedTestRun throws.
     */
    public TestRunReference testRunReference;

    public List<JSEnumOption> statusOptions = new ArrayList<JSEnumOption>();

    public List<TestRunStructure> testRuns = new ArrayList<TestRunStructure>();
    public int headTestStepsCount;

    public int maxRecentItems;
    public boolean testStepsEnabled;
    public float elapsedTime;

    /**
     * Changed only from this package, through setIteration.
     */
    private int iteration = 0;

    public boolean inBaseline;

    public boolean retestAllowed;

    public WorkItemReference testCaseReference;
    public String lastTestCaseRevision;
    public String testCaseLinkHtml;

    /* __________________ Methods ____________________________________________________________________________________________ */

    public boolean isTestRunSelected() {

        // Throws rather than returning false when testRunReference is set but matches no entry in
        // testRuns.
        return getSelectedTestRun() != null;
    }

    @Nullable
    public TestRunStructure getSelectedTestRun() {

        if (testRunReference == null) {
            return null;
        }

        // The first entry with an equal reference wins; an entry with a null reference, such as
        // the not-selected placeholder, never matches, because equals(null) is false.
        for (TestRunStructure testRun : testRuns) {
            if (testRunReference.equals(testRun.reference)) {
                return testRun;
            }
        }

        // Reached only when a reference is set and no entry matches, so the two fields must be
        // kept in step.
        throw new RuntimeException("selected test run id not found: " + testRunReference);
    }

    public boolean allowOldTestSteps() {
        // A missing key yields null, which parseBoolean turns into false; only "true", ignoring
        // case, enables old steps.
        return Boolean.parseBoolean(attributes.get(ENABLE_TEST_STEPS));
    }

    public int getIteration() {
        return iteration;
    }

    /*package private */void setIteration(int iteration) {
        this.iteration = iteration;
    }

    @Override
    public String getRenderedContent() {
        // Always empty.
        return "";
    }

    public static class ExecuteManualTestResult implements IsSerializable {
        public TestRecordStructure testRecordStructure;
        public List<PreviousResult> testCasePreviousResults;
        public List<List<PreviousResult>> testStepsPreviousResults;
    }

    public static class TestRunStructure implements IsSerializable {

        /**
         * Shared placeholder that getNotSelectedTestRun creates on its first call.
         */
        private static TestRunStructure NOT_SELECTED_INSTANCE;

        @SuppressWarnings("unused")
        // for GWT
        private TestRunStructure() {
            // for GWT
        }

        public TestRunStructure(@Nullable TestRunReference reference, String label, String type, final boolean requiresSignature) {
            this.reference = reference;
            this.label = label;
            this.type = type;
            this.requiresSignature = requiresSignature;
        }

        /**
         * Whether test case execution in this test run requires a signature.
         */
        private boolean requiresSignature;

        public boolean requiresSignature() {
            return requiresSignature;
        }

        public void setRequiresSignature(final boolean requiresSignature) {
            this.requiresSignature = requiresSignature;
        }

        public TestRunReference reference;
        public String label;
        public String tooltip;
        public String linkHtml;
        public String type;

        public static @NotNull TestRunStructure getNotSelectedTestRun() {
            // Built once, so its label keeps the localization that was active on the first call;
            // every later call returns that same instance.
            if (NOT_SELECTED_INSTANCE == null) {
                NOT_SELECTED_INSTANCE = new TestRunStructure(null, Localization.getString("core.testing.noTestRunSelected"), null, false);
            }
            return NOT_SELECTED_INSTANCE;
        }

        @GwtIncompatible
        public static @NotNull TestRunStructure getTestRunStructure(final @NotNull TestRun testRun, final @NotNull ReadOnlyTransaction transaction) {
            // The cast throws ClassCastException if getOldApi returns anything other than an
            // ITestRunInternal.
            ITestRunInternal iTestRun = (ITestRunInternal) testRun.getOldApi();
            ITypeOpt type = iTestRun.getType();
            // A run with no type gets a null type id.
            final String typeId = type != null ? type.getId() : null;
            final TestRunStructure structure = new TestRunStructure(testRun.getReference(), iTestRun.getLabel(), typeId, iTestRun.requiresSignatureForTestCaseExecution());

            Project project = testRun.fields().project().get();
            // The tooltip text takes the project label as its only argument, or null when the run
            // has no project.
            structure.tooltip = transaction.context().localization().
                    getString("extension.execute-test.testRunTooltip", new String[] { project != null ? project.label() : null });
            final TestRunRenderer renderable = testRun.render().withTitle().withLinks();
            // linkHtml holds the run rendered with its title and links, as HTML for the GWT
            // client.
            structure.linkHtml = renderable.htmlFor().gwt();
            return structure;
        }

    }

    public static class PreviousResult implements IsSerializable {

        @SuppressWarnings("unused")
        // is used by GWT
        private PreviousResult() {
            // for GWT
        }

        public PreviousResult(@Nullable final String verdict, @Nullable final String comment, @Nullable final String htmlComment) {
            this.verdict = verdict;
            this.comment = comment;
            this.htmlComment = htmlComment;
        }

        /**
         * Valid needs a non-blank comment and, when a verdict is set, a verdict equal to the id of
         * one of statusOptions; a null verdict counts as a valid status. Example: verdict "x" with
         * no option "x" gives false even with a comment; a null verdict with comment "ok" gives
         * true; comment "  " gives false.
         */
        public boolean isValid(@NotNull final List<JSEnumOption> statusOptions) {

            boolean statusValid = false;
            if (verdict != null) {
                for (JSEnumOption status : statusOptions) {
                    if (StringUtils.areEqual(verdict, status.id)) {
                        statusValid = true;
                        break;
                    }
                }
            } else {
                statusValid = true;
            }

            return !StringUtils.isEmptyTrimmed(comment) && statusValid;
        }

        public String verdict;

        public String comment;

        /**
         * Not used by equals or hashCode, so two results differing only here are equal.
         */
        @Nullable
        public String htmlComment;

        @Override
        public int hashCode() {
            // Mixes comment, then verdict, the same two fields equals compares, so equal results
            // get equal hashes.
            int hash = 7;
            hash = 31 * hash + (comment != null ? comment.hashCode() : 0);
            hash = 31 * hash + (verdict != null ? verdict.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {

            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj instanceof PreviousResult) {
                PreviousResult prevResult = (PreviousResult) obj;

                if (StringUtils.areEqual(this.verdict, prevResult.verdict) && StringUtils.areEqual(this.comment, prevResult.comment)) {
                    return true;
                }
                return false;
            }
            return false;
        }

    }

}
