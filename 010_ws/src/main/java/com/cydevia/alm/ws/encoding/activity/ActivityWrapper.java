/*
 * Presents an Activity as a bean in which collection-valued properties become arrays. Each getter
 * either forwards to the delegate or converts one of its collections. Comments and custom values
 * are wrapped in ActivityCommentWrapper and ActivityCustomValueEntry objects, so nested data is
 * also encoded through those beans. Every array getter builds new arrays and wrappers on each
 * call, and nothing is cached.
 */
package com.cydevia.alm.ws.encoding.activity;

import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActivityWrapper {

    private Activity delegate;
    
    public ActivityWrapper(Activity delegate) {
        this.delegate = delegate;
    }

    public String getGlobalId() {
        return delegate.getGlobalId();
    }

    public String getSourceId() {
        return delegate.getSourceId();
    }

    public String getId() {
        return delegate.getId();
    }

    public String getPrefix() {
        return delegate.getPrefix();
    }

    public IContextId getContextId() {
        return delegate.getContextId();
    }

    public String getType() {
        return delegate.getType();
    }

    public Text getInfo() {
        return delegate.getInfo();
    }

    public Date getTimestamp() {
        return delegate.getTimestamp();
    }

    public String getUserId() {
        return delegate.getUserId();
    }

    /**
     * Copies the delegate's resource locations into an array sized from the same collection.
     */
    public ILocation[] getResourceLocations() {
        return delegate.getResourceLocations().toArray(new ILocation[delegate.getResourceLocations().size()]);
    }

    /**
     * Wraps each comment in the iteration order of the delegate's collection; an empty collection
     * gives an empty array.
     */
    public ActivityCommentWrapper[] getComments() {
        List<ActivityCommentWrapper> values = new LinkedList<ActivityCommentWrapper>();
        for (ActivityComment activityComment : delegate.getComments()) {
            values.add(new ActivityCommentWrapper(activityComment));
        }
        return values.toArray(new ActivityCommentWrapper[values.size()]);
    }

    /**
     * Produces one entry per map key in the map's iteration order, and wraps each value before
     * pairing it with its key.
     */
    public ActivityCustomValueEntry[] getActivityCustomValues() {
        List<ActivityCustomValueEntry> values = new LinkedList<ActivityCustomValueEntry>();
        for (Map.Entry<String, ActivityCustomValue> entry: delegate.getCustomValues().entrySet()) {
            values.add(new ActivityCustomValueEntry(entry.getKey(), new ActivityCustomValueWrapper(entry.getValue())));
        }
        return values.toArray(new ActivityCustomValueEntry[values.size()]);
    }

}
