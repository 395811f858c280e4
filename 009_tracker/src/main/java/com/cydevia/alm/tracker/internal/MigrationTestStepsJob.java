/*
 * Background job that moves test step tables out of work item descriptions into a project's test
 * steps custom field. runInternal hands control to migrate, which checks the project id and work
 * item type set beforehand, looks up the custom field and the configured step keys, queries every
 * work item of that type and passes them to migrateWorkItems. That method walks the list in chunks
 * of 500, each inside its own transaction, and migrateWorkItem handles one item, returning true
 * when it counts as failed. Any single failure marks the whole job failed, while the remaining
 * items are still processed.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.persistence.internal.events.EventPropertiesManager;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MigrationTestStepsJob extends AbstractJobUnit implements IMigrationTestStepsJob {
    /**
     * Set by the factory when the job is created; migrate uses it for the custom field and the
     * step key configuration.
     */
    private ITestManagementService testService;
    private ITrackerService trackerService;

    /**
     * Must be set before the job runs, because migrate rejects a null value with
     * IllegalArgumentException.
     */
    private String projectId;
    private String wiType;

    public MigrationTestStepsJob(String name, IJobUnitFactory creator) {
        super(name, creator);
    }

    public void setTestService(ITestManagementService testService) {
        this.testService = testService;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public void setWiType(String wiType) {
        this.wiType = wiType;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public String getWiType() {
        return wiType;
    }

    @Override
    public int getWorkLength() {
        // indeterminate progress monitor
        return 0;
    }

    @Override
    protected IJobStatus runInternal(IProgressMonitor monitor) {
        // migrate runs inside EventPropertiesManager.runWithNoUserNotification, and the value that
        // comes back is cast to IJobStatus.
        return (IJobStatus) EventPropertiesManager.runWithNoUserNotification(new RunnableWEx<IJobStatus>() {
            @Override
            public IJobStatus runWEx() throws Exception {
                return migrate();
            }
        });
    }

    protected IJobStatus migrate() {
        // checking the input parameters
        if (projectId == null) {
            throw new IllegalArgumentException("projectId is null");
        }
        if (wiType == null) {
            throw new IllegalArgumentException("wiType is null");
        }

        // The current user is only logged here; the per-item write check in migrateWorkItem
        // decides whether an item can actually be changed.
        IUser user = trackerService.getProjectsService().getCurrentUser();

        info("Test Steps Migration started", getLogger());
        info(" - current user id: " + user.getId(), getLogger());
        info(" - project id: " + projectId, getLogger());
        info(" - work item type id: " + wiType, getLogger());

        // Without a test steps field for this type there is nothing to write into, so the job
        // fails before touching any work item.
        ICustomField testStepsField = testService.getTestStepsCustomField(projectId, wiType);
        if (testStepsField == null) {
            String message = Localization.getString("core.testing.migrationJob.testStepsCustomFieldNotDefined", new String[] { projectId, wiType });
            warn(message, getLogger());
            return getStatusFailed(message, null);
        }

        // Step keys are required because each parsed table column must map to a configured key; an
        // empty configuration fails the job the same way.
        List<ITestStepKeyOpt> testStepsKeys = testService.getTestStepsKeys(projectId);
        if (testStepsKeys.isEmpty()) {
            String message = Localization.getString("core.testing.migrationJob.testStepsKeysNotDefined", new String[] { projectId });
            warn(message, getLogger());
            return getStatusFailed(message, null);
        }

        ITrackerProject project = trackerService.getTrackerProject(projectId);
        // The query matches work items whose type equals wiType, with the value placed inside
        // double quotes.
        IPObjectList workItems = project.queryWorkItems("type:\"" + wiType + "\"", null);

        info(" - found " + workItems.size() + " work items to migrate", getLogger());

        // true here means at least one item failed, even though the other items were still
        // processed.
        boolean fail = migrateWorkItems(workItems, testStepsField.getId(), testStepsKeys, getLogger());
        if (fail) {
            return getStatusFailed(Localization.getString("core.testing.migrationJob.migrationFailed"), null);
        }

        info(String.format("Test Steps Migration finished"), getLogger());
        return getStatusOK(null);
    }

    static public boolean migrateWorkItems(List<IWorkItem> workItems, String testStepsFieldId, List<ITestStepKeyOpt> testStepKeys, ILogger log) {
        // A one-element array lets the anonymous transaction body set a flag that it could not
        // assign as a captured local variable.
        final boolean[] fail = new boolean[1]; // array used as wrapper
        final int length = workItems.size();
        // Items are processed in chunks of 500, each in its own transaction; with 1200 items the
        // chunks start at 0, 500 and 1000, and Math.min stops the last one at index 1199.
        for (int i = 0; i < length; i += 500) {
            final int chunkIdx = i;
            TransactionExecuter.execute(new RunnableWEx<Void>() {

                @Override
                public Void runWEx() throws Exception {
                    // The name-to-key map is rebuilt for every chunk, inside that chunk's
                    // transaction.
                    Map<String, ITestStepKeyOpt> stepNamesMap = createKeyNamesMap(testStepKeys);

                    for (int j = chunkIdx; j < Math.min(length, chunkIdx + 500); j++) {
                        IWorkItem workItem = workItems.get(j);
                        // j and length only feed the "#n/total" progress messages, shown as j + 1
                        // of length.
                        boolean failed = migrateWorkItem(workItem, testStepsFieldId, stepNamesMap, j, length, log);
                        if (failed) {
                            // The flag is only ever set and never cleared, so one failure anywhere
                            // marks the whole run failed while later items still run.
                            fail[0] = true;
                        }
                    }
                    return null;
                }
            });
        }

        return fail[0];
    }

    /**
     * Returns true when the item counts as failed, and false when it was migrated or deliberately
     * left alone.
     */
    private static boolean migrateWorkItem(IWorkItem wi, String testStepsFieldId, Map<String, ITestStepKeyOpt> stepNamesMap, int idx, int length, ILogger log) {
        String workItemId = wi.getObjectId().getLocalId().getObjectName();

        // Unresolvable items and items the current user may not modify are logged as errors and
        // reported as failures.
        if (wi.isUnresolvable()) {
            error(String.format("#%d/%d Migrating Work Item: %s, SKIPPED (the Work Item is not resolvable)", idx + 1, length, workItemId), log);
            return true;
        }

        if (!wi.getDataSvc().getPersistencePolicy().canModifyInstance(wi)) {
            error(String.format("#%d/%d Migrating Work Item: %s, SKIPPED (current User cannot modify the Work Item)", idx + 1, length, workItemId), log);
            return true;
        }

        info(String.format("#%d/%d Migrating Work Item: %s", idx + 1, length, wi.getId()), log);
        // first check if it already has steps
        if (wi.getCustomField(testStepsFieldId) != null) {
            info(String.format(" - SKIPPED Work Item %s as it already has Test Steps custom field filled", wi.getId()), log);
            return false;
        }

        Text oldText = wi.getDescription();
        // A missing description is parsed as an empty string, but the check below keeps such an
        // item unchanged.
        String oldHtml = oldText != null ? oldText.convertToHTML().getContent() : "";

        ITestSteps testSteps = TestStepsUtils.fromHtml(wi, oldHtml);

        // Items whose description yields no test steps are left unchanged and are not counted as
        // failures.
        if ((oldText != null) && (testSteps != null)) {
            // If any column cannot be mapped, the item is not modified at all, because the field
            // and description are only set after this check.
            boolean ok = mapTestStepKeys(wi, testSteps, stepNamesMap, log);
            if (!ok) {
                return true;
            }
            wi.setCustomField(testStepsFieldId, testSteps);

            // Once the table is in the field, the first table with a header is removed from the
            // description; the new Text keeps the old type and content-lossy flag.
            String newHtml = TestStepsUtils.removeFirstTableWithHeader(oldHtml);
            wi.setDescription(new Text(oldText.getType(), newHtml, oldText.isContentLossy()));
            wi.save();
        }

        return false;
    }

    /**
     * Swaps each parsed key for the configured key whose name equals the parsed key's id, keeping
     * column order. When any lookup misses, it logs the unknown ids and returns false.
     */
    private static boolean mapTestStepKeys(IWorkItem wi, ITestSteps testSteps, Map<String, ITestStepKeyOpt> stepKeyNamesMap, ILogger log) {
        List<ITestStepKeyOpt> newKeys = new ArrayList<>();
        Set<String> unknownIds = new HashSet<>();
        for (ITestStepKeyOpt oldKey : testSteps.getKeys()) {
            ITestStepKeyOpt newKey = stepKeyNamesMap.get(oldKey.getId());
            if (newKey == null) {
                unknownIds.add(oldKey.getId());
            }
            // A null is appended for a miss, but in that case the list is discarded, so the keys
            // are only replaced when every one matched.
            newKeys.add(newKey);
        }
        if (!unknownIds.isEmpty()) {
            String uknownIdsString = CollectionsUtil.toString(unknownIds);
            error(String.format(" - SKIPPED Work Item %s as it has column labels that are not included in the test steps configuration: %s", wi.getId(), uknownIdsString), log);
            return false;
        }

        // The keys are replaced in place on the same list, so testSteps itself carries the
        // configured keys afterwards.
        if (!testSteps.getKeys().isEmpty()) {
            testSteps.getKeys().clear();
        }
        testSteps.getKeys().addAll(newKeys);
        return true;
    }

    /**
     * Indexes the configured keys by name; when two keys share a name, the later one in the list
     * wins.
     */
    private static Map<String, ITestStepKeyOpt> createKeyNamesMap(List<ITestStepKeyOpt> configuredKeys) {
        Map<String, ITestStepKeyOpt> result = new HashMap<String, ITestStepKeyOpt>();
        for (ITestStepKeyOpt key : configuredKeys) {
            result.put(key.getName(), key);
        }
        return result;
    }

    /**
     * The logging helpers accept a null logger, so migrateWorkItems can be called statically
     * without one.
     */
    private static void info(String message, ILogger log) {
        if (log != null) {
            log.info(message);
        }
    }

    private static void warn(String message, ILogger log) {
        if (log != null) {
            log.warn(message);
        }
    }

    private static void error(String message, ILogger log) {
        if (log != null) {
            log.error(message);
        }
    }

}
