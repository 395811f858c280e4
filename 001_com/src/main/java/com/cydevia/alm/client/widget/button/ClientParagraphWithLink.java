/*
 * Wraps a ClientButton created with true, styled as a paragraph, and delegates enabled state, HTML
 * content and the GWT widget to it. Link click handlers are wrapped so they run only when the
 * element clicked is an anchor tag; clicks elsewhere in the paragraph do nothing.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedParagraphWithLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientParagraphWithLink extends AbstractClientWidget<SharedParagraphWithLink>
        implements SharedParagraphWithLink {
    
    private final ClientButton button;
    
    public ClientParagraphWithLink() {
        super();
        this.button = new ClientButton(true);
        this.button.setStylePrimaryName("cydevia-paragraphWithLink");
    }

    
    
    @Override
    @NotNull
    public SharedParagraphWithLink setEnabled(boolean value) {
        this.button.setEnabled(value);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return this.button.isEnabled();
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.button.getGwtWidget();
    }

    @Override
    @NotNull
    public SharedParagraphWithLink setHtml(String content) {
        this.button.setHtml(content);
        return this;
    }

    @Override
    @NotNull
    public SharedParagraphWithLink addLinkClickHandler(@NotNull final SharedEventHandler clickHandler) {
        this.button.addClickHandler(new SharedEventHandler() {
            
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Events that are not ClientEvent instances are ignored.
                if (event instanceof ClientEvent) {
                    NativeEvent nativeEvent = ((ClientEvent) event).getNativeEvent();
                    // The target is the innermost element clicked. Example: a span inside a link
                    // reports tag span, so that click is ignored.
                    Element element = Element.as(nativeEvent.getEventTarget());
                    if (element == null) {
                        return;
                    }
                    String tagName = element.getTagName();
                    // Lower-casing makes the check independent of the case the DOM reports, such
                    // as A versus a.
                    if (!"a".equals(tagName.toLowerCase())) {
                        return;
                    }
                    clickHandler.handle(event);
                }
            }
        });
        return this;
    }
}
