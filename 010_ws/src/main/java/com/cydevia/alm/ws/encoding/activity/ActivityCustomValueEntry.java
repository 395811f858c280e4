/*
 * Pairs a custom value key with its wrapped value, so that one map entry can be encoded as a plain
 * bean with two properties.
 */
package com.cydevia.alm.ws.encoding.activity;

public class ActivityCustomValueEntry {

    private String key;
    private ActivityCustomValueWrapper activityCustomValue;

    public ActivityCustomValueEntry(String key,
            ActivityCustomValueWrapper activityCustomValue) {
        this.key = key;
        this.activityCustomValue = activityCustomValue;
    }
    
    public String getKey() {
        return key;
    }

    /**
     * Returns the single wrapper given to the constructor.
     */
    public ActivityCustomValueWrapper getCustomValues() {
        return activityCustomValue;
    }
}
