/*
 * JSValueList that exposes its inherited widgets list through getWidgets, returning the list
 * reference itself.
 */
package com.cydevia.portal.js.wizards;

import com.cydevia.portal.js.viewers.forms.JSValueList;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.List;

public class WizardValueList extends JSValueList {

    public WizardValueList() {
    }

    public List<IHTMLJsWidget> getWidgets() {
        return widgets;
    }
}
