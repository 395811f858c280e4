/*
 * Base for the shared panels built on a GWT CellPanel, where each child sits in its own table
 * cell. The wrapped panel is fixed at construction, and subclasses use it directly through the
 * protected field. This class adds, removes and clears children, styles or clips a child's
 * enclosing element, and measures natural size along the axis each subclass passes in.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.CellPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClientPanel<T extends CellPanel> extends AbstractClientWidget<SharedPanel> implements
        SharedPanel, ClientWidget<SharedPanel> {

    @NotNull
    protected final T widget;

    public ClientPanel(@NotNull T widget) {
        this.widget = widget;
    }

    @Override
    @NotNull
    public final Widget getGwtWidget() {
        return widget;
    }

    @Override
    @NotNull
    public final SharedPanel add(@NotNull SharedWidget<?> child) {
        widget.add(getGwtWidget(child));
        return this;
    }

    @Override
    public final void remove(@NotNull SharedWidget<?> child) {
        widget.remove(getGwtWidget(child));
    }

    @Override
    public final void removeAll() {
        // Removes each child through the iterator so the loop can keep going while the panel's
        // child list shrinks; each remove must follow its own call to next.
        Iterator<Widget> iterator = widget.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    @Override
    @NotNull
    public final SharedPanel setStyleNameFor(@NotNull SharedWidget<?> child, @Nullable String styleName) {
        Widget gwtWidget = getGwtWidget(child);
        if (gwtWidget.getParent() != widget) { // only the cell of a widget added to this panel can be styled
            return this; // return back if widget is not added.
        }
        Element parentElement = gwtWidget.getElement().getParentElement();
        // Replaces every class on the enclosing cell element; the child's own class list is
        // untouched.
        parentElement.setClassName(styleName);
        return this;
    }

    @Override
    @NotNull
    public final SharedPanel setOverflowHidden(@NotNull SharedWidget<?> child) {
        Widget gwtWidget = getGwtWidget(child);
        // Unlike setStyleNameFor, there is no parent check here: the child's element must already
        // have a parent element, normally its cell in this panel.
        gwtWidget.getElement().getParentElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
        return this;
    }

    /**
     * Measures the panel at its content size. It switches the inline table layout to auto, clears
     * the inline width, reads the offset width or height, then restores the previous inline table
     * layout. The width stays cleared after the call.
     */
    protected int getNaturalSize(boolean isHorizontal) {
        Widget gwtWidget = getGwtWidget();
        Style style = gwtWidget.getElement().getStyle();
        String tableLayout = style.getTableLayout();
        style.setTableLayout(Style.TableLayout.AUTO);
        try {
            getGwtWidget().getElement().getStyle().clearWidth();
            return isHorizontal ? gwtWidget.getOffsetWidth() : gwtWidget.getOffsetHeight();
        } finally {
            // An empty saved value means no inline table layout was set, so the property is
            // removed instead of written.
            if (!StringUtils.isEmpty(tableLayout)) {
                // the stored value is the CSS text ("fixed"/"auto"), not an enum constant name
                style.setProperty("tableLayout", tableLayout);
            } else {
                style.clearTableLayout();
            }
        }
    }
}
