/*
 * Server side of a form extension that prepares the data for executing a test case inside a test
 * run. The constructor pulls dependencies from the global Guice injector when one exists, and
 * setService also copies the service's policy. createData checks that policy first to decide
 * whether the panel is hidden. It then resolves the persisted work item through a read-only
 * transaction, gathers the project's test configuration, the result options and candidate test
 * runs through TestRunCollector, and parses limits from the form attributes. The string render
 * returns nothing, while the GWT render writes content already held in the data. A
 * ManualTestExecutor built around this instance handles the later execute and refresh calls.
 */
package com.cydevia.alm.ui.server.forms.extensions.executetest.impl;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.tracker.ITestManagementPolicy;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionEnum;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionData;
import com.cydevia.alm.ui.server.forms.extensions.impl.IFormGWTExtension;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExecuteTestExtension implements IFormGWTExtension {

    public static final String ID = "execute-test";
    /**
     * These are attribute keys read from data.attributes in createData; MAX_RECENT_ITEMS falls
     * back to MAX_RECENT_ITEMS_DEFAULT_VALUE when it is missing or cannot be parsed.
     */
    public static final String QUERY = "query";
    public static final String MAX_TEST_RUNS = "maxTestRuns";
    public static final String ENABLE_TEST_STEPS = "enableTestSteps";
    public static final String MAX_RECENT_ITEMS = "maxRecentItems";
    public static final int MAX_RECENT_ITEMS_DEFAULT_VALUE = 5;

    @NotNull
    public static Logger log = Logger.getLogger(ExecuteTestExtension.class);

    private ITestManagementService service;
    private ITestManagementPolicy policy;

    @NotNull
    private ManualTestExecutor manualTestExecutor;

    /**
     * Injection runs only if a global injector exists. Without one, service and policy stay null
     * until they are set explicitly, and createData needs policy on its first check.
     */
    public ExecuteTestExtension() {
        Injector currentInjector = GuicePlatform.getGlobalInjector();
        if (currentInjector != null) {
            currentInjector.injectMembers(this);
        }

        // The executor is created after injection and keeps this extension so it can call
        // areTestStepsEnabled when it rebuilds a record.
        this.manualTestExecutor = new ManualTestExecutor(this);
    }

    @Inject
    public void setService(ITestManagementService service) {
        this.service = service;
        // The policy is derived from the service here, so a later setPolicy call replaces it until
        // setService runs again.
        this.policy = service.getPolicy();
    }

    @NotNull
    public ITestManagementService getService() {
        return ObjectUtils.notNull(service);
    }

    @Override
    public String render(IPObject object, Map<String, String> attributes) {
        return "";
    }

    @Override
    public void render(IHTMLBuilder builder, FormExtensionData data) {
        builder.appendHTML(data.getRenderedContent());
    }

    @Override
    public FormExtensionEnum getEnum() {
        return FormExtensionEnum.ExecuteTest;
    }

    @Override
    public ExecuteTestExtensionData createData(IPObject object, Map<String, String> attributes) {
        ExecuteTestExtensionData data = new ExecuteTestExtensionData();
        // When the policy forbids execution, the data comes back hidden with every other field
        // left at its default.
        if (!canExecuteTestRuns()) {
            data.setHidden(true);
            return data;
        }

        data.inBaseline = ServerUiContext.getInstance().baselineRevision() != null;
        // Unsaved objects and baseline views get data with only inBaseline filled, and no test
        // case or test run details.
        if (!object.isPersisted() || data.inBaseline) {
            return data;
        }

        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();

        // The cast holds only for work items; any other persisted IPObject throws
        // ClassCastException here.
        IWorkItem workItem = (IWorkItem) object;
        InternalWorkItem testCase = transaction.workItems().getBy().oldApiObject(workItem);

        data.testCaseReference = testCase.getReference();
        data.lastTestCaseRevision = testCase.getOldApi().getLastRevision();
        data.testCaseLinkHtml = testCase.render().withLinks().withTitle().htmlFor().gwt();
        // Attributes are copied first because every later lookup (query and limits) reads
        // data.attributes; with null attributes, all of those lookups fall back to their defaults.
        if (attributes != null) {
            data.attributes.putAll(attributes);
        }

        TestsConfiguration testConfiguration = service.getConfiguration(workItem.getProjectId());
        data.retestAllowed = testConfiguration.isRetestAllowed();

        IEnumeration enumeration = service.getTestRecordResultEnum(workItem.getProjectId());
        data.statusOptions = AbstractTransformer.transformEnumCollectionToJS(enumeration.getAllOptions());

        ITestRun currentTestRun = null;
        // The user's current test run is stored as a path relative to the work item's project;
        // when the value is absent, currentTestRun stays null.
        String testRunPath = (String) UICustomizationDataProvider.getUserDataValue("currentTestRun");

        if (testRunPath != null) {
            TestRunReference testRunReference = TestRunReference.fromRelativePath(workItem.getProjectId(), testRunPath);
            currentTestRun = service.getTestRun(testRunReference.projectId(), testRunReference.id());
        }

        TestRunCollector testRunCollector = new TestRunCollector(workItem, transaction);
        testRunCollector.setCurrentTestRun(currentTestRun);
        testRunCollector.setUserTestRunQuery(data.attributes.get(QUERY));

        String maxTestRuns = data.attributes.get(MAX_TEST_RUNS);
        // The default is 10 runs. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of createData, unlike maxRecentItems below.
        int maxTestRunsValue = 10;
        if (maxTestRuns != null) {
            maxTestRunsValue = Integer.parseInt(maxTestRuns);
        }
        testRunCollector.setUserTestRunLimit(maxTestRunsValue);

        // execute must run after the current run, query and limit are set, and before fillTestRuns
        // copies its result into data.
        testRunCollector.execute();

        testRunCollector.fillTestRuns(data);

        data.testStepsEnabled = areTestStepsEnabled(data, workItem);
        // testRunReference is set only when the user's current run is among the collected runs;
        // otherwise it stays unset.
        if (currentTestRun != null && testRunCollector.isCurrentTestRunIncluded()) {
            data.testRunReference = transaction.testRuns().getBy().oldApiObject(currentTestRun).getReference();
        }

        int maxRecentItems = MAX_RECENT_ITEMS_DEFAULT_VALUE;
        // Any failure, including a missing key where parseInt receives null, keeps the default;
        // for example "abc" gives 5 and "0" gives 0.
        try {
            maxRecentItems = Integer.parseInt(data.attributes.get(MAX_RECENT_ITEMS));
        } catch (Exception e) {
            // Just use default value
        }
        data.maxRecentItems = maxRecentItems;

        // This passes data.allowOldTestSteps() to the transformer. The resulting count later sizes
        // PreviousTestResultsCollector's per-step lists and, in ManualTestExecutor, decides
        // whether a null comment becomes empty.
        data.headTestStepsCount = new TestStepsTransformer(testCase).getTestStepsCount(data.allowOldTestSteps());

        return data;
    }

    /**
     * Returns true when old-style test steps are allowed or the work item has a test steps custom
     * field, and false only when both are absent. ManualTestExecutor also calls it.
     */
    boolean areTestStepsEnabled(@NotNull ExecuteTestExtensionData data, @NotNull IWorkItem workItem) {
        if (!data.allowOldTestSteps() && !hasTestStepsCustomField(workItem)) {
            return false;
        }

        return true;
    }

    private boolean hasTestStepsCustomField(@NotNull IWorkItem testCase) {
        if (TestStepsUtils.getTestStepsCustomField(testCase) != null) {
            return true;
        }

        return false;
    }

    private boolean canExecuteTestRuns() {
        return policy.canExecuteTestRuns();
    }

    @NotNull
    public ITestManagementPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(@NotNull ITestManagementPolicy policy) {
        this.policy = policy;
    }

    @NotNull
    public ManualTestExecutor getManualTestExecutor() {
        return manualTestExecutor;
    }
}
