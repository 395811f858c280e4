/*
 * Time point operations keyed by project: list all, not-closed or closed time points, find the
 * nearest one, get the work items or their ids from a time point, and delete one.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.ITimePoint;

import java.util.Collection;
import java.util.List;

public interface ITimePointsManager {
    List getTimePoints(String project);
    List getNotClosedTimePoints(String project);
    List getClosedTimePoints(String project);
    Collection getWorkItemsIdsFromTimepoint(ITimePoint timePoint);
    Collection getWorkItemsFromTimepoint(ITimePoint timePoint);
    String deleteTimePoint(ITimePoint timePoint);
    ITimePoint getNearestTimePoint(String projectId);
}
