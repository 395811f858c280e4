/*
 * Adapts a GWT SimplePanel to SharedSimplePanel. setContent swaps the single child, and null
 * content empties the panel.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.SimplePanel;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientSimplePanel extends AbstractClientWidget<SharedSimplePanel> implements SharedSimplePanel, ClientWidget<SharedSimplePanel> {

    private final SimplePanel panel = new SimplePanel();

    /**
     * Returns the concrete SimplePanel type, so callers holding a ClientSimplePanel get it without
     * a cast.
     */
    @Override
    @NotNull
    public SimplePanel getGwtWidget() {
        return panel;
    }

    @Override
    @NotNull
    public SharedSimplePanel setContent(@Nullable SharedWidget<?> content) {
        this.panel.setWidget(content != null ? getGwtWidget(content) : null);
        return this;
    }
}
