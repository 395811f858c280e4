package com.cydevia.portal.shared.forms;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * List of values.
 */
public abstract class ValueList implements IHTMLWidget {

    /**
     * Collected values; subclasses decide how render lays them out.
     */
    private List widgets = new ArrayList();

    /**
     * Add widget - member of values collection
     */
    public void addWidget(Object widget) {
        widgets.add(widget);
    }

    /**
     * Renders this content into the <code>builder</code> using its rendering methods.
     * 
     * @param builder
     *            the builder to render into.
     */
    @Override
    public abstract void render(IHTMLBuilder builder);

    /**
     * Render widget - peculiarities of widget rendering have to be overriden in descendants
     * 
     * @param builder
     * @param widget
     */
    protected abstract void renderWidget(IHTMLBuilder builder, Object widget);
}
