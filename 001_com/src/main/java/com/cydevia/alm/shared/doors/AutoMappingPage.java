/*
 * Runs a wizard step that asks the server, once per specification configuration, for that module's
 * DOORS metadata together with the project's Cydevia metadata, then builds an auto-configuration
 * details view. getUiProxy creates the inner View lazily, and every later step reaches it through
 * getView. initialize gives each configuration a DoorsMetadataLoader and a shared done callback,
 * and the countdown in that callback triggers loadingMetadataDone. The Next state comes from two
 * flags, metadata loaded and details valid: a tooltip string is sent while either is false, and
 * null once both are true. Both next and the toolbar button apply the mapping through
 * applyAutomapping, then step forward two pages or one page.
 */
package com.cydevia.alm.shared.doors;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.server.reqif.SpecificationConfigurationConverter;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConfiguration;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnectionReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.MetadataLoader;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.autoconfiguration.AutoConfigurationDefaultsView;
import com.cydevia.alm.shared.reqif.autoconfiguration.AutoConfigurationDetailsView;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard page that loads DOORS and Cydevia metadata for every selected specification
 * configuration, then shows the auto-configuration details view. getUiProxy must be called before
 * any other method that touches the view, because getView throws until then.
 */
public class AutoMappingPage implements WizardPage {

    private static final long serialVersionUID = 1L;
    // @formatter:off
    public static final String AutoConfigurationDetailsView_DEBUG_ID = AutoMappingPage.class + "AutoConfigurationDetailsView_DEBUG_ID_1";

    // @formatter:on

    public static class MetadataRequest implements CanBeInitializedOnServer {

        /**
         * The client creates the request with these three fields set. Its initialize runs on the
         * server and fills metadataResult, and the RPC callback in
         * DoorsMetadataLoader.loadMetadata reads that result back from the returned request.
         */
        private String projectId;
        private String doorsModuleId;
        private DoorsConnectionReference connection;
        /**
         * Stays null until initialize has run, and getMetadataResult refuses to return it before
         * then.
         */
        private @Nullable MetadataResult metadataResult;

        private MetadataRequest() {
            // serialization
        }

        public MetadataRequest(@NotNull String projectId, @NotNull String doorsModuleId, @NotNull DoorsConnectionReference connection) {
            this.projectId = projectId;
            this.doorsModuleId = doorsModuleId;
            this.connection = connection;
        }

