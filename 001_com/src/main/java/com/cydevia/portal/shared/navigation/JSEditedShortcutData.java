/*
 * Pairs an edited shortcut with its predecessor, which is null by default, and a moved flag.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSEditedShortcutData implements IsSerializable {
	public JSShortcutData predecessor = null;
	public JSShortcutData shortcut;
	public boolean moved = false;
}
