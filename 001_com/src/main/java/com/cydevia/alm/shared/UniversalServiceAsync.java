/*
 * Async counterpart of UniversalService used on the client: each method mirrors one there, returns
 * void and hands its result to an AsyncCallback.
 */
package com.cydevia.alm.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;

import org.jetbrains.annotations.NotNull;

/**
 * GWT requires these signatures to match UniversalService, with the callback added last, so change
 * both together.
 */
public interface UniversalServiceAsync {

    <T extends CanBeInitializedOnServer> void initialize(@NotNull T dto, @NotNull AsyncCallback<T> callback);

    <T extends CanBeInitializedOnServer> void initializeWithRollback(@NotNull T dto, @NotNull AsyncCallback<T> callback);

    <T extends CanBePersistedOnServer> void persist(@NotNull T dto, @NotNull AsyncCallback<PostCommitActionResultShared<T>> callback);

    <T extends CanBePersistedAndLoadedOnServer> void persistAndLoad(@NotNull T dto, @NotNull AsyncCallback<PostCommitActionResultShared<T>> callback);

}
