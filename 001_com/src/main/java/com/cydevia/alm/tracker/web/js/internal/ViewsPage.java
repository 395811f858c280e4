/*
 * Combines a views table with its query panel and a ViewForm into one page, registered under the
 * given page enum.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;

public class ViewsPage extends AbstractTableQPFormPage {

    public ViewsPage(final JSPageWidgetEnum addTo) {
        super(new ViewsTableAndQP(), new ViewForm(), addTo);
    }

}