        /**
         * Throws IllegalStateException instead of returning null, so a request that was never
         * initialized fails at the point of reading.
         */
        public @NotNull MetadataResult getMetadataResult() {
            if (metadataResult == null) {
                throw new IllegalStateException("MetadataRequest must be initialized on server first!");
            }
            return notNull(metadataResult);
        }

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            // Loads DOORS metadata for the given module and adapts it to the shared Metadata type,
            // pairing it with the project's Cydevia metadata.
            Metadata doorsMetadata = SpecificationConfigurationConverter.adapt(connection.get(transaction).loadMetadata(doorsModuleId));
            // Each MetadataRequest loads the project's Cydevia metadata again, next to the DOORS
            // metadata for its own module.
            Metadata cydeviaMetadata = transaction.doors().loadCydeviaMetadata(projectId);
            // The constructor takes the Cydevia metadata first and the DOORS metadata second.
            metadataResult = new MetadataResult(cydeviaMetadata, doorsMetadata);
        }
    }

    /**
     * Server request that loads only the project's Cydevia metadata.
     * DoorsMetadataLoader.loadCydeviaMetadata sends it.
     */
    public static class CydeviaMetadataRequest implements CanBeInitializedOnServer {

        private String projectId;
        private @Nullable Metadata cydeviaMetadata;

        private CydeviaMetadataRequest() {
            // serialization
        }

        public CydeviaMetadataRequest(@NotNull String projectId) {
            this.projectId = projectId;
        }

        public @Nullable Metadata getCydeviaMetadata() {
            if (cydeviaMetadata == null) {
                throw new IllegalStateException("CydeviaMetdataRequest must be initialized on server first!");
            }
            return cydeviaMetadata;
        }

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            cydeviaMetadata = transaction.doors().loadCydeviaMetadata(projectId);
        }
    }

    /**
     * Adapts one configuration and the DOORS connection to the MetadataLoader interface. Each load
     * call becomes a universalService request, and its result goes to the given AsyncCallback
     * through onSuccess. It reaches the page's View through getView, so it works only after
     * getUiProxy has been called.
     */
    private final class DoorsMetadataLoader implements MetadataLoader {
        @Override
        public void loadCydeviaMetadata(@NotNull final AsyncCallback<Metadata> callback) {
            getView().uiContext.service().universalService().initialize(
                    new CydeviaMetadataRequest(getView().uiContext.currentProjectId()),
                    new RPCCallback<CydeviaMetadataRequest>() {

                        @Override
                        public void callback(CydeviaMetadataRequest result) {
                            callback.onSuccess(result.getCydeviaMetadata());
                        }
                    });
        }

        private final @NotNull
        SpecificationConfigurationData specificationConfigurationData;
        private final @NotNull
        DoorsConnectionReference connection;

        public DoorsMetadataLoader(@NotNull SpecificationConfigurationData specificationConfigurationData, @NotNull DoorsConnectionReference connection) {
            this.specificationConfigurationData = specificationConfigurationData;
            this.connection = connection;
        }

        @Override
        public void loadMetadata(@NotNull final AsyncCallback<MetadataResult> callback) {
            // The DOORS module id is the specification id of the configuration's ReqIF
            // configuration. notNull requires it to be set before the request is built.
            getView().uiContext.service().universalService()
                    .initialize(
                            new MetadataRequest(getView().uiContext.currentProjectId(),
                                    notNull(specificationConfigurationData.getReqIfConfiguration().getSpecificationId()), connection),
                            new RPCCallback<MetadataRequest>() {

                                @Override
                                public void callback(MetadataRequest result) {
                                    callback.onSuccess(result.getMetadataResult());
                                }
                            });
        }
    }

    private final @NotNull
    SpecificationConfigurationsData specificationConfigurations;
    private final @NotNull
    DoorsConfiguration doorsConfiguration;
    /**
     * Set by registerNextDisabledListener. It receives the loading tooltip while Next should stay
     * off, and null once isMetadataLoad and isValid are both true.
     */
    private @Nullable
    ICallback<String> nextDisabledCallback;
    /**
     * Created by the first getUiProxy call and never replaced. getView throws while it is null.
     */
    private @Nullable
    AutoMappingPage.View view;
    /**
     * Last result reported by the details view's validation listener.
     */
    private boolean isValid;
    /**
     * Becomes true in loadingMetadataDone and is not reset anywhere in this class.
     */
    private boolean isMetadataLoad;
    /**
     * Assigned in getAdditionalToolbarContent. If the wizard never asks for toolbar content it
     * stays null, and loadingMetadataDone then skips enabling it.
     */
    private @Nullable
    SharedButton viewConfigurationDetailsToolbarButton;

    /**
     * Non-static inner class, so it can read specificationConfigurations and write the page's
     * isValid flag. It holds the panel returned as the UI proxy and, after createContent, the
     * details view.
     */
    private class View {

        private @Nullable
        AutoConfigurationDetailsView autoConfigurationDetailsView;
        private @NotNull
        UiContext uiContext;
        private @NotNull
        SharedRpcAwarePanel content;

        protected View(@NotNull UiContext context) {
            this.uiContext = context;
            content = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).setWidth(300)
                    .addStyleName("cydevia-reqif-autoConfigurationDialog");
        }

        /**
         * Called only from loadingMetadataDone, after every configuration has reported. It builds
         * the defaults view from all configurations and passes that view's detail parts to the
         * details view.
         */
        public void createContent() {
            AutoConfigurationDefaultsView autoConfigurationDefaultView = new AutoConfigurationDefaultsView(uiContext, specificationConfigurations);

            autoConfigurationDetailsView = AutoConfigurationDetailsView.createView(uiContext, autoConfigurationDefaultView.getDetailParts(), false);

            // The listener is registered before enableValidation. Each result stores isValid and
            // then re-evaluates the Next state.
            notNull(autoConfigurationDetailsView).registerValidationListener(new ICallback<Boolean>() {
                @Override
                public void callback(Boolean valid) {
                    AutoMappingPage.this.isValid = valid;
                    validateNextButton();
                }
            });

            notNull(autoConfigurationDetailsView).enableValidation();

            // The details view content, tagged with the debug id, becomes the panel's content.
            content.setContent(notNull(autoConfigurationDetailsView).getContent().ensureDebugId(AutoConfigurationDetailsView_DEBUG_ID));
        }

        public void showProgress() {
            content.showProgress();
        }

        public void hideProgress() {
            content.hideProgress();
        }

    }

    public AutoMappingPage(@NotNull SpecificationConfigurationsData specificationConfigurations, @NotNull DoorsConfiguration doorsConfiguration) {
        this.specificationConfigurations = specificationConfigurations;
        this.doorsConfiguration = doorsConfiguration;
    }

    @Override
    public @NotNull
    SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The view is created with the first context only. Later calls return the same panel, even
        // when a different context is passed.
        if (view == null) {
            view = new View(context);
        }
        return getView().content;
    }

    @Override
    public void initialize() {
        // Shows progress and disables Next with the loading tooltip before any request is sent.
        getView().showProgress();
        if (nextDisabledCallback != null) {
            nextDisabledCallback.callback(getView().uiContext.localization().getString("administration.doorsautomapping.loadingMetadataTooltip"));
        }
        DoorsConnectionReference connection = doorsConfiguration.getConnection();
        // A missing connection throws IllegalStateException before any configuration is started.
        if (connection == null) {
            throw new IllegalStateException("DoorsConnectionReference is not initialized.");
        }
        StrictList<? extends SpecificationConfigurationData> configurations = specificationConfigurations.getConfigurations();
        // Counter is held in a one-element array so the anonymous callback can decrement it. When
        // it reaches zero, every configuration has reported back. With an empty list there is
        // nothing to wait for, so loadingMetadataDone runs at once.
        final int[] waitingFor = { configurations.size() };
        if (waitingFor[0] == 0) {
            loadingMetadataDone();
            return;
        }
        // One callback is shared by all configurations. With three configurations the counter goes
        // 3, 2, 1, 0, and loadingMetadataDone runs only on the third call.
        ICallback<Void> doneCallback = new ICallback<Void>() {
            @Override
            public void callback(Void arg) {
                waitingFor[0]--;
                if (waitingFor[0] == 0) {
                    loadingMetadataDone();
                }
            }
        };
        for (SpecificationConfigurationData configuration : configurations) {
            MetadataLoader metadataLoader = new DoorsMetadataLoader(configuration, connection);

            // For each configuration, in this order: its getUiProxy is called with the page
            // context (the widget it returns is discarded), then initialize receives the loader
            // and the done callback, then loadMetadata starts the request.
            configuration.getUiProxy(getView().uiContext);
            configuration.initialize(metadataLoader, getView().uiContext.currentProjectId(), true, doneCallback);
            configuration.loadMetadata();
        }
    }

    /**
     * Sends null only when both flags are true; otherwise it sends the loading tooltip. For
     * example, isMetadataLoad true and isValid false gives one tooltip call. With both flags false
     * the tooltip is sent twice.
     */
    private void validateNextButton() {
        if (nextDisabledCallback != null) {
            if (isMetadataLoad && isValid) {
                nextDisabledCallback.callback(null);
            }

            if (!isValid) {
                notNull(nextDisabledCallback).callback(getView().uiContext.localization().getString("administration.doorsautomapping.loadingMetadataTooltip"));
            }

            if (!isMetadataLoad) {
                notNull(nextDisabledCallback).callback(getView().uiContext.localization().getString("administration.doorsautomapping.loadingMetadataTooltip"));
            }

        }
    }

    /**
     * isMetadataLoad is set only after createContent, so a validation result fired during
     * createContent still leaves Next disabled. The validateNextButton call that follows then
     * evaluates both flags together.
     */
    private void loadingMetadataDone() {
        getView().hideProgress();
        getView().createContent();
        isMetadataLoad = true;
        validateNextButton();
        // Once loading is done the toolbar button is enabled, and its loading tooltip is replaced
        // with the details tooltip.
        if (viewConfigurationDetailsToolbarButton != null) {
            viewConfigurationDetailsToolbarButton.setEnabled(true);
            notNull(viewConfigurationDetailsToolbarButton).setTitle(
                    getView().uiContext.localization().getString("administration.doorsautomapping.viewConfigurationDetailsButtonTooltip"));
        }
    }

    /**
     * Needs createContent to have run, otherwise notNull on the details view fails. The caller's
     * callback is passed to the RPCCallback constructor, and on success the caller's callback gets
     * onSuccess(null).
     */
    public void applyAutomapping(final @NotNull RPCCallback<Void> applyAutomappingCallback) {
        notNull(getView().autoConfigurationDetailsView).changeModel(new RPCCallback<Void>(applyAutomappingCallback) {
            @Override
            public void callback(Void result) {
                applyAutomappingCallback.onSuccess(null);
            }
        });
    }

    /**
     * Shows progress, applies the mapping and then moves forward two pages, where the toolbar
     * button moves forward one.
     */
    @Override
    public void next(final @NotNull ICallback<Integer> stepByPagesCallback) {
        getView().showProgress();
        applyAutomapping(new RPCCallback<Void>() {
            @Override
            public void callback(Void result) {
                stepByPagesCallback.callback(2);
            }
        });

    }

    @Override
    public void registerNextDisabledListener(@NotNull ICallback<String> nextDisabledCallback) {
        this.nextDisabledCallback = nextDisabledCallback;
    }

    @Override
    public void registerBackListener(@NotNull ICallback<Integer> backByPagesCallback) {
    }

    /**
     * Always confirms the cancellation at once with TRUE.
     */
    @Override
    public void cancel(@NotNull ICallback<Boolean> cancelCallback) {
        cancelCallback.callback(Boolean.TRUE);
    }

    @Override
    public @Nullable
    String getNextLabel(@NotNull UiContext context) {
        // Next is labeled with the start-import button title.
        return context.localization().getString("administration.doorsimport.startImportButtonTitle");
    }

    /**
     * Builds a button that applies the mapping and then moves forward one page. It starts disabled
     * with the loading tooltip until loadingMetadataDone enables it. The button is kept in a
     * field, so the most recent call's button is the one loadingMetadataDone updates.
     */
    @Override
    public @Nullable
    IHTMLJsWidget getAdditionalToolbarContent(@NotNull UiContext context, final @NotNull ICallback<Integer> stepByPagesCallback) {
        SharedButton toolbarButton = context.create().button().plain()
                .setLabel(context.localization().getString("administration.doorsautomapping.viewConfigurationDetailsButtonTitle"))
                .setStylePrimaryName("cydevia-CustomizeColumns-AddCustomFieldIdButton");
        toolbarButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Disabled when clicked and shows progress while the apply call runs. Nothing in
                // this handler enables it again.
                notNull(viewConfigurationDetailsToolbarButton).setEnabled(false);
                getView().showProgress();

                applyAutomapping(new RPCCallback<Void>() {
                    @Override
                    public void callback(Void arg) {
                        stepByPagesCallback.callback(1);
                    }
                });
            }
        });
        toolbarButton.setEnabled(false);
        toolbarButton.setTitle(context.localization().getString("administration.doorsautomapping.loadingMetadataTooltip"));
        viewConfigurationDetailsToolbarButton = toolbarButton;

        // The shared button is cast to ClientWidget so its GWT widget can be unwrapped and wrapped
        // in an HTMLJsGwtWidget for the toolbar.
        Widget gwtWidget = ((ClientWidget) toolbarButton).getGwtWidget();
        return new HTMLJsGwtWidget(gwtWidget);
    }

    /**
     * Guard used by every View access. It throws until getUiProxy has created the view.
     */
    private @NotNull
    AutoMappingPage.View getView() {
        if (view == null) {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return notNull(view);
    }
}
