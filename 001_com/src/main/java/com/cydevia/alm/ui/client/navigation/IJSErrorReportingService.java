/*
 * Declares server-side error reporting over GWT RPC at the relative path IJSErrorReportingService.
 * One call builds report text from browser, location, user, project and stack trace details,
 * another sends the report, another sends feedback, and one fetches InitData.
 */
package com.cydevia.alm.ui.client.navigation;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.portal.internal.shared.navigation.InitData;

@RemoteServiceRelativePath ("IJSErrorReportingService")
public interface IJSErrorReportingService extends RemoteService {

    String getErrorReport(String reportUserAddresses, String summary, String comment, String browserAgent, String osName,
            String currentLocation, String username, String projectId, String stackTrace);

    // Takes the same fields as getErrorReport plus a messageId, and returns nothing.
    void sendErrorReport(String reportUserAddresses, String summary, String comment, String browserAgent, String osName,
            String currentLocation, String username, String projectId, String stackTrace, String messageId);

    void sendFeedback(String name, String email, String comment, String browserAgent);

    InitData getErrorReportData();
}
