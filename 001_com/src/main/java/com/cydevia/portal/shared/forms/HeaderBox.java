package com.cydevia.portal.shared.forms;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Box with header and rows of values.
 */
public abstract class HeaderBox implements IHTMLWidget {

    /**
     * Ordered rows; plain widgets go into the header table, IBlockWidget entries are rendered
     * below it.
     */
    protected List widgets = new ArrayList();

    private boolean showBackground = true;

    public void showBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    /**
     * Add widget - line in header
     */
    public void addWidget(Object widget) {
        widgets.add(widget);
    }

    /**
     * Widgets of this type skip renderWidget and draw themselves after the header table closes.
     */
    public interface IBlockWidget {
        public void render(@NotNull IHTMLBuilder builder);
    }

    /**
     * Renders this content into the <code>builder</code> using its rendering methods.
     * 
     * @param builder
     *            the builder to render into.
     */
    @Override
    public void render(IHTMLBuilder builder) {
        // The background image fits a 329px box, so the table gets the same width only when the
        // background shows.
        final String BACKGROUND_STYLE = "background:url('/cydevia/ria/images/backgrounds/preview_table_node.png') no-repeat;padding-top:2px;padding-left:2px;margin-top:3px;width:329px";
        final String NORMAL_STYLE = "padding-top:2px;padding-left:2px;margin-top:3px;";
        final String TABLE_STYLE = "width:329px";
        builder.appendElementStart("div", null, showBackground ? BACKGROUND_STYLE : NORMAL_STYLE, null);
        builder.appendTable("0", "0", null, showBackground ? TABLE_STYLE : null);
        // First pass: only non-block widgets, each rendered inside the open table.
        for (Object widget : widgets) {
            if (!(widget instanceof IBlockWidget)) {
                renderWidget(builder, widget);
            }
        }
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
        // Second pass after the div closes, so block widgets stand outside the boxed header.
        for (Object widget : widgets) {
            if (widget instanceof IBlockWidget) {
                IBlockWidget blkWidget = (IBlockWidget) widget;
                blkWidget.render(builder);
            }
        }
    }

    /**
     * Render widget - peculiarities of widget rendering have to be overriden in descendants
     * 
     * @param builder
     * @param widget
     */
    protected abstract void renderWidget(IHTMLBuilder builder, Object widget);
}
