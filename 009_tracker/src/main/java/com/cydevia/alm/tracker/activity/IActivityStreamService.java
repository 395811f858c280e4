/*
 * Contract for the activity stream. Sources register through registerSource, and
 * IActivitySource.registered is then called back. Activities are published, then read by context
 * or project, commented on, and removed by cleanUp. The constants name the index fields used to
 * store activities.
 */
package com.cydevia.alm.tracker.activity;

import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

/**
 * Service providing access to activity stream for display or for registering plug-in activity sources.
 * 
 * 
 */
public interface IActivityStreamService {

    // names of the index fields
    public static final String INDEX_FIELD_FIELDS = "HAS_VALUE";
    public static final String INDEX_FIELD_DOCUMENT_ID = "documentId";
    public static final String INDEX_FIELD_SOURCE_ID = "sourceId";
    public static final String INDEX_FIELD_ACTIVITY_ID = "activityId";
    public static final String INDEX_FIELD_CONTEXT_ID = "contextId";
    public static final String INDEX_FIELD_LOCATION = "location";
    public static final String INDEX_FIELD_LOCATION_TREE = "location.tree";
    public static final String INDEX_FIELD_PROJECT = "project";
    public static final String INDEX_FIELD_TYPE = "type";
    public static final String INDEX_FIELD_INFO = "info";
    public static final String INDEX_FIELD_INFO_STORED = "info_stored";
    public static final String INDEX_FIELD_TIMESTAMP = "timestamp";
    /**
     * The three derived names are the base name plus a suffix, for example "timestamp" +
     * "_cleaning" = "timestamp_cleaning".
     */
    public static final String INDEX_FIELD_TIMESTAMP_CLEANING = INDEX_FIELD_TIMESTAMP + "_cleaning";
    public static final String INDEX_FIELD_TIMESTAMP_SORTING = INDEX_FIELD_TIMESTAMP + "_sorting";
    public static final String INDEX_FIELD_TIMESTAMP_STORED = INDEX_FIELD_TIMESTAMP + "_stored";
    public static final String INDEX_FIELD_USER = "user";
    public static final String INDEX_FIELD_USER_STORED = INDEX_FIELD_USER + "_stored";
    public static final String INDEX_FIELD_RESOURCE_LOCATIONS_TREE = "resourceLocations.tree";
    public static final String INDEX_FIELD_RESOURCE_LOCATIONS_STORED = "resourceLocations_stored";
    public static final String INDEX_CUSTOM_FIELD_PREFIX = ".";

    // registration

    void registerSource(IActivitySource source);

    // activity reading

    List<Activity> listActivities(IContextId contextLocation, String type, int count);

    /**
     * Here count is the third argument, as in listActivities, but the scope is a project id rather
     * than an IContextId.
     */
    List<Activity> listProjectActivities(String projectId, String type, int count);

    /**
     * globalId is the value Activity builds with ActivityPersistence.createGlobalId from source id
     * and activity id. It is the same key Activity.equals and hashCode compare.
     */
    Activity getActivity(String globalId);

    // activity updating
    void publishActivity(Activity activity);

    void publishActivities(List<Activity> acts);

    void updateActivity(String id);

    // commenting
    boolean canCurrentUserAddComment(String globalActivityId);

    /**
     * Takes the global activity id, as do the other two commenting methods, whereas
     * IActivitySource takes the Activity object.
     */
    boolean canComment(String globalActivityId);

    void addComment(String globalActivityId, Text comment);

    // miscellaneous

    /**
     * @return instance for resolving user and project info based on passed IDs
     */
    UserAndProjectResolver getUserAndProjectResolver();

    /**
     * IActivitySource.getHistoryLimitDays and getHistoryLimitCount document the per-type limits
     * applied during clean up, where null means no limit.
     */
    void cleanUp();

    /**
     * The id is the value returned by IActivitySource.getId.
     */
    IActivitySource getActivitySource(String id);

    List<IActivitySource> getActivitySources();

}
