/*
 * Central activity stream service: sources register under an id, and every activity must name a
 * registered source before it can be published, read or commented. Publishing checks all source
 * ids and then hands the batch to ActivityPersistence. Reading loads activities from persistence,
 * asks the owning source whether the current user may read each one, and returns a restricted copy
 * carrying the source's comments sorted. Comments are routed to the owning source. Clean-up walks
 * every source and type and applies the age and count limits resolved by HistoryLimit.
 */
package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.IActivitySource;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("javadoc")
public class ActivityStreamServiceImpl implements IActivityStreamService {

    /**
     * Left null when the second constructor gets a null folder; listing, publishing and clean-up
     * all go through this field.
     */
    private ActivityPersistence persistence;
    private final UserAndProjectResolver resolver;
    /**
     * Keyed by source id; a later registration with the same id replaces the earlier source, and
     * iteration follows first-registration order.
     */
    private final Map<String, IActivitySource> sources = new LinkedHashMap<String, IActivitySource>();
    @NotNull
    private final ActivityHelper helper;

    @Inject
    public ActivityStreamServiceImpl(IProjectService ps) {
        resolver = new UserAndProjectResolverImpl(ps);
        // The folder comes from the index.activities property, else the workDir property, else the
        // current directory.
        File peristenceFolder = new File(System.getProperty("index.activities", System.getProperty("workDir", ".")));
        ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        // The resolver is built before this call because persistence receives it.
        persistence = new ActivityPersistence(peristenceFolder, resolver, this, clusterService);
        helper = new ActivityHelper(this);
    }

    /**
     * Allows to overwrite the persistence folder
     */
    public ActivityStreamServiceImpl(File persistenceFolder, UserAndProjectResolver resolver, ClusterService clusterService) {
        this.resolver = resolver;
        if (persistenceFolder != null) {
            persistence = new ActivityPersistence(persistenceFolder, resolver, this, clusterService);
        }
        helper = new ActivityHelper(this);
    }

    public ActivityPersistence getActivityPersistence() {
        return persistence;
    }

    @Override
    public void registerSource(IActivitySource source) {
        // A '/' in the id is rejected outright, and so is a null id.
        if (source.getId() == null || source.getId().contains("/")) {
            throw new IllegalArgumentException("Source id cannot be null or contain '/'.");
        }
        // The source is stored before being told of registration, so callbacks from registered()
        // already find it in the map.
        sources.put(source.getId(), source);
        source.registered(this);
    }

    @Override
    public UserAndProjectResolver getUserAndProjectResolver() {
        return resolver;
    }

    @Override
    public List<Activity> listActivities(IContextId contextId, String query, int count) {
        // Offset 0, so at most the first count matches are returned.
        List<Activity> activities = persistence.listActivities(contextId, query, 0, count);
        List<Activity> result = new ArrayList<Activity>(activities.size());
        for (Activity activity : activities) {
            // Unreadable activities are replaced, not dropped, so the result has as many entries
            // as persistence returned.
            if (!checkIfCurrentUserCanRead(activity)) {
                Activity accessDenied = createAccessDeniedActivity();
                result.add(accessDenied);
            } else {
                result.add(getActivityWithComments(activity));
            }
        }
        return result;
    }

    @Override
    public List<Activity> listProjectActivities(String projectId, String query, int count) {
        if (projectId == null)
            throw new IllegalArgumentException("projectId is null");
        // The project id is turned into its context id and the context listing does the rest.
        return listActivities(resolver.getContextIdForProjectId(projectId), query, count);
    }

