/*
 * A tab container with a single tab that hosts a PermsPage for the given page widget enum,
 * registered as the tab's child.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.js.widgets.JSTabs;

public class PermsTabs extends JSTabs {

    public PermsTabs(JSPageWidgetEnum widgetEnum) {
        super(true, false);
        JSTab tab = new JSTab("permsrole", "Perms With Role", null, false);
        PermsPage permsPage = new PermsPage(widgetEnum);
        tab.registerChild(permsPage);
        addTab(tab);
    }
}
