/*
 * A page pairing the RepoAM table and query panel with a ResourceForm built with true, laid out
 * through AbstractTableQPFormPage for the given widget enum.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.cydevia.alm.projects.web.js.internal.forms.ResourceForm;
import com.cydevia.alm.projects.web.js.internal.table.RepoAMTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;

public class RepoAMPage extends AbstractTableQPFormPage {

    public RepoAMPage(JSPageWidgetEnum widgetEnum) {
        super(new RepoAMTableAndQP(), new ResourceForm(true), widgetEnum);
    }
}
