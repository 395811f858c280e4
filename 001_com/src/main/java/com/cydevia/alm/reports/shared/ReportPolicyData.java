/*
 * Serializable result of a report policy check with read and update flags, handed to a checker's
 * checkReceived hook.
 */
package com.cydevia.alm.reports.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.reports.web.js.AbstractPolicyChecker;

public class ReportPolicyData implements AbstractPolicyChecker.IPolicyCheckerData, IsSerializable {

    public boolean canRead;
    public boolean canUpdate;
    
}
