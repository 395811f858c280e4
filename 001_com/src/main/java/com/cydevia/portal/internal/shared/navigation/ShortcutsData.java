/*
 * GWT RPC holder for the global, project, user and favorites shortcut lists, together with the
 * project id they were loaded for.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.navigation.JSShortcutData;

import java.util.ArrayList;

public class ShortcutsData implements IsSerializable {

    public String forProjectId;
    public ArrayList<JSShortcutData> globalShortcuts;
    public ArrayList<JSShortcutData> projectShortcuts;
    public ArrayList<JSShortcutData> userShortcuts;
    public ArrayList<JSShortcutData> favoritesShortcuts;

}
