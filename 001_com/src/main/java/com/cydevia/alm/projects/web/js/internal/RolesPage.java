/*
 * Builds the roles page from a RolesTableAndQP, a RoleForm created with true and the page enum,
 * leaving all behaviour to AbstractTableQPFormPage.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.cydevia.alm.projects.web.js.internal.forms.RoleForm;
import com.cydevia.alm.projects.web.js.internal.table.RolesTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;

public class RolesPage extends AbstractTableQPFormPage {
    public RolesPage(JSPageWidgetEnum pageEnum) {
        super(new RolesTableAndQP(), new RoleForm(true), pageEnum);
    }
}
