/*
 * Accepts widgets as controls, as the toolbar containers do.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

public interface IControlContainer
{
    void addControl(IHTMLJsWidget control);
}
