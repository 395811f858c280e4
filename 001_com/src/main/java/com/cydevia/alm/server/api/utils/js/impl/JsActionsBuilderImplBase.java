/*
 * Shared base for the action builders: it holds the rendering context, the HTML target and an
 * attribute-escaping flag, and turns a subclass's description of a call into JavaScript text.
 * Subclasses implement buildMethodCall, and toString creates an invocation builder, lets the
 * subclass fill it, then renders it into a string.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilderImpl;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.JsMethodInvocationBuilderImpl;
import com.cydevia.alm.shared.api.utils.js.JsActionsBuilderBase;

import org.jetbrains.annotations.NotNull;

public abstract class JsActionsBuilderImplBase<T extends JsActionsBuilderBase> implements JsActionsBuilderBase<T> {

    @NotNull
    protected final RichPageRenderingContext context;

    @NotNull
    protected final InternalHtmlBuilderTarget target;

    /**
     * Defaults to false; subclasses pass it to every call they build, including the alert
     * fallbacks.
     */
    protected boolean escapeForAttribute;

    public JsActionsBuilderImplBase(@NotNull RichPageRenderingContext context, @NotNull InternalHtmlBuilderTarget target) {
        this.context = context;
        this.target = target;
    }
    
    @Override
    @NotNull
    public T escapeForAttribute(boolean escapeForAttribute) {
        this.escapeForAttribute = escapeForAttribute;
        // Unchecked cast that lets chained calls keep the concrete builder type; it relies on T
        // being the interface that the subclass itself implements.
        return (T) this;
    }

    protected abstract void buildMethodCall(@NotNull final JsMethodInvocationBuilder methodBuilder);

    /**
     * Returns JS code for calling corresponding actions method.
     * I.e. for {@link JsActionsCreateProjectBuilder} will return a call to <code>createProject(...)</code>
     */
    @Override
    public String toString() {
        // A fresh invocation builder on every toString call, so repeated calls render the current
        // settings from scratch.
        final JsMethodInvocationBuilderImpl methodBuilder = new JsMethodInvocationBuilderImpl(null, target);
        buildMethodCall(methodBuilder);
        final FormattedStringBuilderImpl resultBuilder = new FormattedStringBuilderImpl();
        methodBuilder.append(resultBuilder);
        return resultBuilder.toString();
    }
}
