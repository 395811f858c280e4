/*
 * Connects test management to the tracker and data services: it finds and creates work items,
 * looks up and queries test runs, templates, link roles and users, and builds new test runs from
 * templates. Creating a run first resolves its ID, which may come from a counter and may get the
 * template's prefix, then checks it for forbidden characters. It then creates a TestRun instance
 * bound to the project, copies the template's fields, records and home page into it, and resets
 * its workflow. Test run wiki pages are read and written through ObjectWithWikiPersistence. One
 * counter, built in the constructor from a cluster service that may be null, serves every
 * generated ID.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.ObjectWithWikiPersistence;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ISelectTestCasesByOpt;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestsPersistenceImpl implements TestsPersistence {

    private final ITrackerService trackerService;

    /**
     * Supplies test run IDs when the project's configuration turns generated IDs on; created once
     * per instance and shared by all later createTestRun calls.
     */
    @NotNull
    private TestRunsCounter testRunsCounter;

    public TestsPersistenceImpl(@NotNull ITrackerService trackerService, @Nullable ClusterService clusterService) {
        this.trackerService = trackerService;
        testRunsCounter = new TestRunsCounter(clusterService);
    }

    @Override
    public IWorkItem findWorkItem(String projectId, String type, String customField, String customFieldValue) {
        // Project and type are quoted, but the custom field name is not; the value is matched on
        // its KEY. Example: ("P", "testcase", "ext", "42") gives project.id:"P" AND
        // type:"testcase" AND ext.KEY:"42".
        String query = new StringBuilder("project.id:\"").append(projectId).append("\" AND type:\"").append(type).append("\" AND ").append(customField).append(".KEY:\"").append(customFieldValue).append("\"").toString();
        // Only the first hit is returned, so when several work items match, the "~created" sort
        // decides which one wins.
        IPObjectList workItems = trackerService.queryWorkItems(query, "~created");

        if (workItems.isEmpty()) {
            return null;
        }

        return (IWorkItem) workItems.iterator().next();
    }

    @Override
    public IWorkItem createWorkItem(String projectId, String type, String customField, String customFieldValue) {
        IProject project = trackerService.getProjectsService().getProject(projectId);
        IWorkItem workItem = trackerService.createWorkItem(project);
        workItem.setEnumerationValue("type", type);

        // With a null field name only the type is set, and customFieldValue is ignored.
        if (customField != null) {
            workItem.setValue(customField, customFieldValue);
        }

        return workItem;
    }

    @Override
    public ITestRunInternal createTestRun(String projectId, String id, String templateId) {
        // asTemplate is false here, so the result is a normal run that links back to its template.
        return createTestRun(projectId, id, templateId, false);
    }

    @Override
    public ITestRunInternal createTestRun(String projectId, String id, String templateId, boolean asTemplate) {
        ITestRun templateTestRun = null;

        // A null templateId means no template. A template that is found but unresolvable is
        // ignored later by the isUnresolvable checks.
        if (templateId != null) {
            templateTestRun = getTestRun(projectId, templateId);
        }

        return createTestRun(projectId, id, templateTestRun, asTemplate);
    }

    @Override
    @NotNull
    public ITestRunInternal createTestRun(@NotNull String projectId, @NotNull String id, @Nullable ITestRun template, boolean asTemplate) {
        // The ID is resolved before validation, so generated and prefixed IDs are checked too; the
        // "-" used to join a prefix is not among the forbidden characters.
        id = getNewTestRunId(projectId, id, template, asTemplate);
        if (StringUtils.containsInvalidChars(id, "\\/.:*\"<>|~!@#$?%^&'*()+`,=\t\n\r")) {
            throw new IllegalArgumentException("Could not create Test Run because ID: " + id + " contains invalid character(s): " + "\\/.:*\"<>|~!@#$?%^&'*()+`,=\t\n\r");
        }

        ITestRunInternal instance = (ITestRunInternal) trackerService.getDataService().createInstance("TestRun");
        instance.setValue("project", trackerService.getProjectsService().getProject(projectId));
        instance.setValue("id", id);

        // The template values are copied after project and ID are set, and resetWorkflow is called
        // only once all values are in place.
        prepareInstance(template, instance, asTemplate);
        instance.resetWorkflow();

        return instance;
    }

    private void prepareInstance(@Nullable ITestRun templateTestRun, @NotNull ITestRunInternal instance, boolean asTemplate) {
        String idPrefix = null;
        if (templateTestRun != null && !templateTestRun.isUnresolvable()) {
            ISelectTestCasesByOpt selectTestCasesType = templateTestRun.getSelectTestCasesBy();
            // Identity, authorship, timestamps, status, template linkage and prefix are never
            // copied; this method sets them below or leaves them at the new instance's defaults.
            HashSet<String> excludeKeys = new HashSet<String>();
            excludeKeys.add("project");
            excludeKeys.add("id");
            excludeKeys.add("created");
            excludeKeys.add("author");
            excludeKeys.add("isTemplate");
            excludeKeys.add("template");
            excludeKeys.add("summaryDefect");
            excludeKeys.add("status");
            excludeKeys.add("updated");
            excludeKeys.add("finishedOn");
            excludeKeys.add("idPrefix");

            boolean isManualSelection = selectTestCasesType != null && selectTestCasesType.getId().equals("manualSelection");

            // Records are always left out of the generic copy and are rebuilt below, but only for
            // manual selection or the static query and document selections.
            excludeKeys.add("records");

            // A normal run made from a template that uses the template's report does not receive
            // its own copy of homePageContent.
            if (!asTemplate
                    && templateTestRun.isUseReportFromTemplate()) {
                excludeKeys.add("homePageContent");
            }

            idPrefix = templateTestRun.getIdPrefix();
            // The records and the selection mode are read from the template before copyTo, and the
            // records are then re-added one by one.
            List<ITestRecord> allRecords = templateTestRun.getAllRecords();
            templateTestRun.copyTo(instance, null, excludeKeys, true, new HashSet<String>(), new HashSet<>());

            if (isManualSelection) {
                // Each template record becomes a new record with the same test case and the same
                // parameter name and value pairs; for example, a template with 3 records yields 3
                // new records.
                for (ITestRecord testRecord : allRecords) {
                    ITestRecord record = instance.addRecord();
                    record.setTestCase(testRecord.getTestCase());

                    IParametersManager parameterManager = record.getTestParametersManager();
                    for (IParameterStruct parameter : testRecord.getTestParameters()) {
                        parameterManager.setParameter(parameter.getName(), parameter.getValue());
                    }
                }
            }

            // Runs without a rich page get the template's wiki page copied. A rich-page,
            // non-template source that uses its template's report passes that template's home page
            // on when a new template is being made.
            if (!templateTestRun.isRichPageTestRun()) {
                copyWikiHomePage(instance, templateTestRun);
            } else if (asTemplate && !templateTestRun.isTemplate()
                    && templateTestRun.isUseReportFromTemplate()) {
                instance.setHomePageContent(templateTestRun.getTemplate().getHomePageContent());
            }

            // Static selections are filled with the test cases the template's query reports as not
            // yet executed.
            if (selectTestCasesType != null) {
                if (selectTestCasesType.getId().equals("staticQueryResult")) {
                    convertWaitingToRecordsFromQuery(instance, templateTestRun);
                }
                if (selectTestCasesType.getId().equals("staticLiveDoc")) {
                    convertWaitingToRecordsFromDocument(instance, templateTestRun);
                }
            }
        }

        if (asTemplate) {
            // A new template keeps the source's prefix, or "" when it has none, and has its run
            // state, group and summary defect cleared. A normal run instead points at its
            // template, which may be null.
            instance.setIdPrefix(idPrefix != null ? idPrefix : "");

            instance.setStatus(null);
            instance.setFinishedOn(null);
            instance.setValue("template", null);
            instance.setIsTemplate(true);
            instance.setGroupId(null);

            instance.setValue("summaryDefect", null);
        } else {
            instance.setValue("template", templateTestRun);
        }
    }

    /**
     * Generated IDs replace the caller's ID only for non-templates. A resolvable template's prefix
     * is then joined with "-": for example, prefix "NIGHTLY" with ID "42" gives "NIGHTLY-42".
     * Templates are never prefixed.
     */
    private String getNewTestRunId(@Nullable String projectId, @NotNull String id, @Nullable ITestRun templateTestRun, boolean asTemplate) {
        if (!asTemplate && TestManagementServiceHelper.getTestManagementService().getConfiguration(projectId).isTestRunsGeneratedIdEnabled()) {
            id = testRunsCounter.getId();
        }

        if (templateTestRun != null && !templateTestRun.isUnresolvable()) {
            String idPrefix = null;

            if (!asTemplate) {
                idPrefix = templateTestRun.getIdPrefix();
            }
            if (idPrefix != null) {
                id = new StringBuilder(idPrefix).append("-").append(id).toString();
            }
        }
        return id;
    }

    private static void copyWikiHomePage(ITestRun instance, ITestRun templateTestRun) {
        ObjectWithWikiPersistence instancePersistence = new ObjectWithWikiPersistence(instance);
        ObjectWithWikiPersistence templatePersistence = new ObjectWithWikiPersistence(templateTestRun);
        instancePersistence.copyWikiPageFrom(templatePersistence);
    }

    @Override
    public void updateWikiContentForTestRun(ITestRun testRun, Text content) {
        // Content is converted to HTML before it is stored; the getter wraps stored HTML back into
        // Text and returns null when there is no page content.
        new ObjectWithWikiPersistence(testRun).setWikiPageContent(content.convertToHTML().getContent());
    }

    @Override
    public Text getWikiContentForTestRun(ITestRun testRun) {
        String content = new ObjectWithWikiPersistence(testRun).getWikiPageContent();
        return content != null ? Text.html(content) : null;
    }

    /**
     * Adds one record per work item returned by the template's not-executed query, in the order
     * the query returns them.
     */
    private void convertWaitingToRecordsFromQuery(ITestRun testRun, ITestRun template) {
        String waitingQuery = template.createQueryForNotExecutedTestCases();
        IPObjectList<IWorkItem> wis = trackerService.queryWorkItems(waitingQuery, null);

        for (IWorkItem wi : wis) {
            ITestRecord testRecord = testRun.addRecord();
            testRecord.setTestCase(wi);
        }
    }

    private void convertWaitingToRecordsFromDocument(ITestRun testRun, ITestRun template) {
        if (testRun.getDocument() == null) {
            throw new IllegalArgumentException("testRun has no document set: " + testRun.getDocument());
        }
        String waitingQuery = template.createQueryForNotExecutedTestCases();
        IPObjectList waitingWorkitems = trackerService.queryWorkItems(waitingQuery, null);

        // Records follow the document's work item order; only items that are also in the waiting
        // query results are added.
        List<IWorkItem> allWorkItems = testRun.getDocument().getAllWorkItems();
        for (IWorkItem workItem : allWorkItems) {
            // A work item with a revision is fetched again by project and ID, so the contains
            // check compares it with the work item the query returns.
            if (workItem.getRevision() != null) {
                workItem = trackerService.getWorkItem(workItem.getProjectId(), workItem.getId());
            }

            if (waitingWorkitems.contains(workItem)) {
                ITestRecord testRecord = testRun.addRecord();
                testRecord.setTestCase(workItem);
            }
        }
    }

    public ILocation getWikiPageXMLLocation(ITestRun testrun) {
        return new ObjectWithWikiPersistence(testrun).getWikiPageRepositoryLocation();
    }

    @Override
    public ITestRunInternal getTestRun(String projectId, String id) {
        IProject project = trackerService.getProjectsService().getProject(projectId);
        // Test runs are addressed by the project's context ID plus a local ID of type "TestRun"
        // with the given ID.
        IObjectId objectId = ObjectId.getCrossContextObjectId(project.getContextId(), LocalId.getLocalId("TestRun", id));

        return (ITestRunInternal) trackerService.getDataService().getInstance(objectId);
    }

    @Override
    public ILinkRoleOpt getWorkItemLinkRole(String projectId, String roleId) {
        ITrackerProject project = trackerService.getTrackerProject(projectId);

        return (ILinkRoleOpt) project.getWorkItemLinkRoleEnum().wrapOption(roleId);
    }

    @Override
    public List<ITestRun> findTestRuns(String projectId, String query, String sort, int limit) {
        IDataService dataService = trackerService.getDataService();
        // The project clause is AND-ed with the caller's query, and the project ID is not quoted
        // here, unlike in findWorkItem.
        String fullQuery = dataService.getQueryHelper().andQuery(new StringBuilder("project.id:").append(projectId).toString(), query);

        return dataService.searchInstances("TestRun", fullQuery, sort, limit);
    }

    @Override
    public List<ITestRun> findTestRunsOrTemplates(boolean templates, String query, String sort, int resultLimit) {
        final IDataService dataService = trackerService.getDataService();

        // Templates are matched by isTemplate:true; non-templates are matched as all runs with no
        // isTemplate value. No project restriction is added.
        String templatesQuery = templates ? "isTemplate:true" : "(*:* AND NOT HAS_VALUE:isTemplate)";
        String fullQuery = dataService.getQueryHelper().andQuery(query, templatesQuery);

        return dataService.searchInstances("TestRun", fullQuery, sort, resultLimit);
    }

    @Override
    public IWorkItem findWorkItem(String projectId, String id) {
        return trackerService.getWorkItem(projectId, id);
    }

    @Override
    public IUser getUser(String id) {
        return trackerService.getProjectsService().getUser(id);
    }

}
