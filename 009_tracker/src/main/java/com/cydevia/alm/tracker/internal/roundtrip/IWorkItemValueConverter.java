/*
 * Converts a raw document value for one field of a work item, given a value mapping and whether
 * the field takes an array.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Map;

public interface IWorkItemValueConverter {
    Object convertValue(Object value, String fieldId, Map<String, String> mapping, boolean isArray, IWorkItem workItem);
}
