/*
 * Carries a widget element's state to the server, renders it there and brings back the resulting
 * HTML. The constructor captures the delegate's state, request context, optional page context key,
 * column width and element id. initialize rebuilds the delegate inside a read-only transaction,
 * builds a rendering context with the column width, records RPC details and stores the rendered
 * HTML and inline-block flag. receivedBack then applies those two results to the matching delegate
 * in an event context.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasThreadInfo;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetState;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenderingRequest implements CanBeInitializedOnServer, HasThreadInfo {

    private RpeWidgetState delegateState;
    RpeRequestContext requestContext;
    @Nullable
    private String pageContextKey;
    int columnWidth;
    private String elementId;
// out
    private String renderedContentHtml;
    /**
     * Filled by initialize together with renderedContentHtml, and applied by receivedBack.
     */
    private boolean isInlineBlockStyle;

    public RenderingRequest(@NotNull RpeWidgetElementDelegate delegate, @NotNull RpeRequestContext requestContext, @Nullable String pageContextKey, int columnWidth) {
        this.delegateState = delegate.getState();
        this.requestContext = requestContext;
        this.pageContextKey = pageContextKey;
        this.columnWidth = columnWidth;
        // The element id is copied at construction for info(), so it reflects the id at that
        // moment.
        this.elementId = delegate.getElement().getId();
    }


    @SuppressWarnings("unused")
    private RenderingRequest(){}

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        RichTextRenderingContext context = createRenderingContext(transaction);
        RpeWidgetElementDelegate delegate = getDelegate(transaction);
        setRpcDetails(transaction, delegate);
        // The renderer receives the request scope and page context key. The inline-block flag is
        // read after render, so it reflects that rendering.
        RpeWidgetRenderer renderer = new RpeWidgetRenderer(requestContext.scope, context, transaction, pageContextKey);
        renderedContentHtml = renderer.render(delegate);
        isInlineBlockStyle = renderer.isInlineBlockStyle();
    }

    @NotNull
    RpeWidgetElementDelegate getDelegate(@NotNull InternalReadOnlyTransaction transaction) {
        return delegateState.get(transaction);
    } 
    
    @Nullable
    RpeWidgetElementDelegate getDelegate(@NotNull RpeEventContext eventContext) {
        return delegateState.get(eventContext);
    }

    @NotNull
    private RichTextRenderingContext createRenderingContext(@NotNull InternalReadOnlyTransaction transaction) {
        RichTextRenderingContext renderingContext = requestContext.createRenderingContext(transaction);
        // The column width captured at construction is passed on to the rendering context.
        renderingContext.setCurrentColumnWidth(columnWidth);
        return renderingContext;
    }

    private void setRpcDetails(@NotNull InternalReadOnlyTransaction transaction, @NotNull RpeWidgetElementDelegate delegate) {
        String operation;
        // Only editor and preview targets record RPC details. Any other target returns without
        // naming an operation.
        switch (this.requestContext.target) {
        case EDITOR:
            operation = "Render Widget for editor";
            break;
        case RP_VIEW:
            operation = "Render Widget for preview";
            break;
        default:
            return;
        }
        // The object name joins reference, widget id and element id with slashes, in the form
        // reference/widgetId/elementId.
        transaction.utils().rpcDetails().setOperationName(operation).setObjectName(requestContext.reference.toString() + "/" + delegate.getWidgetId() + "/" + delegate.getElement().getId()); 
    }

    public void receivedBack(@NotNull RpeEventContext context, @NotNull RpeModel model) {
        RpeWidgetElementDelegate delegate = getDelegate(context);
        // If the delegate cannot be found in the event context, the rendered results are dropped.
        if (delegate != null) {
            delegate.setContentHtml(renderedContentHtml,model);
            delegate.setInlineBlockStyle(isInlineBlockStyle);
            // The sizes cache is told the element has loaded only after its content and style are
            // set.
            model.getDetails().getSizesCache().widgetLoaded(delegate.getElement());
        }
    }

    @Override
    @Nullable
    public String info() {
        // Thread info combines the reference path with the element id captured at construction.
        return requestContext.getReference().toPath() + " e:" + elementId;
    }

}
