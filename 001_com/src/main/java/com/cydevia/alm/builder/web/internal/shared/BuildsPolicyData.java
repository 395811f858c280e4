/*
 * GWT-serializable holder of four build permission flags; every flag starts false, so any flag
 * left unset reads as not permitted.
 */
package com.cydevia.alm.builder.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.reports.web.js.AbstractPolicyChecker;

public class BuildsPolicyData implements IsSerializable, AbstractPolicyChecker.IPolicyCheckerData {

    public boolean canRead = false;

    public boolean canModify = false;

    public boolean canCreate = false;

    public boolean canDownload = false;
}
