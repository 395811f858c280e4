/*
 * Builds the collapsible section for one specification configuration: a header row holding an
 * error icon, a localized title made from the space and document title, the template part and an
 * arrow image, above an RPC-aware content panel. The detail content is built lazily, because the
 * open handler calls initialize only on the first open, and initialize builds a detail view from
 * the configuration's metadata. The arrow image toggles the panel, and the open and close handlers
 * swap its picture. A validation listener keeps the error icon visible only while the
 * configuration is invalid, and updateOptions reaches the detail view once it exists.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDisclosurePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SpecificationConfigurationDataMainView {

    private final SpecificationConfigurationData specificationConfigurationData;
    /**
     * Picture shown while the panel is closed; the constructor also uses it as the arrow's first
     * image.
     */
    private static final String collapsedArrow = "/cydevia/ria/images/control/maximize_portlet.gif";
    private static final String expandedArrow = "/cydevia/ria/images/control/minimize_portlet.gif";

    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedDisclosurePanel disclosurePanel;
    @NotNull
    private final TemplateConfigurationPart templatePart;
    @NotNull
    private final SharedImage arrowImage;
    @NotNull
    private final SharedRpcAwarePanel rpcAwarePanel;
    @NotNull
    private final SharedImage errorIcon;
    /**
     * Becomes true on the first open so the detail view is built once; initialize sets it back to
     * false if it finds the panel closed, so a later open tries again.
     */
    private boolean contentLoaded = false;

    /**
     * Stays null until initialize finds metadata, so updateOptions does nothing before then.
     */
    @Nullable
    private SpecificationConfigurationDataDetailView subView;

    public SpecificationConfigurationDataMainView(
            @NotNull SpecificationConfigurationData specificationConfigurationData, @NotNull UiContext context) {
        this.specificationConfigurationData = specificationConfigurationData;
        this.context = context;

        rpcAwarePanel = context.create().composite().rpcAwarePanel()
                .setPanelBackground(SharedRpcAwarePanelBackground.White);
        templatePart = new TemplateConfigurationPart(specificationConfigurationData,
                this.specificationConfigurationData.specificationName, context);

        arrowImage = context.create().simple().image(collapsedArrow)
                .setStylePrimaryName("cydevia-collapsiblePanel-button")
                .ensureDebugId(SpecificationConfigurationData.DISCLOSURE_ARROW);

        // The starting visibility comes from the current validity, and the listener registered
        // below keeps it in step afterwards.
        errorIcon = context.create().simple().image("/cydevia/ria/images/error_occured.gif")
                .setTitle(context.localization().getString("dialog.reqif.mainConfiguration.specificationConfigurationError"))
                .setVisible(!specificationConfigurationData.isValid());
        // Each validation change flips the icon: an invalid result shows it, a valid one hides it.
        specificationConfigurationData.registerValidationListener(new ICallback<Boolean>() {
            @Override
            public void callback(Boolean valid) {
                errorIcon.setVisible(!valid);
            }
        });

        final String headerText = context
                .localization()
                .getString(
                        "dialog.reqif.mainConfiguration.specificationHeader",
                        new String[] { specificationConfigurationData.getCydeviaConfiguration().getSpace(),
                                specificationConfigurationData.getCydeviaConfiguration().getDocumentTitle() });

        final SharedPanel horizontalPanel = context.create().composite().horizontalPanel().addStyleName("cydevia-reqif-subheader")
                .add(errorIcon)
                .add(context.create().simple().labelInline(headerText))
                .add(templatePart.getContent())
                .add(arrowImage)
                .setStyleNameFor(arrowImage, "cydevia-collapsiblePanel-button-td");
        horizontalPanel.setSize(errorIcon, "25px");

        this.disclosurePanel = context.create().composite().disclosurePanel(false, null)
                .addStyleName("cydevia-reqif-specification");
        // Must run after disclosurePanel, arrowImage and rpcAwarePanel are all assigned, since the
        // handlers it installs use all three.
        configureDisclosurePanel(horizontalPanel);

        // The template part's reload option is enabled only when this configuration is for an
        // import.
        templatePart.enableReloadOption(specificationConfigurationData.isForImport());
    }

    /**
     * Puts the content panel and the header into the disclosure panel. It then wires the open and
     * close handlers to keep the arrow picture in step with the panel state, and makes an arrow
     * click toggle the panel.
     */
    private void configureDisclosurePanel(SharedWidget<SharedPanel> horizontalPanel) {
        disclosurePanel.setContent(rpcAwarePanel);

        disclosurePanel.setHeader(horizontalPanel);
        disclosurePanel.addOpenHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Guards against rebuilding the detail view, and losing its state, each time the
                // panel is reopened.
                if (!contentLoaded) {
                    contentLoaded = true;
                    initialize();
                }
                arrowImage.setUrl(expandedArrow);
            }
        });

        disclosurePanel.addCloseHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                arrowImage.setUrl(collapsedArrow);
            }
        });
        arrowImage.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Toggling fires the open or close handler above, which updates the arrow.
                // Stopping propagation keeps the click from also being handled by the enclosing
                // header.
                disclosurePanel.setOpen(!disclosurePanel.isOpen());
                if (event != null) {
                    event.stopPropagation();
                }
            }
        });
    }

    /**
     * Passes option updates on to the detail view; before the first successful initialize there is
     * no detail view and this does nothing.
     */
    public void updateOptions() {
        if (subView != null) {
            subView.updateOptions();
        }
    }

    /**
     * Does nothing but clear contentLoaded when the panel is closed. When metadata is null, the
     * content panel is left unchanged and subView stays null.
     */
    public void initialize() {
        if (!disclosurePanel.isOpen()) {
            contentLoaded = false;
            return;
        }
        final MetadataInformation metadata = specificationConfigurationData.getMetadata();
        if (metadata != null) {
            final SpecificationConfigurationDataDetailView view = new SpecificationConfigurationDataDetailView(
                    specificationConfigurationData, metadata, context);
            rpcAwarePanel.setContent(view.getContentPanel());
            subView = view;
        }
    }

    @NotNull
    public SharedDisclosurePanel getDisclosurePanel() {
        return disclosurePanel;
    }

    @NotNull
    public SharedRpcAwarePanel getRpcAwarePanel() {
        return rpcAwarePanel;
    }

}
