/*
 * GWT RPC contract at relative path StatusDataService that reads an object's status data and
 * switches its status. Both calls identify the object by StatusData.Type, target id and an
 * optional project id.
 */
package com.cydevia.alm.ui.shared.wiki.status;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("StatusDataService")
public interface StatusDataService extends RemoteService {

    @NotNull
    StatusData getStatusData(@NotNull StatusData.Type type, @NotNull String targetId, @Nullable String projectId);
    
    @Nullable
    Date switchStatus(@NotNull StatusData.Type type, @NotNull String targetId, @Nullable String projectId, @NotNull String statusId);
    
}