    @Override
    public Activity getActivity(String globalId) {
        // A stored activity whose source is not registered throws IllegalArgumentException here
        // rather than the user-facing messages below.
        Activity activity = getActivityWithCheck(globalId);
        if (activity == null) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.activityNotFound"));
        }
        if (!checkIfCurrentUserCanRead(activity)) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.noPermissionReadActivity"));
        }
        return getActivityWithComments(activity);
    }

    protected boolean checkIfCurrentUserCanRead(Activity activity) {
        IActivitySource source = sources.get(activity.getSourceId());
        // An activity of an unregistered source is treated as unreadable.
        if (source == null || !source.canCurrentUserReadActivity(activity)) {
            return false;
        } else {
            return true;
        }
    }

    protected String getCurrentUserId() {
        return resolver != null ? resolver.getCurrentUserId() : null;
    }

    private Activity createAccessDeniedActivity() {
        // Placeholder carrying "access_denied" as both id values and the localized no-permission
        // text, with nothing from the hidden activity.
        return new Activity("access_denied", "access_denied", null, null, null,
                Text.plain(Localization.getString("form.workitem.message.noPermissionReadActivity")), null, null, null, null);
    }

    private Activity getActivityWithComments(Activity activity) {
        IActivitySource source = sources.get(activity.getSourceId());
        // No source means no comments and no restricted copy; the activity is returned exactly as
        // stored.
        if (source == null) {
            // This is because the activity does not have its source registered, no big problem
            return activity;
        }
        List<ActivityComment> commentsFromSource = source.getComments(activity);
        // We have to clone the list, because the returned one can be immutable..
        List<ActivityComment> comments = new ArrayList<ActivityComment>();
        if (commentsFromSource != null) {
            comments.addAll(commentsFromSource);
            // Sorted by the comments' natural ordering; a null list from the source leaves the
            // copy empty.
            Collections.sort(comments);
        }
        //restricted copy of the activity with the comments attached
        Activity restrictedActivity = helper.getRestrictedActivity(activity);
        // Comments go onto the restricted copy, leaving the loaded activity unchanged.
        return restrictedActivity.cloneWithComments(comments);
    }

    @Override
    public void publishActivity(Activity activity) {
        List<Activity> list = new ArrayList<Activity>();
        list.add(activity);
        publishActivities(list);
    }

    @Override
    public void publishActivities(List<Activity> activities) {
        // Every source is checked before anything is persisted, so one unknown source rejects the
        // whole batch.
        for (Activity activity : activities) {
            checkSource(activity.getSourceId());
        }
        persistence.persist(activities);
    }

    private void checkSource(String sourceId) {
        if (!sources.containsKey(sourceId))
            throw new IllegalArgumentException("Unknown source: " + sourceId);
    }

    @Override
    public void addComment(String globalId, Text commentText) {
        // The permission check also loads the activity and returns false when it is missing, so a
        // deleted activity normally yields this message; the next check only fires if it
        // disappears between the two loads.
        if (!canCurrentUserAddComment(globalId)) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.cannotAddComment"));
        }
        Activity activity = persistence.getActivity(globalId);
        if (activity == null) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.cannotAddCommentDeleted"));
        }
        IActivitySource source = sources.get(activity.getSourceId());
        // The source is present here because getActivityWithCheck inside the permission check
        // already verified it.
        source.addComment(activity, commentText);
    }

    @Override
    public void updateActivity(String globalId) {
        // A missing activity is silently ignored rather than reported.
        Activity activity = getActivityWithCheck(globalId);
        if (activity == null) {
            return;
        }
        // The stored copy is rewritten with the source's current comments attached.
        activity = getActivityWithComments(activity);
        List<Activity> list = new ArrayList<Activity>();
        list.add(activity);
        persistence.update(list);
    }

    protected Activity getActivityWithCheck(String globalId) {
        Activity activity = persistence.getActivity(globalId);
        if (activity == null) {
            return null;
        }
        checkSource(activity.getSourceId());
        return activity;
    }

    @Override
    public boolean canComment(String globalId) {
        Activity activity = getActivityWithCheck(globalId);
        if (activity == null) {
            return false;
        }
        IActivitySource source = sources.get(activity.getSourceId());
        // Source-wide answer; unlike canCurrentUserAddComment it does not look at the activity or
        // the user.
        return source.canComment();
    }

    @Override
    public boolean canCurrentUserAddComment(String globalId) {
        Activity activity = getActivityWithCheck(globalId);
        if (activity == null) {
            return false;
        }
        IActivitySource source = sources.get(activity.getSourceId());
        return source.canCurrentUserAddComment(activity);
    }

    @Override
    public void cleanUp() {
        for (IActivitySource source : sources.values()) {
            List<String> types = source.getTypes();
            for (String type : types) {
                // Each type gets its own age limit and count limit; either may be null when no
                // property or source value exists.
                persistence.cleanUp(source.getId(), type, HistoryLimit.DAYS.getHistoryLimit(source, type),
                        HistoryLimit.COUNT.getHistoryLimit(source, type));
            }
        }
    }

    @Override
    public IActivitySource getActivitySource(String sourceId) {
        return sources.get(sourceId);
    }

    @Override
    public List<IActivitySource> getActivitySources() {
        // A fresh list, so callers cannot change the registry through it.
        return new LinkedList<IActivitySource>(sources.values());
    }

}
