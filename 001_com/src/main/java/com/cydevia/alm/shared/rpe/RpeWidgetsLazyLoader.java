/*
 * Runs a rich page's page script on the server, then walks the page layout and requests server
 * rendering for each embedded widget, ignoring responses that arrive too late. An empty or blank
 * script skips the round trip and installs empty details directly. Script responses are numbered
 * with a static counter, so only the newest one triggers widget loading. Widget responses are
 * numbered per element through a shared CallbackSynchronizer. The current RpePageScriptDetails is
 * told each time a widget request is sent or received. A result is applied only while the model is
 * not initializing, still has the target captured at construction, and its view is still attached.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterFactoryImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.parameters.PageParametersFormWidget;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rpe.widget.LivePlanWidget;
import com.cydevia.alm.shared.rpe.widget.LivePlanWidgetBuilder;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeWidgetsLazyLoader {
    /**
     * Static, so all loader instances share it. Each script execution takes the next value, and
     * its result is applied only if that value is still >= this counter. For example, if requests
     * 3 and 4 are in flight, the response for 3 sees counter 4 and is discarded.
     */
    private static int pageScriptRequestCounter;
    @NotNull
    final RpeModel model;
    private String pageParametersHtml;
    @NotNull
    private RpePageScriptDetails originalPageScriptDetails;
    @NotNull
    private final RichTextRenderTarget originalTarget;
    @NotNull
    private static CallbackSynchronizer synchronizer = new CallbackSynchronizer();
    @Nullable
    private final StrictHashSet<RpeWidgetBookmark> widgetsForLoad;

    public RpeWidgetsLazyLoader(@NotNull RpeModel model) {
        this(model, null);
    }

    public RpeWidgetsLazyLoader(@NotNull RpeModel model, @Nullable ImmutableStrictList<RpeWidgetBookmark> widgets) {
        this.model = model;
        // Copying into a hash set turns each isWidgetToSkip check into a set lookup, and duplicate
        // bookmarks collapse into one entry.
        this.widgetsForLoad = widgets == null ? null : new StrictHashSet<>(widgets);
        // Taken from the content model, so widget requests made before any script result use the
        // details the model already had.
        originalPageScriptDetails = model.getContentModel().getPageScriptDetails();
        originalTarget = model.getTarget();

    }

    /**
     * onSuccess receives true when the script was empty, or otherwise the withoutErrors flag of
     * the returned details.
     */
    public interface ScriptExecutionCallback {
        public void onSuccess(boolean executePageScript);

        public void onCancel();
    }

    /**
     * Runs inside an event context without a toolbar update, then either loads widgets at once or
     * sends the script to the server. The callback may be null. It fires once widget requests have
     * been issued, not once the widgets have rendered.
     */
    public void executePageScriptAndLazyLoadWidgets(@Nullable final ScriptExecutionCallback executionCallback) {
        model.getContentModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                executePageScriptAndLazyLoadWidgetsImpl(context, executionCallback);
            }
        });
    }

    private void executePageScriptAndLazyLoadWidgetsImpl(@NotNull RpeEventContext eventContext, @Nullable final ScriptExecutionCallback executionCallback) {
        String pageScript = eventContext.getPageScript().getScript();
        if (StringUtils.isEmptyTrimmed(pageScript)) {
            //Load empty details if pageScript is empty
            setNewDetails(new RpePageScriptDetails());
            // Runs synchronously in the same context, so the widget requests carry the empty
            // details' context key.
            loadWidgetsForAllPartsImpl(eventContext);
            if (executionCallback != null) {
                executionCallback.onSuccess(true);
            }
        } else {
            //load returned details
            pageScriptRequestCounter++;
            final int count = pageScriptRequestCounter;
            // The script is sent with a request context built from the model details and the
            // cached page parameters HTML. Which callback receives the result depends on the
            // target.
            eventContext.getUiContext().service().universalService().<RpePageScriptExecuteRequest> initialize(new RpePageScriptExecuteRequest(pageScript, createRequestContext()),
                    createPageScriptCallback(eventContext, count, executionCallback));
        }
    }

    /**
     * Keeps the content model and this loader pointing at the same details object, so widget
     * requests and drop notifications stay consistent.
     */
    private void setNewDetails(@NotNull RpePageScriptDetails newDetails) {
        model.getContentModel().pageScriptDetails = newDetails;
        originalPageScriptDetails = newDetails;
    }

    @NotNull
    private RPCCallback<RpePageScriptExecuteRequest> createPageScriptCallback(@NotNull RpeEventContext eventContext, final int count, @Nullable final ScriptExecutionCallback executionCallback) {
        // Editor targets get an RpePageScriptRpcCallback built from this loader, the UI context,
        // the request number and the callback. Other targets get an inline callback that calls
        // handleExecutePageScriptResult directly.
        if (model.getTarget() == RichTextRenderTarget.EDITOR) {
            return new RpePageScriptRpcCallback(this, eventContext.getUiContext(), count, executionCallback);
        } else {
            return new RPCCallback<RpePageScriptExecuteRequest>() {
                @Override
                public void callback(RpePageScriptExecuteRequest result) {
                    handleExecutePageScriptResult(count, result, executionCallback);

                }
            };
        }
    }

    void handleExecutePageScriptResult(int count, @NotNull RpePageScriptExecuteRequest result, @Nullable final ScriptExecutionCallback executionCallback) {
        //we should execute this request even if we I will decide to ignore the result
        model.getContentModel().pageScriptDetails.sendDropPageContextRequest(model.getUiContext());
        // Details are replaced even when the result turns out to be stale, so the drop handling
        // below refers to the new details.
        setNewDetails(result.details());
        // All four checks must pass. For example, count 3 against a counter of 4 fails, as does a
        // view that has been detached meanwhile.
        if (!model.isInitializing() && originalTarget == model.getTarget() && count >= pageScriptRequestCounter && model.getView().isStillAttached()) {
            loadWidgetsForAllParts();
            if (executionCallback != null) {
                // Stale results never reach the callback. Fresh results report whether the new
                // details have no errors.
                executionCallback.onSuccess(result.details().withoutErrors());
            }
        } else {
            // No widgets are loaded here; instead, one received response is reported to the newly
            // installed details.
            handleDroppingOfPageContext();
        }
    }

    /**
     * Walks the layout in its own event context without a toolbar update. It then asks the current
     * details to send a drop request unless they are waiting for widgets, passing whether the
     * original target was RP_VIEW.
     */
    private void loadWidgetsForAllParts() {
        model.getContentModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                loadWidgetsForAllPartsImpl(context);
            }
        });
        // Placed after the walk so that widget requests issued during it can be counted first.
        originalPageScriptDetails.sendDropRequestIfNotWaitingForWidgets(model.getUiContext(), originalTarget == RichTextRenderTarget.RP_VIEW);
    }

    private void loadWidgetsForAllPartsImpl(final RpeEventContext eventContext) {
        eventContext.getLayout().visitParts(null, null, new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull RpePart part) {
                loadWidgetsForPart(eventContext, part);
                // Returning true keeps the walk going over the remaining parts.
                return true;
            }
        });
    }

    /**
     * Widget parts are either built on the client (the parameters form and the live plan) or
     * rendered on the server through loadWidget. Simple parts are scanned for inline widgets. Any
     * other part type is ignored.
     */
    public void loadWidgetsForPart(@NotNull RpeEventContext eventContext, @NotNull RpePart part) {
        if (part instanceof RpeWidgetPart) {
            RpeWidgetPart widgetPart = (RpeWidgetPart) part;
            // Built locally only outside edit mode. In edit mode the form falls through to server
            // rendering like any other widget.
            if ("com.cydevia.pageParametersForm".equals(widgetPart.getDelegate().getWidgetId()) && !model.isEdit()) {
                createPageParametersForm(eventContext, widgetPart);
            } else if ("com.cydevia.livePlan".equals(widgetPart.getDelegate().getWidgetId()) && !model.getTarget().isEditor() && !model.getTarget().isPrint()
                    && model.getReference().requestedRevision() == null && model.getUiContext().baselineRevision() == null) {
                createLivePlan(eventContext, widgetPart);
            } else {
                loadWidget(eventContext, widgetPart.getDelegate());
            }
        } else if (part instanceof SimplePart) {
            lazyLoadWidgetsForSimplePart(eventContext, (SimplePart) part);
        }

    }

    /**
     * Resolves the widget's parameters from the form's own definitions and the page's current
     * parameter values, then builds the form into the part's element. The raw casts bridge the
     * generic types of the maps.
     */
    private void createPageParametersForm(@NotNull RpeEventContext eventContext, @NotNull RpeWidgetPart widgetPart) {
        PageParametersFormWidget formWidget = new PageParametersFormWidget();
        Scope scope = model.getDisplayedScope();
        //noinspection unchecked
        ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) eventContext.getPageParameters().get(model.getParameters());
        //noinspection unchecked
        ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) formWidget.getParametersDefinition(new ParameterFactoryImpl(model.getUiContext(), scope));
        StrictMap<String, RichPageParameterInternal> widgetParameters = widgetPart.getDelegate().getParameters(parametersDefinition, scope, pageParameters);
        formWidget.createForm(model, pageParameters, widgetParameters, widgetPart.getElement());
    }

    /**
     * Resolves parameters exactly as createPageParametersForm does, but hands them to
     * LivePlanWidgetBuilder, which builds the UI into the part's element.
     */
    private void createLivePlan(@NotNull RpeEventContext eventContext, @NotNull RpeWidgetPart widgetPart) {
        LivePlanWidget formWidget = new LivePlanWidget();
        Scope scope = model.getDisplayedScope();
        //noinspection unchecked
        ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) eventContext.getPageParameters().get(model.getParameters());
        //noinspection unchecked
        ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) formWidget.getParametersDefinition(new ParameterFactoryImpl(model.getUiContext(), scope));
        StrictMap<String, RichPageParameterInternal> widgetParameters = widgetPart.getDelegate().getParameters(parametersDefinition, scope, pageParameters);
        ReadOnlyStrictMap<String, RichPageParameterInternal> readOnlyWidgetParameters = widgetParameters;
        LivePlanWidgetBuilder livePlanWidgetBuilder = new LivePlanWidgetBuilder(model, readOnlyWidgetParameters, widgetPart.getElement());
        livePlanWidgetBuilder.buildUi();
    }

    private void lazyLoadWidgetsForSimplePart(@NotNull final RpeEventContext eventContext, @NotNull SimplePart part) {
        // The selector serves only as a walker. It loads each inline widget it meets and always
        // returns false, so no node is ever selected and the search never stops early.
        part.findRichTextContentNode(new ModelNodeSelector<RichTextNode>() {
            @Override
            public boolean matches(@NotNull RichTextNode node) {
                if (node instanceof RichTextInlineWidgetElement) {
                    RichTextInlineWidgetElement element = (RichTextInlineWidgetElement) node;
                    loadWidget(eventContext, element.getDelegate());
                }
                return false;
            }
        });

    }

    /**
     * Returns true only when a filter was given and the delegate's bookmark is not in it. Without
     * a filter nothing is skipped.
     */
    boolean isWidgetToSkip(@NotNull RpeWidgetElementDelegate delegate) {
        if (widgetsForLoad != null && !widgetsForLoad.contains(delegate.getBookmark())) {
            return true;
        }
        return false;
    }

    /**
     * Sends one rendering request for a widget element. Its response is applied in a normal
     * context only if it is the newest one for that element and the model is still in the same
     * state.
     */
    public void loadWidget(@NotNull final RpeEventContext eventContext, @NotNull RpeWidgetElementDelegate delegate) {
        if (isWidgetToSkip(delegate)) {
            return;
        }
        delegate.showLoadingIndicator();
        // The element id keys both the request counter and the height cache, so it must exist
        // before either is used.
        synchronizer.assignIdIfEmpty(eventContext, delegate);
        final HtmlElement element = delegate.getElement();
        // Reapplies a height remembered from an earlier load of the same element, if there is one.
        model.getDetails().getSizesCache().setRememberedHeight(element);
        final String elementId = ObjectUtils.notNull(element.getId());
        // For example, two reloads of element w1 get counts 1 and 2. When the first response
        // arrives, the stored count is 2, so that response is dropped.
        final int count = synchronizer.increaseRequestCounter(elementId);
        // Records an outstanding response on the current details. The callback balances it through
        // handleDroppingOfPageContext.
        originalPageScriptDetails.requestWasSent();
        eventContext.getUiContext().service().universalService().<RenderingRequest> initialize(createRequest(eventContext, delegate), new RPCCallback<RenderingRequest>() {
            @Override
            public void callback(final RenderingRequest result) {
                // Called before the staleness check, so every response, stale or not, is counted
                // as received.
                handleDroppingOfPageContext();
                if (model.isInitializing() || originalTarget != model.getTarget() || count < synchronizer.getRequestCount(elementId) || !model.getView().isStillAttached()) {
                    return;
                }
                model.getContentModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        result.receivedBack(context, model);
                    }
                });
            }
        });
    }

    /**
     * Reports one received widget response to the current details, passing whether the original
     * target was RP_VIEW.
     */
    private void handleDroppingOfPageContext() {
        originalPageScriptDetails.requestWasReceived(model.getUiContext(), originalTarget == RichTextRenderTarget.RP_VIEW);
    }

    @NotNull
    private RenderingRequest createRequest(@NotNull RpeEventContext eventContext, @NotNull RpeWidgetElementDelegate delegate) {
        int columnWidth = delegate.getColumnWidth(eventContext, model.getTarget());
        // Carries the delegate, the request context, the current details' page context key, and
        // the column width computed for the current target.
        return new RenderingRequest(delegate, createRequestContext(), originalPageScriptDetails.pageContextKey, columnWidth);
    }

    @NotNull
    private RpeRequestContext createRequestContext() {
        return model.getDetails().createRequestContext(getPageParametesHtml());
    }

    /**
     * Computed once from the model details and cached for this loader's lifetime. Later requests
     * reuse the first value.
     */
    @NotNull
    private String getPageParametesHtml() {
        if (pageParametersHtml == null) {
            pageParametersHtml = model.getDetails().getPageParametesHtml();
        }
        return pageParametersHtml;

    }
}
