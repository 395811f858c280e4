/*
 * Declares operations for creating, looking up, listing and deleting time points in a context,
 * plus listing the work items tied to one time point. Listing comes in a sorted and date-filtered
 * form, plus closed, not-closed and all variants.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

public interface ITimePointsManager {

    ITimePoint createTimePoint(IContextId context, String ownerId, DateOnly date);

    ITimePoint getTimePoint(IContextId context, String timepointId, boolean iRetrieveClosed);

    IPObjectList getTimePoints(IContextId context, String ownerId, String sortField, boolean sortAscending, boolean iRetrievePast, boolean iRetrieveFuture);

    /**
     * @deprecated use {@link #getTimePoints(IContextId, String, boolean)} instead
     */
    @Deprecated
    IPObjectList getTimePoints(String projectId);

    /**
     * Context-based overload that the deprecated project-id form refers to; the not-closed, closed
     * and nearest lookups pair up the same way with an id and a suite flag.
     */
    IPObjectList getTimePoints(IContextId context, String id, boolean suite);

    /**
     * @deprecated use {@link #getNotClosedTimePoints(IContextId, String, boolean)} instead
     */
    @Deprecated
    IPObjectList getNotClosedTimePoints(String projectId);

    IPObjectList getNotClosedTimePoints(IContextId context, String id, boolean suite);

    /**
     * @deprecated use {@link #getClosedTimePoints(IContextId, String, boolean)} instead
     */
    @Deprecated
    IPObjectList getClosedTimePoints(String projectId);

    IPObjectList getClosedTimePoints(IContextId context, String id, boolean suite);

    IPObjectList getWorkItemsFromTimepoint(ITimePoint timepoint);

    String deleteTimePoint(ITimePoint timepoint);

    /**
     * @deprecated use {@link #getNearestTimePoint(IContextId, boolean)} instead
     */
    @Deprecated
    ITimePoint getNearestTimePoint(String projectId);

    ITimePoint getNearestTimePoint(IContextId context, boolean suite);

}
