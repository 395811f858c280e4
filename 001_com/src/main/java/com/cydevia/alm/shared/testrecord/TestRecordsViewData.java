/*
 * Holds the data the test records view needs for one test run. This is the list of result options
 * for the run's project, plus a map from result id to a relative URL that lists the run's test
 * cases with that result. Both fields are filled only by initialize, which runs where
 * GWT-incompatible code can be used. The result options must be collected before the URLs, because
 * the URL step loops over them.
 */
package com.cydevia.alm.shared.testrecord;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRun;
import com.cydevia.alm.shared.api.model.tr.internal.TestRunLinks;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TestRecordsViewData implements CanBeInitializedOnServer {
    private TestRunReference testRunReference;
    private List<JSEnumOption> resultOptions;
    /**
     * Keys are result option ids, plus one null key. HashMap accepts the null key.
     */
    private Map<String, String> showInTableUrlsMap;

    public TestRecordsViewData(@NotNull TestRunReference testRunReference) {
        this.testRunReference = testRunReference;
    }

    private TestRecordsViewData() {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // The order is required: collectShowInTableUrls iterates resultOptions and would fail on a
        // null list if it ran first.
        collectResultOptions();
        collectShowInTableUrls(transaction);
    }

    @GwtIncompatible
    private void collectResultOptions() {
        ITestManagementService testService = new TestManagementServiceAccessor().getTestingService();
        IEnumeration enumeration = testService.getTestRecordResultEnum(testRunReference.projectId());
        // The project's record-result enumeration is converted into JSEnumOption values that the
        // client can use.
        resultOptions = AbstractTransformer.transformEnumCollectionToJS(enumeration.getAllOptions());
    }

    private void collectShowInTableUrls(@NotNull InternalReadOnlyTransaction transaction) {
        // The cast to InternalTestRun gives access to links(), which the plain test run type does
        // not expose here.
        InternalTestRun testRun = (InternalTestRun) transaction.testRuns().getBy().reference(testRunReference);
        TestRunLinks links = testRun.links();
        showInTableUrlsMap = new HashMap<>();

        // The null key holds the link built with a null result id. For options with ids a and b,
        // the map ends up with three entries: null, a and b. If two options share an id, the later
        // one overwrites the earlier.
        showInTableUrlsMap.put(null, links.testCasesWithResult(null).toEncodedRelativeUrl());
        for (JSEnumOption result : resultOptions) {
            String resultId = result.getId();
            showInTableUrlsMap.put(resultId, links.testCasesWithResult(resultId).toEncodedRelativeUrl());
        }
    }

    @NotNull
    public List<JSEnumOption> getResultOptions() {
        // Wrapped in ObjectUtils.notNull because the field stays null until initialize has run.
        return ObjectUtils.notNull(resultOptions);
    }

    @NotNull
    public Map<String, String> getShowInTableUrlsMap() {
        return ObjectUtils.notNull(showInTableUrlsMap);
    }
}
