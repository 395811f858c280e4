/*
 * Gives layouters the form, the widget for each field id with a presence check, and a way to
 * register child widgets they create.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

public interface ILayoutClient {
    AbstractForm getForm();

    void registerLayoutClientChild(final IHTMLJsWidget widget);

    IHTMLJsWidget getWidgetForField(String fieldId);

    boolean hasWidgetForField(String fieldId);
}
