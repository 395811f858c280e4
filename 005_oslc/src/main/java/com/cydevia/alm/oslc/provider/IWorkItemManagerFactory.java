/*
 * Declares a factory that builds a work item manager bound to one tracker project and the current
 * JAX-RS request.
 */
package com.cydevia.alm.oslc.provider;

import com.cydevia.alm.tracker.model.ITrackerProject;

import javax.ws.rs.core.Request;

import org.jetbrains.annotations.NotNull;

public interface IWorkItemManagerFactory {

    IWorkItemManager createWorkItemManager(@NotNull ITrackerProject project, @NotNull Request request);
}
