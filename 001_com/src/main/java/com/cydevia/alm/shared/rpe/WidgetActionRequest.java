/*
 * Carries a widget action from client to server and its outcome back. On the server, persist finds
 * the widget and builds an action context from the rendering request's context, column width and
 * resolved parameters. It then runs the action and copies the message, script, replacement HTML
 * and refresh flag into this object. loadAfterPersist re-renders the widget when refresh is TRUE.
 * On the client, receivedBack applies the results in a fixed order: alert, script, HTML
 * replacement, then a widget re-render or a full model refresh.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetActionContextImpl;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetRendererImpl;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterFactoryImpl;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WidgetActionRequest implements CanBePersistedOnServer, CanBePersistedAndLoadedOnServer {
    @Nullable
    private String actionId;
    /**
     * Identifies the widget element and its request context. It is also re-run to re-render the
     * widget when a refresh is requested.
     */
    private RenderingRequest renderingRequest;

    private String message;
    @Nullable
    private String script;
    private String replaceWithHtml;
    /**
     * TRUE re-renders only this widget, FALSE refreshes the whole model, and null does neither.
     */
    @Nullable
    private Boolean refreshWidget;

    public WidgetActionRequest(@Nullable String actionId, @NotNull RenderingRequest renderingRequest) {
        this.actionId = actionId;
        this.renderingRequest = renderingRequest;
    }

    @SuppressWarnings("unused")
    private WidgetActionRequest() {
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        ModelObjectReference reference = renderingRequest.requestContext.getReference();
        RpeWidgetElementDelegate delegate = renderingRequest.getDelegate(transaction);
        String widgetId = ObjectUtils.notNull(delegate.getWidgetId());
        RichPageWidget widget = RichPageWidgetRendererImpl.getWidget(widgetId, reference, transaction);
        // For an unknown widget only a localized not-found message is set. receivedBack then just
        // alerts, since refreshWidget stays null.
        if (widget == null) {
            message = ((InternalReadOnlyTransaction) transaction).context().localization().getString("richpages.widget.notFound", new String[] {widgetId});
            return;
        }
        WidgetResourcesServlet.Builder resourceUrlBuilder = RichPageWidgetRendererImpl.createResourceBuilder(widgetId, widget);
        RichPageWidgetActionContextImpl actionContext = renderingRequest.requestContext.createActionContext(transaction, actionId, resourceUrlBuilder);
        actionContext.setColumnWidth(renderingRequest.columnWidth);
        Scope scope = renderingRequest.requestContext.scope;
        // Raw maps are used because the definition and page parameter types are only bridged here.
        ReadOnlyStrictMap parametersDefinition = widget.getParametersDefinition(new ParameterFactoryImpl(((InternalReadOnlyTransaction) transaction).context(), scope));
        ReadOnlyStrictMap pageParameters = actionContext.pageParameters();
        actionContext.setParameters(delegate.getParameters(parametersDefinition, scope, pageParameters));

        // The outputs are read back right after the action has run.
        widget.executeAction(actionContext);

        processResult(actionContext);
    }

    @GwtIncompatible
    private void processResult(@NotNull RichPageWidgetActionContextImpl actionContext) {
        message = actionContext.message();
        script = actionContext.script();
        replaceWithHtml = actionContext.replaceWithHtml();
        refreshWidget = actionContext.refresh();
    }

    @Override
    @GwtIncompatible
    public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
        // Only on TRUE is the rendering request re-run on the server, so its result travels back
        // inside this response.
        if (Boolean.TRUE.equals(refreshWidget)) {
            renderingRequest.initialize(transaction);
        }
    }

    /**
     * Runs on the client after the server round trip. The order is fixed: message, script,
     * replacement HTML, then refresh handling.
     */
    public void receivedBack(@NotNull final RpeModel model) {
        showMessage(model);
        executeJavaScript();
        processReplaceWithHtml(model);

        if (Boolean.TRUE.equals(refreshWidget)) {
            processRenderingRequest(model);
        } else if (Boolean.FALSE.equals(refreshWidget)) {
            // FALSE asks for a full model refresh instead of a single-widget re-render.
            model.refresh();
        }

    }

    private void processReplaceWithHtml(@NotNull final RpeModel model) {
        if (replaceWithHtml == null) {
            return;
        }
        model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                RpeWidgetElementDelegate delegate = renderingRequest.getDelegate(context);
                // If the widget element is no longer found, the replacement HTML is dropped.
                if (delegate != null) {
                    delegate.setContentHtml(replaceWithHtml, model);
                    // Notifies the sizes cache so the new content's height is measured and
                    // remembered.
                    model.getDetails().getSizesCache().widgetLoaded(delegate.getElement());
                }
            }
        });
    }

    private void showMessage(@NotNull RpeModel model) {
        if (!StringUtils.isEmptyTrimmed(message)) {
            model.getUiContext().browserProxy().alert(message);
        }
    }

    private void executeJavaScript() {
        if (!StringUtils.isEmptyTrimmed(script)) {
            eval(script);
        }
    }

    private void processRenderingRequest(@NotNull final RpeModel model) {
        model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                renderingRequest.receivedBack(context, model);
            }
        });
    }

    /**
     * Evaluates the text in the page window. Errors are logged to the browser console instead of
     * reaching the caller.
     */
    private native void eval(String s)/*-{
        try {
        $wnd.eval(s);
        }catch(e){
           console.error(e);
        }
    }-*/;

}
