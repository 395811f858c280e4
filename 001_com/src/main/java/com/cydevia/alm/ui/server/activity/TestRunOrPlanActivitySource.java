/*
 * Base for activity sources of test runs or test plans. It defines four change types with ids and
 * localized labels and exposes them through getTypes and getTypeLabels. It holds the activity
 * stream service handed over in registered, and it turns comments off. Subclasses supply the id,
 * prefix, read check and processChange, and read the stored revision through getRevision.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.notifications.ChangeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class TestRunOrPlanActivitySource extends AbstractActivitySource implements IActivitySourceInternal {

    public static final String REVISION = "revision"; //$NON-NLS-1$

    /**
     * The id of each type is what published activities carry as their type. Labels are looked up
     * once, when the enum is initialised.
     */
    protected enum Type {

        //@formatter:off
        CREATE("created", Localization.getString("activity.testrunOrPlan.type.created")), //$NON-NLS-1$ //$NON-NLS-2$
        UPDATE("updated", Localization.getString("activity.testrunOrPlan.type.updated")), //$NON-NLS-1$ //$NON-NLS-2$
        STATUS_CHANGED("status-changed", Localization.getString("activity.testrunOrPlan.type.status-changed")), //$NON-NLS-1$ //$NON-NLS-2$
        DELETE("deleted", Localization.getString("activity.testrunOrPlan.type.deleted")); //$NON-NLS-1$ //$NON-NLS-2$
        //@formatter:on

        private String id;
        private String label;

        private Type(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Built once, in declaration order: created, updated, status-changed, deleted. It is wrapped
     * unmodifiable because getTypes hands out this same list.
     */
    private static final List<String> TYPES;
    static {
        List<String> typeIds = new ArrayList<String>();
        for (Type type : Type.values()) {
            typeIds.add(type.getId());
        }
        TYPES = Collections.unmodifiableList(typeIds);
    }

    /**
     * Null until registered is called; subclasses must check it before publishing.
     */
    protected IActivityStreamService activityService;

    public void registered(IActivityStreamService service) {
        activityService = service;
    }

    @Override
    abstract public String getId();

    abstract public String getPrefix();

    public abstract boolean canCurrentUserReadActivity(Activity activity);

    /**
     * Comments are not supported: adding is never allowed, addComment throws, and getComments
     * returns an empty list.
     */
    public boolean canCurrentUserAddComment(Activity activity) {
        return false;
    }

    public void addComment(Activity activity, Text commentText) {
        throw new UnsupportedOperationException();
    }

    public List<ActivityComment> getComments(Activity activity) {
        return Collections.emptyList();
    }

    @Nullable
    protected String getRevision(@NotNull Activity activity) {
        return activity.getCustomValues().get(REVISION).getValue();
    }

    public abstract void processChange(@NotNull ChangeInfo change);

    @Override
    public List<String> getTypes() {
        return TYPES;
    }

    public boolean canComment() {
        return false;
    }

    @Nullable
    protected static String getOptionId(@Nullable IEnumOption option) {
        return option != null ? option.getId() : null;
    }

    @Override
    @NotNull
    public Map<String, String> getTypeLabels() {
        // A new map on every call, in enum declaration order, from type id to localized label.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Type type : Type.values()) {
            result.put(type.getId(), type.getLabel());
        }
        return result;
    }
}
