package com.cydevia.alm.tracker.internal.oslc;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

/**
 * Creates and removes back links from an OSLC consumer resource to a Cydevia work item. Both
 * methods may throw any exception.
 */
public interface IBackLinkService {

    void createBacklink(@NotNull String sourceApp, @NotNull URI consumerResURI, @NotNull String provRelType,
            @NotNull String destinationProjectId, @NotNull String destinationWorkItemId) throws Exception;

    void removeBacklink(@NotNull String sourceApp, @NotNull URI consumerResURI, @NotNull String provRelType,
            @NotNull String destinationProjectId, @NotNull String destinationWorkItemId) throws Exception;
}
