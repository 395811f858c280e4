/*
 * Export variant of the main configuration page. When configureTarget is set, the first
 * configuration's ReqIF settings are shown at the top, validated with the specifications, and
 * their file check decides whether next advances; changing the document type re-runs the base
 * initialization and pushes the chosen ReqIF version into every configuration. Without a target,
 * initialize first sends the configurations to the server, keeps any local specification names on
 * the returned copies and swaps them into the local list. Only then does it build the panels and
 * start metadata loading.
 */
package com.cydevia.alm.shared.reqif.pages;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.ReqIfConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExportMainConfiguration extends AbstractMainConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * Whether the page also edits the export target, meaning the ReqIF settings held by the first
     * configuration.
     */
    private final boolean configureTarget;

    public ExportMainConfiguration(@NotNull SpecificationConfigurationsData configurations, boolean configureTarget) {
        super(configurations);
        this.configureTarget = configureTarget;
    }

    @Override
    public void initialize() {
        if (configureTarget) {
            // A document type change reloads metadata through the base initialize and then aligns
            // each configuration with the newly selected ReqIF version.
            getReqIfConfiguration().setDocumentTypeChangeCallback(new ICallback<Void>() {
                @Override
                public void callback(Void arg) {
                    ExportMainConfiguration.super.initialize();
                    final StrictList<SpecificationConfigurationData> configurations = configurationData.getConfigurations();
                    for (SpecificationConfigurationData configuration : configurations) {
                        configuration.updateReqIfVersion(getReqIfConfiguration().getVersion());
                    }
                }
            });
            // This page's createView does not fill the view, so the configuration panels are added
            // here before loading starts.
            getView().initialize();
            super.initialize();
        } else {
            final StrictList<SpecificationConfigurationData> configurations = getSpecificationConfigurationsData().getConfigurations();
            // Server-side initialization; the page content is built only inside the callback.
            getContext().service().reqIfService().initialize(getProjectId(), getSpecificationConfigurationsData(),
                    new RPCCallback<SpecificationConfigurationsData>() {

                @Override
                public void callback(final SpecificationConfigurationsData result) {
                    final StrictList<SpecificationConfigurationData> initializedConfigurations = result.getConfigurations(); // initialized on server

                    // Pairs entries by index, bounded by the server list, and a local name wins
                    // when set. Example: a local name on element 0 overwrites the name on the
                    // server's element 0, while a null local name keeps the server's.
                    for (int i = 0; i < initializedConfigurations.size(); i++) { // Set title of specifications
                        final SpecificationConfigurationData configuration = configurations.get(i);
                        final SpecificationConfigurationData initializedConfiguration = initializedConfigurations.get(i);
                        final String specificationName = configuration.getSpecificationName();
                        if (specificationName != null) {
                            initializedConfiguration.setSpecificationName(specificationName);
                        }
                    }
                    // Replaces the contents of the list read before the call, so the page
                    // continues with the server-initialized objects.
                    configurations.clear();
                    configurations.addAll(initializedConfigurations);
                    getView().initialize();
                    ExportMainConfiguration.super.initialize();
                }
            });
        }
    }

    @Override
    public boolean isForImport() {
        return false;
    }

    @NotNull
    @Override
    public String getNextLabel(@NotNull UiContext context) {
        return context.localization().getString("dialog.reqif.mainConfiguration.startExport");
    }

    @Override
    protected String getStartingLabel() {
        return getContext().localization().getString("dialog.reqif.mainConfiguration.startingExport");
    }

    @Override
    public void next(@NotNull final ICallback<Integer> stepByPagesCallback) {
        // The ReqIF settings' validation errors are shown after the base check, whether it passed
        // or not.
        super.next(stepByPagesCallback);
        if (configureTarget) {
            getReqIfConfiguration().showValidationError();
        }
    }

    @Override
    protected void executeNext(@NotNull final ICallback<Integer> stepByPagesCallback) {
        // on export we check if file exists
        if (configureTarget) {
            // checkFile's answer maps to the step count: true moves one page, false stays (0).
            getReqIfConfiguration().checkFile(false, new ICallback<Boolean>() {
                @Override
                public void callback(Boolean o) {
                    stepByPagesCallback.callback(o.booleanValue() ? 1 : 0);
                }
            });
        } else {
            // Without a target there is no file to check, so a valid page always moves one step.
            stepByPagesCallback.callback(1);
        }
    }

    @Override
    @NotNull
    protected View createView(@NotNull UiContext context) {
        // Not initialized here; initialize adds the configuration panels once the data is ready.
        final View view = new View(context);
        if (configureTarget) {
            // Adds the ReqIF settings as a validation child on every view creation.
            validationHandler.addChild(getReqIfConfiguration());
        }
        return view;
    }

    @NotNull
    private ReqIfConfigurationData getReqIfConfiguration() {
        final StrictList<SpecificationConfigurationData> configurations = configurationData.getConfigurations();
        // The target settings live on the first configuration, so an empty list is an error.
        if (configurations.isEmpty()) {
            throw new IllegalStateException("No configurations!");
        }
        return configurations.get(0).getReqIfConfiguration();
    }

    private class View extends AbstractMainConfiguration.View {

        public View(@NotNull UiContext context) {
            super(context);
            if (configureTarget) {
                // Inserted at index 0, above the load-template link and hint; the canUseRif11a
                // flag from the workbench init data is passed to the settings UI.
                mainPanel.insert(context.create().composite().flowPanel().addStyleName("cydevia-reqif-well")
                        .add(getReqIfConfiguration().getUiProxy(context, Workbench.getInstance().getInitData().canUseRif11a)), 0);
            }
        }
    }

    @Nullable
    @Override
    public IHTMLJsWidget getAdditionalToolbarContent(@NotNull UiContext context, @NotNull final ICallback<Integer> gotoStepCallback) {
        // Export adds nothing to the toolbar.
        return null;
    }
}
