/*
 * Client counterpart of IJSErrorReportingService, with each method gaining an AsyncCallback. Void
 * stands in for the service's void results, so onSuccess receives only null.
 */
package com.cydevia.alm.ui.client.navigation;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.internal.shared.navigation.InitData;

public interface IJSErrorReportingServiceAsync {

    void sendErrorReport(String reportUserAddresses, String summary, String comment, String browserAgent, String osName, String currentLocation, String username, String projectId, String stackTrace, String messageId, AsyncCallback<Void> async);

    void sendFeedback(String name, String email, String comment, String browserAgent, AsyncCallback<Void> async);

    void getErrorReportData(AsyncCallback<InitData> async);

    /**
     * This is the only call here that hands back data built from the report fields: the String
     * that getErrorReport returns.
     */
    void getErrorReport(String reportUserAddresses, String summary, String comment, String browserAgent, String osName, String currentLocation, String username, String projectId, String stackTrace, AsyncCallback<String> async);

}
