/*
 * Wraps an ITestRun behind the TestRun and UpdatableTestRun interfaces, forwarding reads and
 * writes to the wrapped object, and checks in most calls that the transaction is not finished.
 * Field access goes through one ProxyTestRunFields built in the constructor, while queries, links,
 * permissions and renderers are built anew on each call. For execution, recordForExecution builds
 * a helper test record whose parameters are filled by ParametersResolver, and execute hands out a
 * TestExecutorImpl per test case reference. The nested TestRunHomePageHelper decides whether home
 * page HTML comes from the run itself, from its template, or from the default test run template.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.server.api.model.tr.record.ParametersResolver;
import com.cydevia.alm.server.api.model.tr.record.ProxyTestRecord;
import com.cydevia.alm.server.api.model.wi.WorkItemSelectorImpl;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunPermissions;
import com.cydevia.alm.shared.api.model.tr.TestRunQueries;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.TestRunRenderer;
import com.cydevia.alm.shared.api.model.tr.UpdatableTestRun;
import com.cydevia.alm.shared.api.model.tr.UpdatableTestRunFields;
import com.cydevia.alm.shared.api.model.tr.internal.InternalUpdatableTestRun;
import com.cydevia.alm.shared.api.model.tr.internal.TestExecutor;
import com.cydevia.alm.shared.api.model.tr.internal.TestRunLinks;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.tracker.internal.ObjectWithWikiPersistence;
import com.cydevia.alm.tracker.internal.exporter.ExportDataFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPrototypeService;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTestRun extends ProxyModelObject<TestRun, TestRunReference, ITestRun> implements UpdatableTestRun, InternalUpdatableTestRun {

    /**
     * Built once per proxy, so every fields() call on this proxy returns the same instance.
     */
    @NotNull
    private final ProxyTestRunFields fields;

    public ProxyTestRun(@NotNull ITestRun object, @NotNull InternalReadOnlyTransaction transaction) {
        super(object, transaction);
        this.fields = new ProxyTestRunFields(this, transaction);
    }

    @Override
    @NotNull
    protected TestRun createModelObject(@NotNull ITestRun object) {
        // The new proxy shares this proxy's transaction.
        return new ProxyTestRun(object, transaction);
    }

    @Override
    @NotNull
    protected TestRunReference getReferenceImpl() {
        // Carries the requested and actual revision from PObjectRevisionHandler, unlike
        // getReferenceToCurrent, which passes null for both so the reference points at the current
        // version.
        PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context());
        return new TestRunReference(object.getProjectId(),
                object.getId(),
                revisionHandler.getRequestedRevision(),
                revisionHandler.getActualRevision());
    }

    @Override
    @NotNull
    public TestRunReference getReferenceToCurrent() {
        transaction.checkNotFinished();
        return new TestRunReference(object.getProjectId(), object.getId(), null, null);
    }

    @Override
    @NotNull
    public UpdatableTestRun getUpdatable(@NotNull WriteTransaction transaction) {
        // The passed write transaction is not used: the proxy returns itself and checks only its
        // own transaction.
        this.transaction.checkNotFinished();
        return this;
    }

    @Override
    @NotNull
    public UpdatableTestRunFields fields() {
        transaction.checkNotFinished();
        return fields;
    }

    @Override
    public void save() {
        transaction.checkNotFinished();
        object.save();
    }

    @Override
    public void delete() {
        transaction.checkNotFinished();
        object.delete();
    }

    @Override
    public int hashCode() {
        // Hash and equality both go through the wrapped ITestRun, so two proxies of the same
        // object are equal even when they belong to different transactions.
        return object.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof ProxyTestRun)) {
            return false;
        }
        return object.equals(((ProxyTestRun)other).object);
    }

    @Override
    public String toString() {
        // Goes through getReferenceToCurrent, so it is subject to the same transaction check as
        // the other calls.
        return new StringBuilder().append("TestRun: ").append(getReferenceToCurrent().toPath()).toString();
    }

    @Override
    @NotNull
    public TestRunRenderer render() {
        transaction.checkNotFinished();
        return new TestRunRendererImpl(transaction.context(), this);
    }

    @Override
    @NotNull
    public WorkItemSelector<TestRecord> recordForExecution(final int iterationIndex) {
        // Rejected before any lookup, so for example -1 fails at once with "iterationIndex is
        // negative: -1".
        if (iterationIndex < 0) {
            throw new IllegalArgumentException(new StringBuilder().append("iterationIndex is negative: ").append(iterationIndex).toString());
        }
        return new WorkItemSelectorImpl<TestRecord>() {
            @Override
            @NotNull
            public TestRecord reference(@NotNull WorkItemReference testCaseReference) {
                WorkItem testCase = transaction.workItems().getBy().reference(testCaseReference);
                // The stored record is looked up by the test case path and iteration and may be
                // null, which the overload below accepts.
                TestRecord testRecord = fields().records().byTestCaseIteration(testCaseReference.toPath(), iterationIndex);
                return recordForExecution(testCase, testRecord);
            }
        };
    }

    /**
     * Returns a new ProxyTestRecord around a helper record built here, not around the stored
     * record; the stored record, possibly null, only feeds ParametersResolver.
     */
    @NotNull
    public TestRecord recordForExecution(@NotNull WorkItem testCase, @Nullable TestRecord testRecord) {
        // Testcase is necessary to evaluate parameters
        com.cydevia.alm.tracker.internal.model.TestRecord helperTestRecord = this.createHelperTestRecord(testCase);
        ParametersResolver parametersResolver = new ParametersResolver(this, testRecord, testCase);
        // Copies the resolved value of each parameter name the resolver reports as used onto the
        // helper record's parameter manager.
        for (String parameterName : parametersResolver.usedParameterNames()) {
            Object parameterValue = parametersResolver.resolveParameterValue(parameterName);
            helperTestRecord.getTestParametersManager().setParameter(parameterName, parameterValue);
        }
        return new ProxyTestRecord(helperTestRecord, transaction);
    }

    @NotNull
    private com.cydevia.alm.tracker.internal.model.TestRecord createHelperTestRecord(@NotNull WorkItem testCase) {
        // The prototype service is looked up from the platform on each call, and the helper record
        // is built from the "TestRecord" struct prototype with an empty value map.
        IPrototypeService prototypeService = (IPrototypeService)PlatformContext.getPlatform().lookupService(IPrototypeService.class);
        com.cydevia.alm.tracker.internal.model.TestRecord helperTestRecord =
                new com.cydevia.alm.tracker.internal.model.TestRecord(getOldApi(), prototypeService.getStructPrototype("TestRecord"), false, new HashMap<String, Object>());
        // The test case and the test management service are set so that the helper can evaluate
        // parameters, as the comment above notes.
        helperTestRecord.setTestCase(testCase.getOldApi());
        helperTestRecord.setTestCaseService(getOldApi().getTestManagementService());
        return helperTestRecord;
    }

    @Override
    @NotNull
    public String label() {
        transaction.checkNotFinished();
        return object.getLabel();
    }

    @Override
    @NotNull
    public IterableWithSize<WorkItem> testCasesWithMissingParameters() {
        // A set, so a test case with several planned records that lack parameters is returned
        // once.
        StrictCollection<WorkItem> result = new StrictHashSet<WorkItem>();
        // Records with a null result id are taken as the planned ones, and a record whose test
        // case field is empty is skipped.
        IterableWithSize<TestRecord> plannedTestRecords = fields().records().byResultId(null);
        for (TestRecord plannedTestRecord : plannedTestRecords) {
            if (!plannedTestRecord.missingParameters().isEmpty()) {
                WorkItem testCase = plannedTestRecord.fields().testCase().get();
                if (testCase != null) {
                    result.add(testCase);
                }
            }
        }
        return result;
    }

    @Override
    public int getWaitingTestsCount(@Nullable String executeBy) {
        transaction.checkNotFinished();
        // Assumes the wrapped object implements ITestRunInternal; otherwise the cast throws
        // ClassCastException, as in the other casts below.
        return ((ITestRunInternal)object).getWaitingTestsCount(executeBy);
    }

    @Override
    public int getRecordsCount() {
        transaction.checkNotFinished();
        return ((ITestRunInternal)object).getRecordsCount();
    }

    @Override
    @NotNull
    public TestRunQueries queries() {
        transaction.checkNotFinished();
        return new ProxyTestRunQueries((ITestRunInternal)object, transaction);
    }

    @Override
    @NotNull
    public TestRunLinks links() {
        transaction.checkNotFinished();
        return new TestRunLinksImpl(this, transaction);
    }

    @Override
    public boolean isRichPageTestRun() {
        transaction.checkNotFinished();
        return object.isRichPageTestRun();
    }

    @Override
    @Nullable
    public String getWikiContentHtml() {
        Text wikiContent = object.getWikiContent();
        // Missing wiki content gives null rather than empty HTML.
        return wikiContent != null ? wikiContent.convertToHTML().getContent() : null;
    }

    @Override
    public void removeWiki() {
        new ObjectWithWikiPersistence(object).removeWiki();
    }

    @Override
    @NotNull
    public TestRunPermissions can() {
        transaction.checkNotFinished();
        return new ProxyTestRunPermissions(object);
    }

    @Override
    @NotNull
    public ExportProperties getPdfExportProperties() {
        return new ExportProperties(ExportDataFactory.getData(object));
    }

    @Override
    @NotNull
    public String getPageHtml() {
        // Each home page method builds a new helper that holds only this run, so nothing is kept
        // between calls.
        return new TestRunHomePageHelper(this).getPageHtml();
    }

    @Override
    public void setPageHtml(@Nullable String html) {
        new TestRunHomePageHelper(this).setPageHtml(html);
    }

    @Override
    public boolean isPageFromTemplate() {
        return new TestRunHomePageHelper(this).isPageFromTemplate();
    }

    @Override
    public boolean canEditTemplate() {
        return new TestRunHomePageHelper(this).canEditTemplate();
    }

    @Override
    @Nullable
    public ModelObjectReference getTemplateReference() {
        return new TestRunHomePageHelper(this).getTemplateReference();
    }

    /**
     * Works only through the TestRun interface, reading the run's template, isTemplate,
     * useReportFromTemplate and homePageContent fields.
     */
    public static class TestRunHomePageHelper {

        private final TestRun testRun;

        public TestRunHomePageHelper(@NotNull TestRun testRun) {
            this.testRun = testRun;
        }

        @NotNull
        public String getPageHtml() {
            if (this.isPageFromTemplate()) {
                TestRun template = testRun.fields().template().get();
                if (template == null || template.isUnresolvable()) {
                    // A template that is missing or cannot be resolved falls back to the default
                    // test run page read by RichPageTemplateReader.
                    return RichPageTemplateReader.forTestRuns().read();
                }
                return template.fields().homePageContent().persistedHtml();
            }
            return testRun.fields().homePageContent().persistedHtml();
        }

        public boolean isPageFromTemplate() {
            // True only for a run that is not itself a template and has useReportFromTemplate set;
            // both flags are read with getIfCan.
            if(!testRun.fields().isTemplate().getIfCan() && testRun.fields().useReportFromTemplate().getIfCan()) {
                return true;
            }
            return false;
        }

        public void setPageHtml(@Nullable String html) {
            ((UpdatableRichTextField)testRun.fields().homePageContent()).setPersistedHtml(html);
            // Once the run holds its own HTML, turning off useReportFromTemplate makes later
            // getPageHtml calls return that HTML instead of the template's; the casts assume both
            // fields are updatable.
            if(this.isPageFromTemplate()) {
                ((UpdatableBooleanField)testRun.fields().useReportFromTemplate()).set(false);
            }
        }

        public boolean canEditTemplate() {
            if(this.isPageFromTemplate()) {
                TestRun template = testRun.fields().template().get();
                // Editing is allowed only when the page comes from a template that exists and that
                // the caller may modify.
                if (template != null && template.can().modify()) {
                    return true;
                }
            }
            return false;
        }

        @Nullable
        public ModelObjectReference getTemplateReference() {
            // Uses getIfCan, unlike the get calls above, and returns the reference whether or not
            // the page currently comes from the template.
            TestRun template = testRun.fields().template().getIfCan();
            return template != null ? template.getReference() : null;
        }

    }

    @Override
    public boolean hasManualTestCaseSelection() {
        return ((ITestRunInternal)object).hasManualTestCaseSelection();
    }

    @Override
    public String manualSelectionDisabledReason() {
        return ((ITestRunInternal)object).manualSelectionDisabledReason();
    }

    @Override
    public boolean requiresSignatureForTestCaseExecution() {
        return ((ITestRunInternal) getOldApi()).requiresSignatureForTestCaseExecution();
    }

    @NotNull
    @Override
    public WorkItemSelector<TestExecutor> execute() {
        return new WorkItemSelectorImpl<TestExecutor>() {
            @NotNull
            @Override
            public TestExecutor reference(@NotNull WorkItemReference workItemReference) {
                // Each reference call creates a new executor bound to this run, its transaction
                // and the given test case reference.
                return new TestExecutorImpl(transaction, ProxyTestRun.this, workItemReference);
            }
        };
    }

}
