/*
 * Serializable label, URL, icon and tooltip describing one JSSlave entry.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSSlave implements IsSerializable {
	public String label;
	public String url;
	public String icon;
	public String tooltip;
}
