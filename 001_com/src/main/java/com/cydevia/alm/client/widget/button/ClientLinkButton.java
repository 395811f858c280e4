/*
 * Wraps a ClientButton's element inside a GWT Anchor, so the button behaves as a hyperlink with an
 * href and target. A plain left click with no modifier keys runs the registered click handlers and
 * cancels the anchor's navigation. Any other mouse button or modifier combination leaves the click
 * to the browser's normal link handling. When CydeviaGWTUtil.isIE8() is true, the button reported
 * on mouse up is stored and used in place of the click event's button. Handlers go into a local
 * list, which the anchor's click listener iterates, and are also passed to the superclass.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedLinkButton;
import com.cydevia.alm.shared.widget.shortcuts.MetaKeys;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientLinkButton extends ClientButton implements SharedLinkButton, ClientWidget<SharedButton> {
    /**
     * Outer widget returned by getGwtWidget; the constructor moves the superclass widget's element
     * inside it.
     */
    Anchor anchor = new Anchor();
    /**
     * Stays null until the first mouse up, and is only ever set when the IE8 mouse up listener was
     * registered.
     */
    Integer ie8mouseButton;
    /**
     * Handlers in registration order, duplicates included; fireClickHandlers walks this list.
     */
    StrictListImpl<SharedEventHandler> clickHandlerRef = new StrictListImpl<SharedEventHandler>();
    
    public ClientLinkButton (@NotNull String href) {
        super(false);
        // Moving the button's element into the anchor means clicks on the button content reach the
        // anchor's click listener.
        this.anchor.getElement().appendChild(super.getGwtWidget().getElement());
        this.anchor.setStylePrimaryName("cydevia-LinkButton");
        
        this.anchor.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                int button = event.getNativeButton();
                MetaKeys meta = new MetaKeys(event.isAltKeyDown(),
                                             event.isControlKeyDown(),
                                             event.isMetaKeyDown(),
                                             event.isShiftKeyDown(),
                                             JSUtil.isMacPlatform);
                if (CydeviaGWTUtil.isIE8() && ClientLinkButton.this.ie8mouseButton != null) { // on IE8 use the button recorded on mouse up
                    button = ClientLinkButton.this.ie8mouseButton;
                }
                // Example: Ctrl plus left click makes meta not none, so no handler fires and
                // preventDefault is skipped, leaving the link to the browser.
                if (button == NativeEvent.BUTTON_LEFT && meta.isNone()) {
                    fireClickHandlers(new ClientEvent(event));
                    // Called after the handlers so the anchor does not navigate to its href once
                    // they have run.
                    event.preventDefault();
                }
            }
        });
        this.anchor.setHref(href);
        if (CydeviaGWTUtil.isIE8()) {
            this.anchor.addMouseUpHandler(new MouseUpHandler() {
                @Override
                public void onMouseUp(MouseUpEvent event) {
                    ie8mouseButton = event.getNativeButton();
                }
            });
        }
    }

    @Override
    @NotNull
    public SharedButton addClickHandler(@NotNull SharedEventHandler clickHandler) {
        // Only this list drives fireClickHandlers; the superclass also receives the handler.
        this.clickHandlerRef.add(clickHandler);
        super.addClickHandler(clickHandler);
        return this;
    }
    
    private void fireClickHandlers(ClientEvent event) {
        for (SharedEventHandler handler : this.clickHandlerRef) {
            handler.handle(event);
        }
    }

    @Override
    public SharedLinkButton setHref(@Nullable String href) {
        // A null href is passed straight to the Anchor.
        this.anchor.setHref(href);
        return this;
    }

    @Override
    public SharedLinkButton setTarget(@Nullable String target) {
        this.anchor.setTarget(target);
        return this;
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.anchor;
    }
    
    @Override
    @NotNull
    protected UIObject getUiObject() {
        // Returns the superclass widget, while getGwtWidget returns the anchor that wraps it.
        return this.widget;
    }
}
