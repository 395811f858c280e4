/*
 * Rendering context handed to rich-page widgets, adding column width, an inline-block flag,
 * resource URLs and widget variables for Velocity to the page rendering context.
 * processParameterDependencies lets a widget update the current parameters in place and then
 * replaces them with fresh clones that carry the updated state and are bound to this context.
 */
package com.cydevia.alm.server.api.model.rp.widget.impl;

import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageWidgetRenderingContextImpl extends RichPageRenderingContextImpl implements RichPageWidgetRenderingContext, RichPageWidgetDependenciesContext {
    /**
     * Key under which the context puts itself into the Velocity context.
     */
    public static final @NotNull String widgetContextKey = "widgetContext";

    /**
     * Pixel width available to the widget; 0 until set.
     */
    private int columnWidth;

    /**
     * Package-private so the renderer can read it; it is only ever set to true, never reset.
     */
    boolean isInlineBlockStyle;

    @NotNull
    private final WidgetResourcesServlet.Builder resourceUrlBuilder;

    public RichPageWidgetRenderingContextImpl(@NotNull InternalReadOnlyTransaction transaction, @NotNull WidgetResourcesServlet.Builder resourceUrlBuilder) {
        this(transaction, null, resourceUrlBuilder);
    }

    public RichPageWidgetRenderingContextImpl(@NotNull InternalReadOnlyTransaction transaction, @Nullable Scope displayedScope, @NotNull WidgetResourcesServlet.Builder resourceUrlBuilder) {
        super(transaction, displayedScope);
        this.resourceUrlBuilder = resourceUrlBuilder;
    }

    @NotNull
    public RichPageWidgetRenderingContextImpl setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        return this;
    }

    @Override
    public int columnWidth() {
        return columnWidth;
    }

    @Override
    @NotNull
    public VelocityContext createVelocityContext() {
        VelocityContext context = super.createVelocityContext();
        // The Velocity context holds the pageContext and parameters values current at this call.
        context.put(widgetContextKey, this);
        context.put("pageContext", pageContext);
        context.put("parameters", parameters);
        return context;
    }

    @Override
    public void setInlineBlockStyle() {
        isInlineBlockStyle = true;
    }

    @Override
    public @NotNull String resourceUrl(@NotNull String path) {
        // The path is resolved by the widget's resource URL builder and then encoded for the
        // current builder target.
        return ObjectUtils.notNull(builderTarget.toEncodedUrl(HtmlLinkFactory.fromEncodedRelativeUrl(resourceUrlBuilder.path(path))));
    }

    public void processParameterDependencies(@NotNull RichPageWidget widget) {
        // The widget works on the current parameters; their updated state is then copied into fresh clones
        final StrictMap<String, RichPageParameterInternal> parametersCopy = new StrictMapImpl<String, RichPageParameterInternal>();
        for (Map.Entry<String, ? extends RichPageParameter> entry : parameters.entrySet()) {
            RichPageParameterInternal parameter = (RichPageParameterInternal)entry.getValue();
            parametersCopy.put(entry.getKey(), parameter.myClone());
        }

        widget.processParameterDependencies(this);

        for (Map.Entry<String, ? extends RichPageParameter> entry : parameters.entrySet()) {
            RichPageParameterInternal parameter = (RichPageParameterInternal)entry.getValue();
            RichPageParameterInternal parameterCopy = parametersCopy.get(entry.getKey());
            // Each clone receives the state the widget left in the original and is bound to this
            // context.
            parameterCopy.updateFrom(parameter);
            parameterCopy.setRenderingContext(this);
        }

        // The context now holds the clones, not the instances the widget worked on.
        this.parameters = parametersCopy.toImmutable();
    }

}
