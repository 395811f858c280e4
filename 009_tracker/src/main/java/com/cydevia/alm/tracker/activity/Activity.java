package com.cydevia.alm.tracker.activity;

import com.cydevia.alm.tracker.internal.activity.ActivityPersistence;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an activity in an activity stream.
 */
public class Activity {

    /**
     * Delegates with a null comment list, which the full constructor turns into an empty list.
     */
    public Activity(String sourceId, String id, String prefix, IContextId contextId, String type, Text info,
            Date timestamp, String userId, Set<ILocation> resourceLocs, Map<String, ActivityCustomValue> customValues) {
        this(sourceId, id, prefix, contextId, type, info, timestamp, userId, resourceLocs, customValues, null);
    }

    public Activity(String sourceId, String id, String prefix, IContextId contextId, String type, Text info,
            Date timestamp, String userId, Set<ILocation> resourceLocs, Map<String, ActivityCustomValue> customValues,
            List<ActivityComment> comments) {
        this.sourceId = sourceId;
        this.id = id;
        this.prefix = prefix;
        // The global id is built from sourceId and id only, and equals and hashCode rely on it
        // alone.
        this.globalId = ActivityPersistence.createGlobalId(sourceId, id);
        this.contextId = contextId;
        this.type = type;
        this.info = info;
        this.timestamp = timestamp;
        this.userId = userId;
        // A null set becomes an empty set. A non-null set is wrapped read-only, not copied, so
        // later changes by the caller show through.
        if (resourceLocs != null) {
            this.resourceLocs = Collections.unmodifiableSet(resourceLocs);
        } else {
            this.resourceLocs = Collections.emptySet();
        }
        // Stored as given and may be null; getCustomValues can return null.
        this.customValues = customValues;
        if (comments != null) {
            this.comments = Collections.unmodifiableList(comments);
        } else {
            this.comments = Collections.emptyList();
        }
        // The "changed-fields" custom value, when present, supplies the list returned by
        // getChangedFields; otherwise that list is empty, never null.
        if (customValues != null && customValues.get("changed-fields") != null) {
            this.changedFields = Collections.unmodifiableList(customValues.get(
                    "changed-fields").getValues());
        } else {
            this.changedFields = Collections.EMPTY_LIST;
        }
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    public IContextId getContextId() {
        return contextId;
    }

    public String getType() {
        return type;
    }

    public Text getInfo() {
        return info;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public Set<ILocation> getResourceLocations() {
        return resourceLocs;
    }

    public Map<String, ActivityCustomValue> getCustomValues() {
        return customValues;
    }

    public List<ActivityComment> getComments() {
        return comments;
    }

    /**
     * Returns a new instance of this class with the same values that it is called on but with the new comments list as 
     * a parameter.
     * 
     * @param comments
     */
    public Activity cloneWithComments(List<ActivityComment> comments) {
        // Builds a new Activity through the full constructor, so the global id and changed fields
        // are recomputed from the same inputs.
        return new Activity(sourceId, id, prefix, contextId, type, info, timestamp, userId, resourceLocs, customValues,
                comments);
    }

    /**
     * Returns a new instance of this class with the same values that it is called on but with the new info parameter.
     * 
     * @param info
     */
    @NotNull
    public Activity cloneWithInfo(@NotNull Text info) {
        return new Activity(sourceId, id, prefix, contextId, type, info, timestamp, userId, resourceLocs, customValues,
                comments);
    }

    /**
     * Compares this instance with another instance by the stored timestamp.
     * 
     * @param o2
     */
    public int compareByTimestamp(Activity o2) {
        // Throws NullPointerException if either timestamp is null.
        return timestamp.compareTo(o2.getTimestamp());
    }

    @Override
    public int hashCode() {
        return globalId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // activities are equal if the source id and the id are equal (both are combined to this.globalId)
        if ((o instanceof Activity) && ((Activity) o).globalId.equals(globalId)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder("Activity [").append(sourceId).append(", ").append(id).append(", ").append(info)
                .append(", ").append(userId).append("]").toString();
    }

    @NotNull
    public List<String> getChangedFields() {
        return changedFields;
    }

    // internal id combining source id and id
    private final String globalId;
    // source id
    private final String sourceId;
    // activity id
    private final String id;
    // context id
    private final IContextId contextId;
    // prefix
    private String prefix;
    // type of activity
    private final String type;
    // info text
    private final Text info;
    // when the activity was performed
    private final Date timestamp;
    // user
    private final String userId;
    // resource locations
    private final Set<ILocation> resourceLocs;
    // comments
    private final List<ActivityComment> comments;
    // custom values
    private final Map<String, ActivityCustomValue> customValues;

    @NotNull
    private final List<String> changedFields;
}
