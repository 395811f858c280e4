/*
 * Loads, in one server request, a DOORS project's module tree and the stored specification
 * configurations for all of its module leaves, then shows them in a SpecificationTreeContainer.
 * getUiProxy stores the context and creates the panel once. initialize sends the request and fills
 * the panel on success, and next passes the shared SpecificationConfigurationsData to the
 * container's prepareConfigurationsForNextPage before moving one page forward. Next is disabled
 * with a loading message while the request runs and enabled with null once the content is set.
 */
package com.cydevia.alm.shared.doors;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConfiguration;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsProjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.doors.IDoorsProject;
import com.cydevia.synchronizer.proxy.doors.ProjectNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigureModulesPage implements WizardPage {

    private static final long serialVersionUID = 1L;
    // @formatter:off
    public static final String ConfigureModulesView_DEBUG_ID = ConfigureModulesPage.class + "ConfigureModulesPageView_DEBUG_ID";
    // @formatter:on

    public static class LoadConfigurationsRequest implements CanBeInitializedOnServer {

        private String projectId;
        private DoorsProjectReference doorsProject;
        /**
         * Created empty by the public constructor and filled by initialize on the server.
         */
        private StrictList<SpecificationConfigurationData> configurations;
        /**
         * Stays null until initialize runs. The getter returns it without a check.
         */
        private StrictList<SpecificationTreeItem> specificationItems;

        private LoadConfigurationsRequest() {
            // serialization
        }

        public LoadConfigurationsRequest(@NotNull String projectId, @NotNull DoorsProjectReference doorsProject) {
            this.projectId = projectId;
            this.doorsProject = doorsProject;
            this.configurations = new StrictListImpl<>();
        }

        public @NotNull StrictList<SpecificationConfigurationData> getConfigurations() {
            return this.configurations;
        }

        public @NotNull StrictList<SpecificationTreeItem> getSpecificationItems() {
            return this.specificationItems;
        }

        /**
         * Loads the project content, converts it into tree items and collects the ids of every
         * module leaf across all items. It then loads the configurations for those ids through the
         * project's connection and converts each one.
         */
        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            IDoorsProject project = doorsProject.get(transaction);
            ProjectNode projectNode = project.loadContent();
            SpecificationTreeConverter converter = new SpecificationTreeConverter();
            specificationItems = converter.convert(transaction, projectId, projectNode);

            StrictList<String> ids = new StrictListImpl<String>();
            for (SpecificationTreeItem item : specificationItems) {
                for (SpecificationTreeLeaf leaf : item.getAllModuleLeafItems()) {
                    ids.add(leaf.getId());
                }
            }

            for (SpecificationConfiguration configuration : doorsProject.connection().get(transaction).loadConfigurations(projectId, ids.asList())) {
                SpecificationConfigurationData configurationConverted = transaction.doors().getSpecificationConfigurationConverter().convert(configuration);
                // Every loaded configuration is marked for import before it is added.
                configurationConverted.setForImport(true);
                configurations.add(configurationConverted);
            }
        }
    }

    private DoorsConfiguration doorsConfiguration;
    private SpecificationConfigurationsData specificationConfigurations;
    /**
     * Set by getUiProxy. getContext throws while it is null.
     */
    private @Nullable
    UiContext uiContext;
    private @Nullable
    SharedRpcAwarePanel rpcAwarePanel;
    private @Nullable
    ICallback<String> nextDisabledCallback;
    /**
     * Created only in the RPC success callback. getSpecificationTreeContainer fails through
     * notNull before then, so next depends on loading having finished.
     */
    private @Nullable
    SpecificationTreeContainer specificationTreeContainer;

    @SuppressWarnings("unused")
    private ConfigureModulesPage() {
        // called by serialization
    }

    public ConfigureModulesPage(@NotNull DoorsConfiguration doorsConfiguration, @NotNull SpecificationConfigurationsData specificationConfigurations) {
        this.doorsConfiguration = doorsConfiguration;
        this.specificationConfigurations = specificationConfigurations;
    }

    @Override
    public @NotNull
    SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The context is replaced on every call, but the panel is created only on the first call.
        this.uiContext = context;
        if (this.rpcAwarePanel == null) {
            this.rpcAwarePanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        }
        return notNull(this.rpcAwarePanel);
    }

    @Override
    public void initialize() {
        final UiContext context = getContext();
        String projectId = getContext().currentProjectId();
        if (nextDisabledCallback != null) {
            nextDisabledCallback.callback(context.localization().getString("administration.doorsconnector.configuremodules.loading"));
        }
        DoorsProjectReference projectReference = doorsConfiguration.getProject();
        if (projectReference == null) {
            throw new IllegalStateException("DoorsProjectReference is not initialized.");
        }
        // rpcAwarePanel is non-null here because getContext above already required getUiProxy to
        // have run, and getUiProxy creates the panel.
        context.service().universalService().initialize(new LoadConfigurationsRequest(projectId, projectReference), new RPCWidgetCallback<LoadConfigurationsRequest>(null, rpcAwarePanel, true) {
            @Override
            public void callback(LoadConfigurationsRequest result) {
                // The container receives the Next callback through notNull, so this success path
                // fails if registerNextDisabledListener was never called.
                ConfigureModulesPage.this.specificationTreeContainer =
                        new SpecificationTreeContainer(result.getSpecificationItems(), result.getConfigurations(), notNull(nextDisabledCallback));
                SharedPanel configureModulePanel = context.create().composite().horizontalPanel().ensureDebugId(ConfigureModulesView_DEBUG_ID);
                configureModulePanel.add(getSpecificationTreeContainer().getUiProxy(context));
                notNull(rpcAwarePanel).setContent(configureModulePanel);
                if (nextDisabledCallback != null) {
                    // Next is enabled only after the new content has been placed in the panel.
                    nextDisabledCallback.callback(null);
                }
            }
        });
    }

    private UiContext getContext() {
        if (uiContext == null) {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return uiContext;
    }

    @Override
    public void next(final @NotNull ICallback<Integer> stepByPagesCallback) {
        // Runs synchronously: the container updates the shared configurations, then the wizard
        // moves one page forward.
        getSpecificationTreeContainer().prepareConfigurationsForNextPage(specificationConfigurations);
        stepByPagesCallback.callback(1);
    }

    @Override
    public void registerNextDisabledListener(@NotNull ICallback<String> nextDisabledCallback) {
        this.nextDisabledCallback = nextDisabledCallback;
    }

    @Override
    public void registerBackListener(@NotNull ICallback<Integer> backByPagesCallback) {
    }

    @Override
    public void cancel(@NotNull ICallback<Boolean> cancelCallback) {
        cancelCallback.callback(Boolean.TRUE);
    }

    public @NotNull
    SpecificationTreeContainer getSpecificationTreeContainer() {
        return notNull(this.specificationTreeContainer);
    }

    @Override
    public @Nullable
    String getNextLabel(@NotNull UiContext context) {
        // null leaves the wizard's Next label unchanged for this page.
        return null;
    }

    @Override
    public @Nullable
    IHTMLJsWidget getAdditionalToolbarContent(@NotNull UiContext context, @NotNull ICallback<Integer> gotoStepCallback) {
        // This page adds nothing to the toolbar.
        return null;
    }
}
