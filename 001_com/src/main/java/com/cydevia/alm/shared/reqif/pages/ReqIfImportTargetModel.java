/*
 * Lets the user map the specifications in an uploaded ReqIF package to target spaces and
 * documents. getUiProxy must run first: it creates the panel and stores the UiContext, and
 * getContext throws without it. registerNextDisabledListener must also come before the load
 * finishes, since the callbacks call the stored listener without a null check. initialize loads
 * the package content, shows the widget of the returned SpecificationListData, and lets its row
 * validation enable or block Next. next saves the configurations through that list data and
 * advances only if the save reports success.
 */
package com.cydevia.alm.shared.reqif.pages;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.reqif.ReqIfServiceAsync;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.SpecificationListData;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Page where the user should select mapping of the requirement specifications to a Cydevia project space and documents.
 *
 * @see SpecificationListData
 * @see SpecificationConfigurationsData
 */
public class ReqIfImportTargetModel implements WizardPage {

    /**
     * This configurations object is handed to the list data when its rows are initialized.
     */
    @NotNull
    private final SpecificationConfigurationsData configurations;
    /**
     * An optional hint that is passed through unchanged to initializeRows.
     */
    @Nullable
    private final String spaceHint;
    private ICallback<String> nextDisabledCallback;
    private SharedRpcAwarePanel rpcAwarePanel;
    /**
     * Stays null until loading succeeds, and next dereferences it, so Next must not be pressed
     * before the content has arrived.
     */
    private SpecificationListData specificationListData;
    @NotNull
    private final String reqIfPackage;
    /**
     * Set only on the first getUiProxy call, together with the panel.
     */
    private UiContext uiContext;

    public ReqIfImportTargetModel(@Nullable final String spaceHint, @NotNull final String reqIfPackage,
            @NotNull final SpecificationConfigurationsData configurations) {
        this.configurations = configurations;
        this.spaceHint = spaceHint;
        this.reqIfPackage = reqIfPackage;
    }

    @Override
    public void initialize() {
        final ReqIfServiceAsync service = getContext().service().reqIfService();
        // Loads the content of the package named by reqIfPackage for the current project, with
        // progress and errors shown on the panel.
        service.loadReqIfContent(getContext().currentProjectId(), this.reqIfPackage, new RPCWidgetCallback<SpecificationListData>(null,
                this.rpcAwarePanel, true) {
            @Override
            public void callback(final SpecificationListData result) {
                ReqIfImportTargetModel.this.specificationListData = result;
                ReqIfImportTargetModel.this.rpcAwarePanel.setContent(result.getUiProxy(ReqIfImportTargetModel.this.uiContext));
                result.initializeRows(ReqIfImportTargetModel.this.configurations, ReqIfImportTargetModel.this.spaceHint, new ICallback<Boolean>() {
                    @Override
                    public void callback(final Boolean valid) {
                        // A valid state sends a null message, which leaves Next enabled; an
                        // invalid state sends the nextDisabled text, which blocks it.
                        if (valid) {
                            ReqIfImportTargetModel.this.nextDisabledCallback.callback(null);
                        } else {
                            ReqIfImportTargetModel.this.nextDisabledCallback.callback(ReqIfImportTargetModel.this.uiContext.localization().getString(
                                    "dialog.reqif.importTarget.nextDisabled"));
                        }
                    }
                });
                // Runs after initializeRows returns, so any validity result reported synchronously
                // inside initializeRows is replaced by this loading message; results reported
                // later replace it in turn.
                ReqIfImportTargetModel.this.nextDisabledCallback.callback(ReqIfImportTargetModel.this.uiContext.localization().getString(
                        "dialog.reqif.importTarget.loadingConfiguration"));
            }
        });
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // Guarded so that the panel and the context are created together only once, and repeated
        // calls return the same widget.
        if (this.rpcAwarePanel == null) {
            this.rpcAwarePanel = context.create().composite().rpcAwarePanel()
                    .setPanelBackground(SharedRpcAwarePanelBackground.White);
            this.uiContext = context;
        }
        return this.rpcAwarePanel;
    }

    @Override
    public void next(@NotNull final ICallback<Integer> stepByPagesCallback) {
        // Progress stays visible until createOrUpdateConfigurations reports back.
        this.rpcAwarePanel.showProgress();
        this.specificationListData.createOrUpdateConfigurations(new ICallback<Boolean>() {

            @Override
            public void callback(final Boolean value) {
                // true steps forward one page, and false steps 0, keeping the user on this page.
                stepByPagesCallback.callback(value.booleanValue() ? 1 : 0);
                ReqIfImportTargetModel.this.rpcAwarePanel.hideProgress();
                // After a failed save, Next is re-enabled so the user can correct the mapping and
                // try again.
                if (!value) {
                    ReqIfImportTargetModel.this.nextDisabledCallback.callback(null);
                }
            }
        });
    }

    /**
     * Gives initialize access to the context and fails fast with a clear message if getUiProxy has
     * not run yet.
     */
    private UiContext getContext() {
        if (this.uiContext == null) {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return this.uiContext;
    }

    @Override
    public void registerNextDisabledListener(@NotNull final ICallback<String> nextDisabledCallback) {
        // Stored without a guard and used directly by initialize and next.
        this.nextDisabledCallback = nextDisabledCallback;
    }

    @Override
    public void registerBackListener(@NotNull final ICallback<Integer> backByPagesCallback) {
        // do nothing
    }

    @Override
    public void cancel(@NotNull final ICallback<Boolean> cancelCallback) {
        // Cancelling is always allowed.
        cancelCallback.callback(true);
    }

    @Nullable
    @Override
    public String getNextLabel(@NotNull final UiContext context) {
        // Returns null and supplies no custom label for Next.
        return null;
    }

    @Nullable
    @Override
    public IHTMLJsWidget getAdditionalToolbarContent(@NotNull final UiContext context, @NotNull final ICallback<Integer> gotoStepCallback) {
        // This page adds no extra toolbar content.
        return null;
    }
}
