package com.cydevia.alm.tracker.activity;

import com.cydevia.core.util.types.Text;

import java.util.Date;

/**
 * Represents a comment attached to an activity. Comments sort by their timestamp, oldest first;
 * comments without a timestamp come first.
 */
public final class ActivityComment implements Comparable<ActivityComment> {

    public ActivityComment(Text text, String userId, Date timestamp) {
        this.text = text;
        this.userId = userId;
        this.timestamp = timestamp;
    }

    public Text getText() {
        return text;
    }

    public String getUserId() {
        return userId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(ActivityComment other) {
        if (timestamp == null || other.timestamp == null) {
            // A missing timestamp counts as 0 and a present one as 1: null against a date gives
            // -1, a date against null gives 1, and two nulls give 0.
            return (timestamp == null ? 0 : 1) - (other.timestamp == null ? 0 : 1);
        }
        // Otherwise the timestamps decide, oldest first.
        return timestamp.compareTo(other.timestamp);
    }

    @Override
    public String toString() {
        return new StringBuilder("ActivityComment [userId=").append(userId).append(", timestamp=").append(timestamp).append("]").toString();
    }

    private final Text text;
    private final String userId;
    private final Date timestamp;
}
