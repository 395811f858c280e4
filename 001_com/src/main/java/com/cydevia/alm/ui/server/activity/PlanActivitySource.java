/*
 * Turns persistence changes of plans into published activities and answers later questions about
 * them. processChange sorts each before/after pair into create, delete, status change or update,
 * diffs the two versions for updates, and drops updates that NotificationsHelper says to skip.
 * PlanChangeRenderer then builds the info text, and process assembles an Activity with a
 * revision/project/plan id, locations and custom values and publishes it. For reading back,
 * getPlan finds the plan from the activity's context and its stored "id" value, so
 * createCustomValues must keep writing that key.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.psvn.core.internal.notifications.NotificationsHelper;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanActivitySource extends TestRunOrPlanActivitySource {

    /**
     * Passed as the prefix of every published Activity, while ID is returned as the source id and
     * is also the activity's first constructor argument.
     */
    public static final String PREFIX = "plan";

    public static final String ID = "plans";

    @NotNull
    private final ITrackerService trackerService;

    @Inject
    public PlanActivitySource(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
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
     * Builds the activity id from the revision name first, so revision "1234", project "demo" and
     * plan "p1" give "1234/demo/p1".
     */
    @NotNull
    private static String createActivityId(@NotNull IPlan plan, @NotNull String revision) {
        String projectId = plan.getProject().getId();
        String planId = plan.getId();
        return new StringBuilder(String.valueOf(revision)).append("/").append(projectId).append("/")
                .append(planId).toString();
    }

    @Override
    public boolean canCurrentUserReadActivity(Activity activity) {
        // Read access is checked on the plan as it was in the activity's revision.
        IPlan plan = getPlan(activity);
        String revision = getRevision(activity);
        IDataService dataService = plan.getDataSvc();
        // getPlan returns the plan as it is now, so it is swapped for the instance stored at the
        // activity's revision before the persistence policy is asked; a plan readable now but not
        // then is therefore hidden.
        plan = (IPlan) dataService.getVersionedInstance(plan.getObjectId(), revision);
        return dataService.getPersistencePolicy().canReadInstance(plan);
    }

    /**
     * Resolves the plan from the activity's context id and its "id" custom value, and throws
     * IllegalArgumentException when the project cannot be resolved or the id is missing, null or
     * blank (for example "  ").
     */
    @NotNull
    private IPlan getPlan(@NotNull Activity activity) {
        Map<String, ActivityCustomValue> values = activity.getCustomValues();
        IContextId contextId = activity.getContextId();
        UserAndProjectResolver resolver = activityService.getUserAndProjectResolver();
        String projectId = resolver.getProjectIdForContextId(contextId);
        ActivityCustomValue id = values.get("id");
        if (projectId == null || id == null || id.getValue() == null || id.getValue().trim().isEmpty()) {
            throw new IllegalArgumentException("Activity does not contain valid Plan.");
        }
        return trackerService.getPlanningManager().getPlan(projectId, id.getValue(), null);
    }

    @Override
    public void processChange(@NotNull ChangeInfo change) {
        IPlan before = (IPlan) change.before;
        IPlan after = (IPlan) change.after;
        IChange diff = null;
        IPlan plan;
        Type type;
        // Exactly one of the branches picks the plan and type; when both versions are null the
        // change cannot be classified and an exception is thrown.
        if (before == null && after != null) {
            plan = after;
            type = Type.CREATE;
        } else if (before != null && after == null) {
            plan = before;
            type = Type.DELETE;
        } else if (before != null && after != null) {
            plan = after;
            diff = createDiff(before, after);
            // A skipped notification returns before anything is rendered or published, so no
            // activity exists for that change.
            if (new NotificationsHelper(diff).skipPlanNotification(plan)) {
                return;
            }
            // A changed "status" wins over all other changes: a diff of [status, name] still
            // yields STATUS_CHANGED, not UPDATE.
            type = diff.getChangedFields().contains("status") ? Type.STATUS_CHANGED : Type.UPDATE;
        } else {
            throw new IllegalArgumentException("planBefore and planAfter are null");
        }
        PlanChangeRenderer renderer = new PlanChangeRenderer(plan, before, after, diff, type);
        Text info = renderer.render();
        process(renderer.getPlan(), diff, type, change.revMeta, info);
    }

    /**
     * Diffs the two plan versions through the plan's own diff manager, leaving out
     * IPlan.DIFF_IGNORED_FIELDS and passing status, isTemplate and finishedOn as the field order.
     */
    @NotNull
    private static IChange createDiff(@NotNull IPlan before, @NotNull IPlan after) {
        IDiffManager diffManager = before.getDataSvc().getDiffManager();
        Set<String> ignoredFields = IPlan.DIFF_IGNORED_FIELDS;
        String[] fieldOrder = {"status","isTemplate","finishedOn"};
        return diffManager.generateChange("", new Date(), null, before, after, ignoredFields, fieldOrder);
    }

    /**
     * Returns without publishing when no activity service is set. Otherwise it builds the id, the
     * info text, locations and custom values from the revision metadata and the plan.
     */
    private void process(@NotNull IPlan plan, @Nullable IChange diff, @NotNull Type type, @NotNull IRevisionMetaData revMeta, @Nullable Text info) {
        if (activityService == null) {
            return;
        }
        String revision = revMeta.getName();
        String planId = plan.getId();
        String activityId = createActivityId(plan, revision);
        // When the renderer gives no text, a plain fallback is used: it lists the changed fields
        // when there is a diff, and otherwise just the plan id and revision.
        if (info == null) {
            List<String> changedFields = diff != null ? (List<String>) diff.getChangedFields() : null;
            if (changedFields != null) {
                // Turns the list's brackets into parentheses, so [status, name] becomes "(status,
                // name)".
                String changedFieldsString = changedFields.toString().replace('[', '(').replace(']', ')');
                info = Text.plain(Localization.getString("activity.plan.revisionChanged", new String[] { planId, revision, changedFieldsString }));
            } else {
                info = Text.plain(Localization.getString("activity.plan.revision", new String[] { planId, revision }));
            }
        }
        Date timestamp = revMeta.getDate();
        String author = revMeta.getAuthor();
        // determineLocations returns a map keyed by context id; only the entry for the plan's own
        // context is used, cast from a raw Set.
        Set<ILocation> wiLocs = (Set) RevisionActivitySource.determineLocations(activityService, plan.getContextId(), revMeta).get(plan.getContextId());
        Map<String, ActivityCustomValue> values = createCustomValues(plan);
        Activity activity = new Activity(getId(), activityId, getPrefix(), plan.getContextId(), type.getId(), info, timestamp, author, wiLocs, values);
        activityService.publishActivity(activity);
    }

    @NotNull
    private static Map<String, ActivityCustomValue> createCustomValues(@NotNull IPlan plan) {
        Map<String, ActivityCustomValue> values = new LinkedHashMap<String, ActivityCustomValue>();
        // The "revision" value is the plan's data revision, while the activity id uses the commit
        // revision name from revMeta.
        values.put("revision", new ActivityCustomValue(plan.getDataRevision()));
        values.put("id", new ActivityCustomValue(plan.getId()));
        values.put("status", new ActivityCustomValue(getOptionId(plan.getStatus())));
        // isTemplate is stored as the string "true" or "false", and status as its option id.
        values.put("isTemplate", new ActivityCustomValue(String.valueOf(plan.isTemplate())));
        return values;
    }

    @Override
    @NotNull
    public String getLabel() {
        return Localization.getString("activity.plan.label");
    }
}
