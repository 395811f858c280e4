/*
 * Builds the users page from a UsersTableAndQP, a UserForm created with true and the page enum;
 * all behaviour comes from AbstractTableQPFormPage.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.cydevia.alm.projects.web.js.internal.forms.UserForm;
import com.cydevia.alm.projects.web.js.internal.table.UsersTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;

public class UsersPage extends AbstractTableQPFormPage {
    public UsersPage(JSPageWidgetEnum pageEnum) {
        super(new UsersTableAndQP(), new UserForm(true), pageEnum);
    }
}
