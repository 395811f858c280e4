/*
 * Time points page built entirely by the base class from a time points table with query panel and
 * a time point form.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.tracker.web.js.internal.forms.TimePointForm;
import com.cydevia.alm.tracker.web.js.internal.treetable.TimePointsTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;

public class TimePointsPage extends AbstractTableQPFormPage {

    public TimePointsPage(JSPageWidgetEnum widget) {
        super(new TimePointsTableAndQP(), new TimePointForm(true), widget);
    }
}
