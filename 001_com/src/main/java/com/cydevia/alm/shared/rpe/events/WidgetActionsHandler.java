/*
 * Turns clicks on action elements inside rich-page widgets, and action messages from client-side
 * scripts, into widget action requests sent to the server. Both entry points find the enclosing
 * widget element and wrap it in a delegate. They then build a short-lived Handler that resolves
 * the action id, may ask for confirmation in a dialog, and sends the request. A static
 * CallbackSynchronizer, shared by every instance, counts requests per widget element id so that
 * only the reply to the latest request for that element is applied to the model. Client messages
 * arrive only after subscribe, and unSubscribe detaches the listener again.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rpe.CallbackSynchronizer;
import com.cydevia.alm.shared.rpe.RenderingRequest;
import com.cydevia.alm.shared.rpe.RpeDetails;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeRequestContext;
import com.cydevia.alm.shared.rpe.WidgetActionRequest;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WidgetActionsHandler {

    private final @NotNull RpeModel model;

    private @Nullable JSClientMessageHandler.ISubscriber subscriber;

    /**
     * Static, so request counters are shared across all handlers and editors; a reply is matched
     * against the counter of its element id, whichever instance sent it.
     */
    private final static @NotNull CallbackSynchronizer synchronizer = new CallbackSynchronizer();

    public WidgetActionsHandler(@NotNull RpeModel model) {
        this.model = model;
    }

    /**
     * Returns null when no widget ancestor exists or when the widget id is null or blank, so
     * callers can treat both cases as "not a widget".
     */
    private @Nullable RpeWidgetElementDelegate findWidgetDelegate(@NotNull final HtmlNode target) {
        final HtmlElement widgetElement = findWidgetElement(target);
        if (widgetElement == null) {
            return null;
        }
        // The second argument tells the delegate whether the element is an inline rich-text widget
        // rather than a widget part.
        final RpeWidgetElementDelegate delegate = new RpeWidgetElementDelegate(widgetElement, RichTextInlineWidgetElement.is(widgetElement));
        final String widgetId = delegate.getWidgetId();
        if ((widgetId == null) || (StringUtils.isEmptyTrimmed(widgetId))) {
            return null;
        }
        return delegate;
    }

    /**
     * Accepts either kind of widget container: a widget part or an inline rich-text widget.
     */
    private @Nullable HtmlElement findWidgetElement(@NotNull final HtmlNode target) {
        return (HtmlElement) target.findAncestor(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode element) {
                if ((!RpeWidgetPart.is(element)) && (!RichTextInlineWidgetElement.is(element))) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Finds the nearest element whose data-action-id attribute is not blank; text nodes are
     * skipped because only elements carry attributes.
     */
    private @Nullable HtmlElement findActionElement(@NotNull final HtmlNode target) {
        return (HtmlElement) target.findAncestor(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode element) {
                if (!element.isElement()) {
                    return false;
                }
                if (StringUtils.isEmptyTrimmed(element.asElement().getAttribute().byName("data-action-id"))) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Checks the widget first, then the action element; the browser default is prevented only when
     * both are found, so other clicks inside widgets behave normally.
     */
    public void handle(@NotNull final RichPageEditEvent eventContext, @NotNull HtmlNode target) {
        final RpeWidgetElementDelegate delegate = findWidgetDelegate(target);
        if (delegate == null) {
            // this is not a widget
            return;
        }
        final HtmlElement actionElement = findActionElement(target);
        if (actionElement == null) {
            // this is something else in a widget
            return;
        }
        eventContext.getBasicEvent().preventDefault();
        final Handler handler = new Handler(eventContext.getEventContext(), delegate);
        handler.handleRequest(actionElement);
    }

    /* messages from client-side */

    private void handleMessageImpl(@NotNull RpeEventContext eventContext, @NotNull final WidgetActionMessage message) {
        // The message resolves its own node within the current event context, so it must run
        // inside model.executeInContext (see handleMessage).
        final HtmlNode referenceNode = message.getHtmlNode(eventContext);
        final RpeWidgetElementDelegate delegate = findWidgetDelegate(referenceNode);
        if (delegate == null) {
            // this is not a widget
            return;
        }
        final Handler handler = new Handler(eventContext, delegate);
        // Values from the message replace the defaults; a non-blank actionId here stops
        // handleRequest from reading data-action-id.
        handler.showPopupProgressIndicator = message.showPopupProgressIndicator;
        handler.actionId = message.actionId;
        // Only an element can carry confirmation attributes, so any other node sends at once
        // without a dialog.
        if (referenceNode instanceof HtmlElement) {
            handler.handleRequest((HtmlElement) referenceNode);
        } else {
            handler.sendRequest();
        }
    }

    /* handler */

    private class Handler {

        /**
         * One Handler serves a single action: it holds the event context and widget delegate for
         * that action.
         */
        private final @NotNull RpeEventContext eventContext;

        private final @NotNull RpeWidgetElementDelegate delegate;

        private @Nullable String actionId;

        /**
         * Stays true for clicks; only client messages can turn the progress popup off.
         */
        private boolean showPopupProgressIndicator = true;

        @SuppressWarnings("synthetic-access")
        private Handler(@NotNull RpeEventContext eventContext, @NotNull RpeWidgetElementDelegate delegate) {
            this.eventContext = eventContext;
            // Runs before anything reads the element id, because sendRequest keys its counter by
            // that id.
            synchronizer.assignIdIfEmpty(eventContext, delegate);
            this.delegate = delegate;
        }

        private void handleRequest(@NotNull HtmlElement actionElement) {
            // A blank id from a message also falls back to the element's data-action-id.
            if (StringUtils.isEmptyTrimmed(this.actionId)) {
                this.actionId = actionElement.getAttribute().byName("data-action-id");
            }
            final String message = actionElement.getAttribute().byName("data-confirm-text");
            final String title = actionElement.getAttribute().byName("data-confirm-title");
            // The dialog is skipped only when both text and title are blank; if either is set, it
            // is shown and the missing one becomes an empty string.
            if (StringUtils.isEmptyTrimmed(message) && (StringUtils.isEmptyTrimmed(title))) {
                sendRequest();
                return;
            }

            final SharedConfirmationDialog confirmationDialog = eventContext.getUiContext().create().composite().confirmationDialog(StringUtils.getNotNullTrimmed(message), new Runnable() {

                @Override
                public void run() {
                    sendRequest();
                }
            });
            confirmationDialog.title(StringUtils.getNotNull(title));
            final String confirmButton = actionElement.getAttribute().byName("data-confirm-button");
            if (confirmButton != null && !confirmButton.isEmpty()) {
                confirmationDialog.setConfirmationButtonLabelAndTooltip(confirmButton, null);
            }
            confirmationDialog.addCancelButton(null);
            final String confirmKey = actionElement.getAttribute().byName("data-confirm-key");
            if (!StringUtils.isEmptyTrimmed(confirmKey)) {
                // The key is prefixed, so data-confirm-key="remove" is stored under
                // "widgetAction.remove".
                confirmationDialog.addDontShowAgainCheckbox("widgetAction." + confirmKey);
            }
            // sendRequest runs only from the dialog's confirm callback; cancelling sends nothing.
            confirmationDialog.show(model.getUiProxy(eventContext.getUiContext()));
        }

        /**
         * Combines the page parameters from the model details with the column width the delegate
         * reports for the model target.
         */
        private @NotNull WidgetActionRequest createRequest() {
            final RpeDetails details = model.getDetails();
            final RpeRequestContext requestContext = details.createRequestContext(details.getPageParametesHtml());
            final int columnWidth = delegate.getColumnWidth(eventContext, model.getTarget());
            final RenderingRequest renderingRequest = new RenderingRequest(delegate, requestContext, null, columnWidth);
            return new WidgetActionRequest(actionId, renderingRequest);
        }

        private void sendRequest() {
            final UiContext context = model.getUiContext();
            final String elementId = delegate.getElement().getId();
            // Example: two quick actions on one element get counts 1 and 2; when the first reply
            // arrives, the counter reads 2, so that stale reply is dropped.
            final int count = synchronizer.increaseRequestCounter(elementId);
            RPCExtendedCallback<WidgetActionRequest> callback = new RPCExtendedCallback<WidgetActionRequest>() {

                @Override
                public void callback(WidgetActionRequest result) {
                    if (count == synchronizer.getRequestCount(elementId)) {
                        result.receivedBack(model);
                    }
                }
            };
            // Swaps the plain callback for one tied to a progress popup; the stale-reply check is
            // the same in both.
            if (this.showPopupProgressIndicator) {
                final SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(context.localization().getString("richpages.widget.executing"));
                callback = new RPCExtendedCallback<WidgetActionRequest>(null, rpcPopupPanel, false) {

                    @Override
                    public void callback(WidgetActionRequest result) {
                        if (count == synchronizer.getRequestCount(elementId)) {
                            result.receivedBack(model);
                        }
                    }
                };
            }
            // The request is built here, at send time, so a confirmed action uses the page state
            // from after the dialog.
            context.service().universalService().persistAndLoad(createRequest(), callback);
        }
    }

    /* messages support */

    private void handleMessage(@NotNull final WidgetActionMessage message) {
        // Message handling needs an RpeEventContext, which it gets only from the model's
        // executeInContext.
        model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            @Override
            public void run(@NotNull RpeEventContext eventContext) {
                handleMessageImpl(eventContext, message);
            }
        });
    }

    /**
     * Does nothing if already subscribed, so repeated calls never register a second listener.
     */
    public void subscribe() {
        if (this.subscriber != null) {
            return;
        }
        this.subscriber = new JSClientMessageHandler.ISubscriber<WidgetActionMessage>() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void message(WidgetActionMessage message) {
                // An IllegalStateException from handling drops that message without affecting
                // later ones.
                try {
                    handleMessage(message);
                } catch (IllegalStateException e) {
                    // silently ignore the request
                }
            }
        };
        JSClientMessageHandler.getInstance().subscribe(WidgetActionMessage.topic, this.subscriber);
    }

    public void unSubscribe() {
        if (this.subscriber == null) {
            return;
        }
        JSClientMessageHandler.getInstance().unsubscribe(WidgetActionMessage.topic, this.subscriber);
        // Cleared so that a later subscribe can attach a fresh listener.
        this.subscriber = null;
    }
}
