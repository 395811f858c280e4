/*
 * Exposes a GWT FlowPanel as a shared composite panel. Children are appended, inserted, removed or
 * cleared after each shared widget is turned into its GWT widget with the inherited
 * getGwtWidget(child). The add and insert methods return this for chaining, and the removal
 * methods return nothing.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class ClientFlowPanel extends AbstractClientWidget<SharedCompositePanel> implements SharedCompositePanel, ClientWidget<SharedCompositePanel> {
    @NotNull
    private final FlowPanel widget = new FlowPanel();

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.widget;
    }

    @Override
    @NotNull
    public SharedCompositePanel add(@NotNull SharedWidget<?> child) {
        this.widget.add(getGwtWidget(child));
        return this;
    }

    @Override
    @NotNull
    public SharedCompositePanel insert(@NotNull SharedWidget<?> child, int beforeIndex) {
        Widget gwtWidget = this.getGwtWidget(child);
        // beforeIndex follows the GWT FlowPanel rule, which allows 0 up to the current child
        // count; with 3 children, index 3 appends at the end.
        this.widget.insert(gwtWidget, beforeIndex);
        return this;
    }

    @Override
    public void remove(@NotNull SharedWidget<?> child) {
        this.widget.remove(getGwtWidget(child));
    }
    
    @Override
    public void removeAll() {
        // Each iterator.remove detaches the child last returned by next, so the loop empties the
        // panel one child at a time.
        Iterator<Widget> iterator = this.widget.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }
    
    @Override
    @NotNull
    public SharedCompositePanel setOverflowHidden(@NotNull SharedWidget<?> child) {
        Widget gwtWidget = this.getGwtWidget(child);
        // Styles the DOM parent of the child's element, which is this panel's div once the child
        // has been added here; the child must already have a parent element.
        gwtWidget.getElement().getParentElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
        return this;
    }
    
}
