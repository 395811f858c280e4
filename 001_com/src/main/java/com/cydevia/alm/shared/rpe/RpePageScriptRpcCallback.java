/*
 * Tracks one page script execution request on the client. The constructor shows a progress dialog
 * right away. Cancelling, by the dialog's close or its cancel button, marks the request canceled.
 * It then writes a warning into every widget of the layout and notifies the optional execution
 * callback. When the reply arrives the dialog is closed and, unless canceled, the result goes to
 * the loader together with count. A failed request only closes the dialog.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RpePageScriptRpcCallback extends RPCCallback<RpePageScriptExecuteRequest> {
            
    @NotNull
    private final RpeWidgetsLazyLoader loader;
    
    @NotNull
    private final UiContext context;
    
    /**
     * Not used here except to be passed back unchanged to handleExecutePageScriptResult.
     */
    private final int count;
    
    @Nullable
    private final RpeWidgetsLazyLoader.ScriptExecutionCallback executionCallback;
    
    private final SharedDialog dialog;
    
    /**
     * Set by the cancel handler; once true, a reply that arrives later is dropped instead of being
     * applied.
     */
    private boolean canceled = false;
    
    /**
     * Rendered once on first use and reused for every widget shown as canceled.
     */
    private String message;

    RpePageScriptRpcCallback(@NotNull RpeWidgetsLazyLoader loader, @NotNull UiContext context,
            int count, @Nullable RpeWidgetsLazyLoader.ScriptExecutionCallback executionCallback) {
        super();
        this.loader = loader;
        this.context = context;
        this.count = count;
        this.executionCallback = executionCallback;
        dialog = context.create().composite().dialog();
        initDialog();
        dialog.show(/*anchor*/null);
    }

    private void initDialog() {
        dialog.setHeight(200).setWidth(300);
        if (GWT.isClient()) { // the progress loader is client-only
            IHTMLBuilder builder = new HTMLBuilder();
            PageProgressLoader.render(builder,
                    context.localization().getString("richtext.sidebar.pageScript.executing"),
                    "/cydevia/ria/images/progress.gif");
            dialog.setContent(context.create().simple().htmlLabel(builder.toString()));
        }
        // One handler serves both the dialog's close and its cancel button, so either path cancels
        // in the same way.
        SharedEventHandler cancelHandler = new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                RpePageScriptRpcCallback.this.canceled = true;
                RpePageScriptRpcCallback.this.showCanceledInAllParts();
                if (RpePageScriptRpcCallback.this.executionCallback != null) {
                    RpePageScriptRpcCallback.this.executionCallback.onCancel();
                }
            }
            
        };
        dialog.setCloseHandler(cancelHandler).addButton(context.localization().getString("definition.cancel"), true).addClickHandler(cancelHandler);
    }

    @Override
    public void callback(RpePageScriptExecuteRequest result) {
        // The dialog is closed before the canceled check, so it is closed whether or not the
        // result is used.
        dialog.close();
        if (canceled) {
            return;
        }
        loader.handleExecutePageScriptResult(count, result, executionCallback);
    }

    @Override
    public boolean handleError(Throwable caught) {
        // Closing here as well keeps a failed request from leaving the progress dialog open.
        dialog.close();
        return false;
    }
    
    private void showCanceledInAllParts() {
        // The parts are updated inside the content model's event context without a toolbar update.
        loader.model.getContentModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<RpeEventContext>() {

            @Override
            public void run(@NotNull RpeEventContext eventContext) {
                RpePageScriptRpcCallback.this.showCanceledInAllPartsImpl(eventContext);
            }
            
        });
    }
    
    private void showCanceledInAllPartsImpl(final RpeEventContext eventContext) {
        // The visitor returns true for each part it is given and handles widget parts and simple
        // parts.
        eventContext.getLayout().visitParts(null, null, new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull RpePart part) {
                RpePageScriptRpcCallback.this.showCanceledInPart(eventContext, part);
                return true;
            }
        });
    }
    
    public void showCanceledInPart(@NotNull RpeEventContext eventContext, @NotNull RpePart part) {
        if (part instanceof RpeWidgetPart) {
            RpeWidgetPart widgetPart = (RpeWidgetPart) part;
            // The widget with id com.cydevia.pageParametersForm keeps its content; every other
            // block widget gets the canceled message.
            if (!"com.cydevia.pageParametersForm".equals(widgetPart.getDelegate().getWidgetId())) {
                showCanceledInWidget(eventContext, widgetPart.getDelegate());
            }
        } else if (part instanceof SimplePart) {
            showCanceledInInlineWidgets(eventContext, (SimplePart) part);
        }
    }
    
    private void showCanceledInInlineWidgets(@NotNull final RpeEventContext eventContext, @NotNull final SimplePart part) {
        // The matcher returns false for every node, so it selects nothing; it is used only to
        // reach inline widget elements and write the message into them.
        part.findRichTextContentNode(new ModelNodeSelector<RichTextNode>() {
            @Override
            public boolean matches(@NotNull RichTextNode object) {
                if (object instanceof RichTextInlineWidgetElement) {
                    RichTextInlineWidgetElement widgetElement = (RichTextInlineWidgetElement) object;
                    RpePageScriptRpcCallback.this.showCanceledInWidget(eventContext, widgetElement.getDelegate());
                }
                return false;
            }
        });
    }
    
    private void showCanceledInWidget(@NotNull RpeEventContext eventContext, @NotNull RpeWidgetElementDelegate delegate) {
        // Widgets the loader marks to skip keep their content.
        if (loader.isWidgetToSkip(delegate)) {
            return;
        }
        if (message == null) {
            HtmlFragmentBuilder builder = eventContext.getUiContext().createHtmlFragmentBuilderFor().dleEditor();
            RpeMessageRenderer.renderMessage(MessageLevel.WARNING, builder, eventContext.getUiContext().localization().getString(
                    "richtext.sidebar.pageScript.executionCanceled"));
            message = builder.toString();
        }
        delegate.setContentHtml(message, loader.model);
    }

}
