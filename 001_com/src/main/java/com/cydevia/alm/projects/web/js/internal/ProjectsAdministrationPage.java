/*
 * The projects administration page: a projects table with query panel, joined to a ProjectForm
 * built with true and arranged by AbstractTableQPFormPage for the given widget enum.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.cydevia.alm.projects.web.js.internal.forms.ProjectForm;
import com.cydevia.alm.projects.web.js.internal.table.ProjectsTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;

public class ProjectsAdministrationPage extends AbstractTableQPFormPage {

    public ProjectsAdministrationPage(JSPageWidgetEnum widgetEnum) {
        super(new ProjectsTableAndQP(), new ProjectForm(true), widgetEnum);
    }

}
