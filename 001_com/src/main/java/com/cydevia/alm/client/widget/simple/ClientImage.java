/*
 * Adapts a GWT Image to the shared image contract: the URL is read and written straight on the
 * widget, and click handlers written against the shared event interface are bridged to GWT click
 * events. Each addClickHandler call registers one more GWT handler, and none is removed here.
 */
package com.cydevia.alm.client.widget.simple;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.simple.SharedImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientImage extends AbstractClientWidget<SharedImage> implements SharedImage, ClientWidget<SharedImage> {

    private final Image widget;

    public ClientImage(@Nullable String url) {
        widget = new Image(url);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    public void setUrl(@Nullable String url) {
        widget.setUrl(url);
    }

    @NotNull
    public String getUrl() {
        return widget.getUrl();
    }

    @Override
    @NotNull
    public ClientImage addClickHandler(@NotNull final SharedEventHandler clickHandler) {
        widget.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // ClickEvent is a DomEvent, so the cast always succeeds; the GWT event is wrapped
                // in a ClientEvent for the shared handler.
                clickHandler.handle(new ClientEvent((DomEvent) event));
            }
        });
        return this;
    }

}
