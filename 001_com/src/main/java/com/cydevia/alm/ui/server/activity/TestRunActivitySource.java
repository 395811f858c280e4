/*
 * Publishes activity stream entries for changes to test runs and checks whether the current user
 * may read such an entry. processChange sorts a before/after pair into create, delete, update or
 * status change. It renders a description through TestRunChangeRenderer, and process then builds
 * the activity id, custom values and locations and publishes through the inherited
 * activityService. The read check works in reverse: getTestRun finds the project from the
 * activity's context id and the run from the stored "id" value. canCurrentUserReadActivity then
 * loads that run at the stored revision before asking the persistence policy.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunActivitySource extends TestRunOrPlanActivitySource {

    /**
     * PREFIX and ID are what getPrefix and getId return, and both are written into every Activity
     * this source publishes.
     */
    public static final String PREFIX = "testrun"; //$NON-NLS-1$
    public static final String ID = "testruns"; //$NON-NLS-1$

    @NotNull
    private ITestManagementService testService;

    @Inject
    public TestRunActivitySource(@NotNull ITestManagementService testService) {
        this.testService = testService;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

    /**
     * Joins revision, project id and test run id with slashes. For example, revision "1234",
     * project "demo" and run "TR-1" give "1234/demo/TR-1", so each revision of the same run gets
     * its own activity id.
     */
    @NotNull
    private static String createActivityId(@NotNull ITestRun testRun, @NotNull String revision) {
        String projectId = testRun.getProject().getId();
        String testRunId = testRun.getId();
        return new StringBuilder(String.valueOf(revision)).append("/").append(projectId).append("/").append(testRunId).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks permission on the run as it was at the activity's revision, not its current state.
     * getTestRun throws IllegalArgumentException when the activity cannot be resolved to a run.
     */
    @Override
    public boolean canCurrentUserReadActivity(Activity activity) {
        ITestRun testRun = getTestRun(activity);
        String revision = getRevision(activity);
        IDataService dataService = testRun.getDataSvc();
        testRun = (ITestRun) dataService.getVersionedInstance(testRun.getObjectId(), revision);

        return dataService.getPersistencePolicy().canReadInstance(testRun);
    }

    @NotNull
    private ITestRun getTestRun(@NotNull Activity activity) {
        Map<String, ActivityCustomValue> values = activity.getCustomValues();
        IContextId contextId = activity.getContextId();
        UserAndProjectResolver resolver = activityService.getUserAndProjectResolver();
        String projectId = resolver.getProjectIdForContextId(contextId);
        ActivityCustomValue id = values.get("id"); //$NON-NLS-1$
        // Rejects an unresolvable project, a missing "id" custom value, a null value, or a value
        // that is only whitespace.
        if (projectId == null || id == null || id.getValue() == null || id.getValue().trim().isEmpty()) {
            throw new IllegalArgumentException("Activity does not contain valid TestRun."); //$NON-NLS-1$
        } else {
            return testService.getTestRun(projectId, id.getValue());
        }
    }

    @Override
    public void processChange(@NotNull ChangeInfo change) {
        ITestRun before = (ITestRun) change.before;
        ITestRun after = (ITestRun) change.after;

        ITestRun testRun;
        Type type;
        IChange diff = null;
        // The diff is computed only when both sides exist, so creations and deletions reach the
        // renderer and process with a null diff.
        if (before == null && after != null) {
            testRun = after;
            // A run that appears for the first time already holding records counts as a status
            // change. For example, a new run with 3 records gives STATUS_CHANGED, while one with 0
            // records gives CREATE.
            type = testRun.getRecordsCount() > 0 ? Type.STATUS_CHANGED : Type.CREATE;
        } else if (before != null && after == null) {
            testRun = before;
            type = Type.DELETE;
        } else if (before != null && after != null) {
            testRun = after;
            diff = createDiff(before, after);
            // Any update whose changed fields include "status" is reported as STATUS_CHANGED, even
            // if other fields changed too; all other updates are UPDATE.
            type = diff.getChangedFields().contains("status") ? Type.STATUS_CHANGED : Type.UPDATE; //$NON-NLS-1$
        } else {
            throw new IllegalArgumentException("testRunBefore and testRunAfter are null"); //$NON-NLS-1$
        }

        TestRunChangeRenderer renderer = new TestRunChangeRenderer(testRun, before, after, diff, type);
        Text info = renderer.render();

        this.process(renderer.getTestRun(), diff, type, change.revMeta, info);
    }

    @NotNull
    private static IChange createDiff(@NotNull ITestRun before, @NotNull ITestRun after) {
        IDiffManager diffManager = before.getDataSvc().getDiffManager();
        Set<String> ignoredFields = new HashSet<>();
        ignoredFields.add("homePageContent"); //$NON-NLS-1$
        String[] fieldOrder = new String[] { "status", "query", "type", "groupId", "isTemplate", "finishedOn" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        return diffManager.generateChange("", new Date(), null, before, after, ignoredFields, fieldOrder); //$NON-NLS-1$
    }

    private void process(@NotNull ITestRun testRun, @Nullable IChange diff, @NotNull Type type, @NotNull IRevisionMetaData revMeta, @Nullable Text info) {
        // Until registered has supplied the service, changes are dropped silently and nothing is
        // published.
        if (activityService == null) {
            return;
        }

        String revision = revMeta.getName();
        String testRunId = testRun.getId();
        String activityId = createActivityId(testRun, revision);

        // Fallback text for when the renderer produced none. With a diff it lists the changed
        // fields with brackets turned into parentheses, so [status, type] becomes (status, type).
        // Without a diff it names only the run id and revision.
        if (info == null) {
            List<String> changedFields = diff != null ? (List<String>) diff.getChangedFields() : null;
            if (changedFields != null) {
                String changedFieldsString = changedFields.toString().replace('[', '(').replace(']', ')');
                info = Text.plain(Localization.getString("activity.testrun.revisionChanged", new String[] { testRunId, revision, changedFieldsString }));
            } else {
                info = Text.plain(Localization.getString("activity.testrun.revision", new String[] { testRunId, revision }));
            }
        }

        Date timestamp = revMeta.getDate();
        String author = revMeta.getAuthor();
        // Takes the location set for the run's own context id from the map determineLocations
        // returns. Map.get yields null when that context has no entry.
        Set<ILocation> wiLocs = RevisionActivitySource.determineLocations(activityService, testRun.getContextId(), revMeta).get(testRun.getContextId());

        Map<String, ActivityCustomValue> values = createCustomValues(testRun);
        Activity activity = new Activity(getId(), activityId, getPrefix(), testRun.getContextId(), type.getId(), info, timestamp, author, wiLocs, values);
        activityService.publishActivity(activity);
    }

    @NotNull
    private static Map<String, ActivityCustomValue> createCustomValues(@NotNull ITestRun testRun) {
        Map<String, ActivityCustomValue> values = new LinkedHashMap<>();
        values.put(REVISION, new ActivityCustomValue(testRun.getDataRevision()));
        values.put("id", new ActivityCustomValue(testRun.getId())); //$NON-NLS-1$
        values.put("type", new ActivityCustomValue(getOptionId(testRun.getType()))); //$NON-NLS-1$
        values.put("groupId", new ActivityCustomValue(testRun.getGroupId())); //$NON-NLS-1$
        values.put("status", new ActivityCustomValue(getOptionId(testRun.getStatus()))); //$NON-NLS-1$
        values.put("isTemplate", new ActivityCustomValue(String.valueOf(testRun.isTemplate()))); //$NON-NLS-1$
        return values;
    }

    @Override
    @NotNull
    public String getLabel() {
        return Localization.getString("activity.testrun.label");
    }

}
