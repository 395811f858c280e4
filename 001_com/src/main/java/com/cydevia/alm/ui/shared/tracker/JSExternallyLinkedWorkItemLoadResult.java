/*
 * Serializable holder of a work item, an error text and a credentials-button flag.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

public class JSExternallyLinkedWorkItemLoadResult implements IsSerializable {
	public JSWorkItem workitem;
	public String error;
	public boolean showCredentialsButton;
}
