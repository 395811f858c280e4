/*
 * Renders the most recent test records of a persisted test case as an HTML table inside a form
 * extension. createData turns the object and its "counts" attribute into TestRecordsExtensionData,
 * holding the project id, the test case id, the selectable counts and the first count as the
 * current one. renderRecords then asks the test management service for that many latest records
 * and caps them at 1000. It writes the records that have a result through a TestRecordsRenderer
 * that works inside a read-only transaction. Both services are set by Guice member injection in
 * the constructor.
 */
package com.cydevia.alm.ui.server.forms.extensions.impl;

import com.google.inject.Inject;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.tr.record.ProxyTestRecord;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.tr.TestRecordsRenderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFieldsEnum;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionEnum;
import com.cydevia.alm.ui.client.forms.extensions.TestRecordsExtensionData;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TestRecordsExtension implements IFormGWTExtension {

    public static final String ID = "test-records";
    private static final String ATTRIBUTE_COUNTS = "counts";
    private ITestManagementService service;
    private ITrackerService trackerService;

    public TestRecordsExtension() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setService(ITestManagementService service) {
        this.service = service;
    }

    @Inject
    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public String render(IPObject object, Map<String, String> attributes) {
        TestRecordsExtensionData data = createData(object, attributes);
        return renderRecords(data);
    }

    @Override
    public void render(IHTMLBuilder builder, FormExtensionData data) {
        if (data instanceof TestRecordsExtensionData) {
            renderRecords(builder, (TestRecordsExtensionData) data);
        }
    }

    @Override
    public FormExtensionEnum getEnum() {
        return FormExtensionEnum.TestRecords;
    }

    @Override
    public TestRecordsExtensionData createData(IPObject object, Map<String, String> attributes) {
        TestRecordsExtensionData data = new TestRecordsExtensionData();
        data.setExtensionId(ID);
        // Only a persisted object has a context and local id to look records up by; for any other
        // object the data carries just the extension id.
        if (object.isPersisted()) {
            data.projectId = object.getContextId().getContextName();
            data.testCaseId = object.getLocalId().getObjectName();
            data.counts = getCounts(attributes.get(ATTRIBUTE_COUNTS));
            // getCounts always returns at least one entry, so get(0) has an element; for example,
            // counts "5" and "20" give a current count of 5.
            data.count = data.counts.get(0);
        }
        return data;
    }

    /**
     * Splits the attribute with CollectionsUtil.fromString and keeps only entries that parse as
     * non-negative integers, in their given order. If none survive, or the string is null or
     * empty, it falls back to 0, 1, 5, 10. For example, entries "x" and "-3" are both dropped,
     * which leaves the defaults.
     */
    public static List<Integer> getCounts(String countsStr) {
        List<Integer> counts = new ArrayList<Integer>();
        if (!ObjectUtils.emptyString(countsStr)) {
            List<String> countsStrList = CollectionsUtil.fromString(countsStr);
            for (String countStr : countsStrList) {
                // -1 marks an entry that failed to parse, because only values of 0 or more are
                // kept below.
                int count = -1;
                try {
                    count = Integer.parseInt(countStr);
                } catch (NumberFormatException e) {
                    //bad number - ignore it
                }
                if (count >= 0) {
                    counts.add(count);
                }
            }
        }
        if (counts.isEmpty()) {
            // Because 0 comes first in the defaults, a test case without a counts attribute starts
            // with a count of 0.
            counts.addAll(Arrays.asList(0, 1, 5, 10)); //default counts
        }
        return counts;
    }

    public String renderRecords(TestRecordsExtensionData data) {
        // Builds a GWT HTML builder and returns its text. When no records are found nothing is
        // appended, so the result is whatever an untouched builder prints.
        IHTMLBuilder builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();
        renderRecords(builder, data);
        return builder.toString();
    }

    private void renderRecords(IHTMLBuilder builder, TestRecordsExtensionData data) {
        List<ITestRecord> testRecords = findTestRecords(data);
        if (!testRecords.isEmpty()) {
            // At most 1000 records are rendered, whatever count was requested.
            if (testRecords.size() > 1000) {
                testRecords = testRecords.subList(0, 1000);
            }
            if (builder == null) {
                builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();
            }
            renderTable(builder, testRecords);
        }
    }

    private void renderTable(IHTMLBuilder builder, List<ITestRecord> items) {
        // The same read-only transaction backs both the renderer and each ProxyTestRecord, so the
        // wrapped records are read in the renderer's context.
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        TestRecordsRenderer renderer = transaction.testRuns().renderTestRecords();
        // Columns are shown in this order: result, test run, defect, duration, executed by and
        // executed. "testRun" is a literal name rather than an enum constant, and expanded(false)
        // renders the table collapsed.
        renderer.withFields(Arrays.asList(TestRecordFieldsEnum.result.name(), "testRun", TestRecordFieldsEnum.defect.name(), TestRecordFieldsEnum.duration.name(), TestRecordFieldsEnum.executedBy.name(), TestRecordFieldsEnum.executed.name())).expanded(false);
        for (int i = 0; i < items.size(); i++) {
            ITestRecord item = items.get(i);
            TestRecord itemProxy = new ProxyTestRecord(item, transaction);
            // Records without a result are left out of the table, although a proxy is still built
            // for each of them.
            if (item.getResult() != null) {
                renderer.addTestRecord(itemProxy);
            }
        }
        builder.appendHTML(renderer.htmlFor().rpeView());
    }

    public List<ITestRecord> findTestRecords(TestRecordsExtensionData data) {
        // An empty list is returned unless the data has ids and the service policy allows test
        // management, so unpersisted objects and disallowed users get no table.
        if (!data.isEmpty() && service.getPolicy().canUseTestManagement()) {
            IWorkItem testCase = trackerService.getWorkItem(data.projectId, data.testCaseId);
            return service.getLastTestRecords(testCase, data.count);
        }
        return Collections.<ITestRecord> emptyList();
    }
}
