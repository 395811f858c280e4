package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel with arbitrary content that behaves as one big button: a click anywhere on it fires the
 * click handlers.
 */
public class SharedButtonPanel extends SharedDelegateWidget<SharedButtonPanel, SharedButtonPanel> {

    @NotNull
    private final SharedFocusPanel container;

    public SharedButtonPanel(@NotNull SharedWidgetFactory factory) {
        // A focus panel is used as the delegate. It receives the clicks, and the primary style
        // name identifies this panel in CSS.
        this.container = factory.composite().focusPanel().setStylePrimaryName("cydevia-ButtonPanel");
    }

    @Override
    protected SharedWidget<?> getDelegate() {
        return container;
    }

    @NotNull
    public SharedButtonPanel setContent(@Nullable SharedWidget<?> content) {
        container.setContent(content);
        return this;
    }

    @NotNull
    public SharedButtonPanel addClickHandler(@NotNull SharedEventHandler handler) {
        // Handlers are registered on the focus panel and not on the content, so they survive
        // setContent.
        container.addClickHandler(handler);
        return this;
    }
}
