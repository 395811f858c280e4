/*
 * Serializable flags saying whether project shortcuts and global shortcuts may be created.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSShortcutPermisions implements IsSerializable {
    public boolean canCreateProjectShortcuts;
    public boolean canCreateGlobalShortcuts;
}
