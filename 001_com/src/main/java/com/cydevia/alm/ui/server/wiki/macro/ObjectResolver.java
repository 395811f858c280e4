/*
 * Resolves the model objects that macros refer to, such as project groups, tracker projects, test
 * runs, plans, enumerations and documents. It also answers read and plan-creation permission
 * checks. The lookups that take a revision accept null for it, and most lookups are declared
 * nullable.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ObjectResolver  {
    @Nullable
	IProjectGroup getProjectGroup(@NotNull String projectGroupId);

    @Nullable
	ITrackerProject getTrackerProject(@NotNull String projectId);

    boolean canRead(@NotNull IPObject object);

    boolean canRead(@NotNull String contextName, @NotNull IContextId contextId);

    @Nullable
	ITestRun getTestRun(@NotNull String moduleLocation, @NotNull String name, @Nullable String revision);

    /**
     * Unlike the other lookups, this one is declared non-null, so callers need no null check on
     * the plan.
     */
    @NotNull
	IPlan getPlan(@NotNull String moduleLocation, @NotNull String name, @Nullable String revision);

    @Nullable
	IEnumeration getEnumeration(@Nullable String context, @NotNull String id);

    boolean canCreatePlans(@NotNull IContextId context);

    @Nullable
	IModule getDocument(@NotNull String projectId, @Nullable String spaceId, @NotNull String documentName, @Nullable String revision);
}
