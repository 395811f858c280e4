/*
 * Asynchronous counterpart of StatusDataService. Each method takes the same arguments plus an
 * AsyncCallback, which receives the StatusData or the possibly null Date in place of a return
 * value.
 */
package com.cydevia.alm.ui.shared.wiki.status;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StatusDataServiceAsync {

    void getStatusData(
            @NotNull StatusData.Type type, 
            @NotNull String targetId,
            @Nullable String project,
            AsyncCallback<StatusData> callback);
    
    void switchStatus(
            @NotNull StatusData.Type type, 
            @NotNull String targetId,
            @Nullable String project,
            @NotNull String statusId,
            AsyncCallback<Date> callback);
    
}
