/*
 * Provides the shared first page of the ReqIF import and export wizards. It shows one panel per
 * specification configuration, loads each configuration's metadata in parallel and gates the
 * wizard's next button on loading and validation. getUiProxy must run first, because it creates
 * the View that getView, getContext and getProjectId rely on. initialize then starts loading,
 * counts completions and calls loadingMetadataDone once all have reported. next enables
 * hierarchical validation over all configurations and either hands over to the subclass's
 * executeNext or alerts and stays; the next-disabled listener gets a label while work is in
 * progress and null once loading ends or validation turns valid.
 */
package com.cydevia.alm.shared.reqif.pages;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.LoadTemplateDialog;
import com.cydevia.alm.shared.reqif.ServiceMetadataLoader;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.TemplateConfigurationData;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMainConfiguration implements WizardPage {

    /**
     * Debug id set on the load-template link built in View.createLoadTeamplate.
     */
    public static final String LOAD_TEAMPLATE_DEBUG_ID = AbstractMainConfiguration.class.getName() + ".LOAD_TEMPLATE";

    private static final long serialVersionUID = 1L;

    @NotNull
    protected final SpecificationConfigurationsData configurationData;
    @Nullable
    protected ICallback<String> nextDisabledCallback;
    @Nullable
    protected View view;
    /**
     * GwtTransient keeps it out of GWT RPC serialization; it collects each configuration as a
     * child (plus, on export with a target, the ReqIF settings), and next() checks them together.
     */
    @GwtTransient
    @NotNull
    protected final HierarchicValidationHandler validationHandler = new HierarchicValidationHandler();

    public AbstractMainConfiguration(@NotNull SpecificationConfigurationsData configurationData) {
        this.configurationData = configurationData;
    }

    /**
     * Get the specification configurations of this page.
     *
     * @return specification configurations data
     */
    @NotNull
    public SpecificationConfigurationsData getSpecificationConfigurationsData() {
        return configurationData;
    }

    /**
     * Reaches the context through getView, so it throws IllegalStateException until getUiProxy has
     * created the view.
     */
    @NotNull
    protected String getProjectId() {
        return getView().context.currentProjectId();
    }

    @Nullable protected abstract String getStartingLabel();

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Each call builds a new View and replaces the stored one; the returned panel is the one
        // later filled with configuration panels.
        view = createView(context);
        return getView().mainPanel;
    }

    @NotNull
    protected View createView(@NotNull final UiContext context) {
        final View view = new View(context);
        // The base view adds the configuration panels right away; ExportMainConfiguration
        // overrides createView and leaves that to initialize.
        view.initialize();
        return view;
    }

    @NotNull
    protected View getView() {
        if (view == null) {
            throw new IllegalStateException("Initialize view first.");
        }
        return ObjectUtils.<View>notNull(view);
    }

    @NotNull
    protected final UiContext getContext() {
        return getView().getUiContext();
    }

    @Override
    public void initialize() {
        getView().initialize();

        // Hands the loading label to the listener while metadata is fetched; skipped when no
        // listener is registered.
        if (nextDisabledCallback != null) {
            nextDisabledCallback.callback(getContext().localization().getString("dialog.reqif.mainConfiguration.loadingMetdata"));
        }
        final StrictList<? extends SpecificationConfigurationData> configurations = configurationData.getConfigurations();
        // One-element array so the anonymous callback can decrement a counter shared by all
        // configurations. Example: three configurations start it at 3, and only the third
        // completion brings it to 0. With no configurations it starts at 0, the first decrement
        // gives -1, and loadingMetadataDone is not reached.
        final int[] waitingFor = { configurations.size() };

        final ICallback<Void> doneCallback = new ICallback<Void>() {

            @Override
            public void callback(Void arg) {
                // The countdown runs with or without a next-disabled listener; only re-enabling
                // the next button needs one.
                waitingFor[0]--;
                if (waitingFor[0] == 0) {
                    if (nextDisabledCallback != null) {
                        nextDisabledCallback.callback(null);
                    }
                    // Runs once, on the last completion, after the listener has been given null.
                    loadingMetadataDone();
                }
            }
        };

        for (final SpecificationConfigurationData configuration : configurations) {
            // Each configuration gets its own metadata loader bound to this project and direction,
            // and shares doneCallback so its completion counts toward the total.
            configuration.initialize(new ServiceMetadataLoader(getContext().service().reqIfService(), getProjectId(), configuration, isForImport()),
                    getProjectId(), isForImport(), doneCallback);
            // Registered as a validation child so next() checks it along with the others.
            validationHandler.addChild(configuration);
        }
        // Starts loadMetadata on every configuration, only after all of them were initialized
        // above.
        getView().loadMappingGroups();
        // Expands the first specification panel; indexing element 0 expects at least one
        // configuration.
        configurations.get(0).setExpanded(true);
    }

    /**
     * Hook called from the countdown in initialize when the last configuration reports; does
     * nothing in the base class.
     */
    protected void loadingMetadataDone() {
        // overridden by ImportMainConfigurationModel
    }

    @Override
    public void next(@NotNull final ICallback<Integer> stepByPagesCallback) {
        // The listener is added only while the handler reports validation as not yet enabled; it
        // passes null to the next-disabled listener once validation reports valid.
        if (!validationHandler.isValidatioEnabled()) {
            validationHandler.registerValidationListener(new ICallback<Boolean>() {

                @Override
                public void callback(Boolean valid) {
                    if (valid && nextDisabledCallback != null) {
                        nextDisabledCallback.callback(null);
                    }
                }
            });
        }
        validationHandler.enableValidation();
        // Checked after enabling, so this first call to next already validates all children.
        if (validationHandler.isValid()) {
            if (nextDisabledCallback != null) {
                // Passes the starting label to the listener before the subclass runs executeNext.
                nextDisabledCallback.callback(getStartingLabel());
            }
            executeNext(stepByPagesCallback);
        } else {
            // Invalid data: shows the localized error and answers 0 so the wizard stays on this
            // page.
            getContext().browserProxy().alert(getContext().localization().getString("dialog.reqif.mainConfiguration.configurationError"));
            stepByPagesCallback.callback(0);
        }
    }

    /**
     * Do next, when all data are valid, using the given callback.
     */
    protected abstract void executeNext(@NotNull final ICallback<Integer> stepByPagesCallback);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerNextDisabledListener(@NotNull ICallback<String> nextDisabledCallback) {
        // Only one listener is kept; a later registration replaces the earlier one.
        this.nextDisabledCallback = nextDisabledCallback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerBackListener(@NotNull ICallback<Integer> backByPagesCallback) {
        // no back for this page
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel(@NotNull ICallback<Boolean> cancelForStepCallback) {
        // Always allows cancelling, with no confirmation step.
        cancelForStepCallback.callback(true);
    }

    /**
     * Widget tree of the page for one UiContext; mainPanel holds the optional load-template link,
     * the hint label and then one panel per configuration.
     */
    public class View {

        @NotNull
        private final SharedCompositeFactory composite;
        @NotNull
        private final SharedSimpleWidgetFactory simple;
        @NotNull
        protected final SharedCompositePanel mainPanel;
        @NotNull
        private final UiContext context;

        public View(@NotNull final UiContext context) {
            this.context = context;
            composite = context.create().composite();
            simple = context.create().simple();
            mainPanel = composite.flowPanel();
            // The load-template link is added only when this config flag is set; it defaults to
            // off.
            if (context.config().getBoolean("com.cydevia.reqif.bulkLoadTemplateEnabled", false)) {
                mainPanel.add(createLoadTeamplate(context));
            }
            mainPanel.add(simple.label(context.localization().getString("dialog.reqif.mainConfiguration.hint")));
        }

        public void initialize() {
            // Appends each configuration's UI after the existing content of mainPanel.
            for (SpecificationConfigurationData configuration : configurationData.getConfigurations()) {
                mainPanel.add(configuration.getUiProxy(context));
            }
        }

        @NotNull
        private SharedButton createLoadTeamplate(@NotNull final UiContext context) {
            final SharedButton button = context.create().button().inline().setStyle().hyperlinkBlue().ensureDebugId(LOAD_TEAMPLATE_DEBUG_ID)
                    .setHtml(context.localization().getString("dialog.reqif.mainConfiguration.loadTemplate"));

            button.addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    // The dialog is shown at once, anchored to the button, and gets its template
                    // list later when the asynchronous load returns.
                    final LoadTemplateDialog dialog = new LoadTemplateDialog(context, configurationData.getConfigurations());
                    dialog.getDialog().show(button);
                    // Uses the outer page's project id, which resolves through the stored view.
                    context.service().reqIfService().loadTemplates(getProjectId(), true, new RPCCallback<StrictList<TemplateConfigurationData>>() {

                        @Override
                        public void callback(StrictList<TemplateConfigurationData> result) {
                            dialog.initializeAvailableTemplates(result);
                        }
                    });

                }
            });
            return button;

        }

        public void loadMappingGroups() {
            for (SpecificationConfigurationData configuration : configurationData.getConfigurations()) {
                // Triggers metadata loading per configuration; completion is reported through the
                // doneCallback given in initialize.
                configuration.loadMetadata();
            }
        }

        @NotNull
        public UiContext getUiContext() {
            return context;
        }
    }

    /**
     * Tells the metadata loader and each configuration whether the page serves an import (true) or
     * an export (false).
     */
    public abstract boolean isForImport();
}
