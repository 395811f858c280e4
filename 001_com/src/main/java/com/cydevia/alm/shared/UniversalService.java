/*
 * Synchronous GWT RPC contract for initializing or persisting DTOs on the server, returning them
 * or a post-commit result.
 */
package com.cydevia.alm.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;

import org.jetbrains.annotations.NotNull;

/**
 * GWT resolves the servlet path from this relative name plus the module base URL.
 */
@RemoteServiceRelativePath("UniversalService")
public interface UniversalService extends RemoteService {

    <T extends CanBeInitializedOnServer> T initialize(@NotNull T dto);

    <T extends CanBeInitializedOnServer> T initializeWithRollback(@NotNull T dto);

    <T extends CanBePersistedOnServer> PostCommitActionResultShared<T> persist(@NotNull T dto);

    <T extends CanBePersistedAndLoadedOnServer> PostCommitActionResultShared<T> persistAndLoad(@NotNull T dto);

}
