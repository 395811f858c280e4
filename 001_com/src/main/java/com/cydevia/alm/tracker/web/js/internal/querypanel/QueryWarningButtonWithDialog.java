/*
 * Shows a warning icon button that stays hidden until showWarningButton gets a non-null reset
 * context, and lets the user choose whether the query is reset when that context switches.
 * Clicking the icon builds a dialog whose message depends on the stored context. "Always reset"
 * saves true for that context and asks the server, through DefaultQueryRequest, for the default
 * query of the supplied scope, then hands the result to DefaultQueryData. "Always keep" saves
 * false and closes at once. getUiProxy must run before showWarningButton, and showWarningButton
 * before any click, because both later steps use fields those calls set.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.internal.server.navigation.TopicDataProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryWarningButtonWithDialog implements HasUiProxy {

    private static final String RESET_QUERY_BUTTON_STYLE = "cydevia-BubblePanel-GeneralButton";

    /**
     * Context from the last non-null showWarningButton call; it picks the dialog text and which
     * reset preference is written.
     */
    protected QPBlockBubbleWI.ResetQueryContext propertyContext;

    private SharedButton resetQueryButton;
    /**
     * Set by showWarningButton; it supplies the scope for the server request and receives the
     * loaded query.
     */
    private DefaultQueryData defaultQueryData;

    private SharedRpcAwarePanel rpcPanel;
    private SharedButton resetButton;
    private SharedDialog dialog;

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        context.create().composite().horizontalPanel();

        // Each click calls openDialog, which builds a new dialog and replaces the dialog, rpcPanel
        // and resetButton fields.
        resetQueryButton = context.create().button().plain().addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                openDialog(context);
            }
        }).setIcon("/cydevia/ria/images/alert_grey.png").setStylePrimaryName(RESET_QUERY_BUTTON_STYLE).setTitle(context.localization().getString("bubblePanel.resetQueryButton.tooltip"));
        // Hidden until showWarningButton is given a non-null context.
        resetQueryButton.setVisible(false);

        return resetQueryButton;
    }

    public void hide() {
        resetButton.setVisible(false);
    }

    private void openDialog(@NotNull final UiContext context) {
        dialog = context.create().composite().dialog().title(context.localization().getString("bubblePanel.resetQueryDialog.title"));

        rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        SharedPanel verticalPanel = context.create().composite().verticalPanel();
        verticalPanel.add(context.create().simple().htmlLabel(getText(context)));
        rpcPanel.setContent(verticalPanel);

        dialog.setContent(rpcPanel);

        resetButton = dialog.addButton(context.localization().getString("bubblePanel.resetQueryDialog.button.alwaysReset"), false).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                setPropertyAndPerformLoadAction(true, context);
            }
        });

        dialog.addButton(context.localization().getString("bubblePanel.resetQueryDialog.button.alwaysKeep"), true).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                setPropertyAndPerformLoadAction(false, context);
            }
        });

        dialog.setWidth(610);
        dialog.setHeight(200);
        dialog.setResizeable(false);
        dialog.addButtonSeparator(25);
        // Cancel has no handler, so neither the stored preference nor the warning button's
        // visibility changes.
        dialog.addButton(context.localization().getString("definition.cancel"), true);
        dialog.show(null);
    }

    /**
     * Maps the reset context to its localized message; any other constant leaves the empty string.
     */
    @NotNull
    private String getText(UiContext context) {
        String text = "";
        switch (propertyContext) {
        case CONTEXT:
            text = context.localization().getString("bubblePanel.resetQueryDialog.resetWhenProjectSwitched");
            break;
        case TOPIC:
            text = context.localization().getString("bubblePanel.resetQueryDialog.resetWhenTopicSwitched");
            break;
        case SUB_TOPIC:
            text = context.localization().getString("bubblePanel.resetQueryDialog.resetWhenSubTopicSwitched");
            break;
        default:
            break;
        }
        return text;
    }

    /**
     * Writes the choice into the user property for the current context and hides the warning
     * button. With reset true the dialog stays open until the default query has loaded; with false
     * it closes immediately.
     */
    private void setPropertyAndPerformLoadAction(boolean reset, @NotNull UiContext context) {
        context.uiData().getProperties().getResetQuerySwitched(propertyContext).set(reset);
        resetQueryButton.setVisible(false);
        if (reset) {
            loadDefaultQuery(context);
        } else {
            dialog.close();
        }
    }

    private void loadDefaultQuery(@NotNull UiContext context) {
        DefaultQueryRequest request = new DefaultQueryRequest();
        request.scope = defaultQueryData.getScope();

        // Disabled so the request cannot be sent twice while the call is still running.
        resetButton.setEnabled(false);

        // The callback gets back the request object, now holding defaultQuery as computed by
        // initialize on the server.
        context.service().universalService().initialize(request, new RPCWidgetCallback<DefaultQueryRequest>(null, rpcPanel, false) {

            @Override
            public void callback(DefaultQueryRequest result) {
                dialog.close();

                defaultQueryData.setQueryParameter(result.defaultQuery);
            }

        });
    }

    /**
     * A null context hides the button but keeps the previously stored propertyContext;
     * defaultQueryData is replaced on every call.
     */
    public void showWarningButton(@Nullable QPBlockBubbleWI.ResetQueryContext context, @NotNull DefaultQueryData defaultQueryData) {
        this.defaultQueryData = defaultQueryData;
        if (context != null) {
            propertyContext = context;
        }
        resetQueryButton.setVisible(context != null);
    }

    public static interface DefaultQueryData {
        @NotNull
        Scope getScope();

        void setQueryParameter(@Nullable String query);
    }

    /**
     * Carries the scope to the server and defaultQuery back. initialize only runs runNN on the
     * scope set by loadDefaultQuery.
     */
    public static class DefaultQueryRequest extends GwtIncompatibleHelper<Scope, Void> implements CanBeInitializedOnServer {
        public Scope scope;

        public String defaultQuery;

        @SuppressWarnings("unused")
        private DefaultQueryRequest() {
        }

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            runNN(scope);
        }

        @Override
        @GwtIncompatible
        public void runNN(@NotNull Scope scope) {
            // The scope must be a ScopeImpl, or the cast throws ClassCastException.
            defaultQuery = TopicDataProvider.getDefaultQueryWithModuleCheck(((ScopeImpl) scope).getOldScope());
        }
    }
}
