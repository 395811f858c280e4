/*
 * Carries a widget's parameters and request context to the server, where initialize looks the
 * widget up and lets it process parameter dependencies on those parameters. The handler reads
 * result.parameters from the returned request, so the parameter map is what brings changes back.
 * initialize is marked @GwtIncompatible, so GWT leaves it out of client compilation.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.rpe.RpeRequestContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeParameterDependenciesRequest implements CanBeInitializedOnServer {
    private String widgetId;
    /**
     * Package-private so the handler in this package can read the returned parameters.
     */
    StrictMap<String, RichPageParameterInternal> parameters;
    private RpeRequestContext requestContext;
    @Nullable
    private String pageContextKey;
    
    public RpeParameterDependenciesRequest(@NotNull String widgetId, @NotNull StrictMap<String, RichPageParameterInternal> parameters, @NotNull RpeRequestContext requestContext, @Nullable String pageContextKey) {
        this.widgetId = widgetId;
        this.parameters = parameters;
        this.requestContext = requestContext;
        this.pageContextKey = pageContextKey;
    }
    
    /**
     * The no-argument constructor exists only for serialization; fields are filled by the
     * serializer.
     */
    @SuppressWarnings("unused") // used for serialization
    private RpeParameterDependenciesRequest() {
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // The project used to find the widget comes from the scope of the request context's
        // reference.
        String projectId = requestContext.reference.scope().projectId();
        RichPageWidget widget = transaction.richPages().widgetRegistry().getWidget().projectId(projectId).id(widgetId);
        // An unknown widget ends initialize early, so the parameters go back unchanged.
        if (widget == null) {
            return;
        }
        
        RichPageRenderingContextImpl context = requestContext.createDependenciesContext(transaction, pageContextKey);
        // The carried parameters are placed on the dependencies context before the widget
        // processes them.
        context.setParameters(parameters);
        
        widget.processParameterDependencies(context);
    }
}
