/*
 * Combines a CategoriesTableAndQP with a CategoryForm created with true, and passes the page enum
 * on to AbstractTableQPFormPage.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.tracker.web.js.internal.forms.CategoryForm;
import com.cydevia.alm.tracker.web.js.internal.treetable.CategoriesTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;

public class CategoriesPage extends AbstractTableQPFormPage {
    public CategoriesPage(JSPageWidgetEnum e) {
        super(new CategoriesTableAndQP(), new CategoryForm(true), e);
    }
}
