package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;

import java.util.concurrent.Callable;

/** The tracker test platform (parts 006 and 009 joined as the start joins them) for tests of other packages. */
public final class TrackerTestAccess {

    /**
     * No instances; every member is static and goes to the one shared platform.
     */
    private TrackerTestAccess() {
    }

    /** A project at /<id>, on the test platform's data folder. */
    public static IProject createProject(String id) throws Exception {
        return TrackerTestPlatform.get().createProject(id);
    }

    /** Runs the action as the user, whose subject the test sets up itself (as after a login). */
    public static <T> T as(String userId, Callable<T> action) throws Exception {
        return TrackerTestPlatform.get().as(userId, action);
    }

    /**
     * Like every accessor here, the first call builds the shared platform, so it can throw
     * whatever that construction throws.
     */
    public static ITrackerService trackerService() throws Exception {
        return TrackerTestPlatform.get().trackerService;
    }

    public static IProjectService projectService() throws Exception {
        return TrackerTestPlatform.get().projectService;
    }
}
