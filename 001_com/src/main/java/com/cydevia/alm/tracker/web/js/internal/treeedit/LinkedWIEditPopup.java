/*
 * Wraps an editor widget in a popup window 1100 wide and 320 high. A border-layout composite puts
 * a toolbar holding a localized close button on top and the editor in the middle. The given
 * callback is registered as the window's close callback, and the toolbar button calls `close()`.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class LinkedWIEditPopup extends JSPopupWindow {

    public LinkedWIEditPopup(String label, HTMLJsContainerWidget editor, IJSCallback callback) {
        super(label, false);
        setCloseCallback(callback);
        JSToolbar aBar = new JSToolbar();
        // Removes the toolbar's background styling so it blends with the popup body.
        aBar.setCssClass(JSToolbar.css().CssNoBackground());
        ToolbarButton closeButton = new ToolbarButton(Localization.getString("definition.close"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                close();
            }
        }, false);
        aBar.addControl(closeButton);
        HTMLComposite composite = new HTMLComposite();
        // "top" holds the toolbar row and "middle" holds the editor.
        composite.setLayout(new JSBorderLayout(null, null));
        composite.addChild(aBar, new BorderLayout.Data("top"));
        composite.addChild(editor, new BorderLayout.Data("middle"));
        setWidth(1100);
        setHeight(320);
        setContent(composite);
    }

}
