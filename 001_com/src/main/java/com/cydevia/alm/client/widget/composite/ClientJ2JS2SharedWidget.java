/*
 * Adapts a script widget for GWT by wrapping it in J2JStoGWTWidget. The script widget stays
 * registered as a child of the top-level window only while the wrapper is attached to the page.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.composite.SharedJ2JS2SharedWidget;
import com.cydevia.alm.ui.client.widgets.J2JStoGWTWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JWindow;

import org.jetbrains.annotations.NotNull;

public class ClientJ2JS2SharedWidget extends AbstractClientWidget<SharedJ2JS2SharedWidget> implements
        SharedJ2JS2SharedWidget, ClientWidget<SharedJ2JS2SharedWidget> {

    private J2JStoGWTWidget widget;
    /**
     * Kept for the attach handler, which registers and unregisters this object.
     */
    private IHTMLJsWidget jsWidget;

    public ClientJ2JS2SharedWidget(@NotNull IHTMLJsWidget jsWidget) {
        this.jsWidget=jsWidget;
        widget = new J2JStoGWTWidget(jsWidget);
        // Must run after widget is assigned, because the handler is added to it.
        setupAttachAndDeattachHandlers();
    }

    /**
     * Leaves widget and jsWidget null and adds no attach handler, so getGwtWidget returns null for
     * an instance built this way.
     */
    public ClientJ2JS2SharedWidget() {
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    private void setupAttachAndDeattachHandlers() {

        widget.addAttachHandler(new AttachEvent.Handler() {

            @Override
            public void onAttachOrDetach(AttachEvent event) {
                // Attaching registers and detaching unregisters, so repeated attach and detach
                // cycles call these in turn.
                if(event.isAttached()) {
                    JWindow.getTopLevelWindow().registerChild(jsWidget);
                } else {
                    JWindow.getTopLevelWindow().unRegisterChild(jsWidget);
                }
            }
        });
    }
}
