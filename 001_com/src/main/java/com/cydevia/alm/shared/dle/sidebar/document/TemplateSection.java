/*
 * Drives the sidebar section for a document's Word round-trip template, where a user downloads,
 * uploads or removes the template. initializeData or update fills the link and flags, createWidget
 * builds the widgets, and initializeWidgets matches their enabled state, visibility and tooltips
 * to the flags; it runs again after each upload or remove. Upload goes through a dialog whose
 * callback sets the custom-template flag. Remove sends a RemoveCustomTemplate to the server at
 * once and clears the flag on success. isChanged compares the current flag with the value read at
 * load time, but createRequest adds no save request.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.dle.DleNavigationHelper;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSectionedSidebar;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebarSection;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.simple.SharedAnchor;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.js.internal.forms.RoundtripTemplateDialogPage;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TemplateSection extends AbstractDleSidebarSection {

    private static final long serialVersionUID = 1L;

    /**
     * Help context key that getHelpLink turns into the link embedded in the info text.
     */
    private static final String templateHelpContext = "docs_roundtrip_template";

    /**
     * No-argument constructor for serialization; normal code uses the sidebar constructor.
     */
    @SuppressWarnings("unused")
    private TemplateSection() {
    }

    public TemplateSection(
            @NotNull final AbstractDleSectionedSidebar sidebar) {
        super(sidebar);
    }

    private String roundtripTemplateLink;
    private boolean isTemplateEditable;
    private boolean hasNonCustomRoundTripTemplate;
    /**
     * Value read from the document. hasCustomRoundTripTemplate starts equal to it and changes only
     * after an upload or remove, and isChanged compares the two.
     */
    private boolean hasCustomRoundTripTemplateOriginal;
    private boolean hasCustomRoundTripTemplate;

    @Override
    public void initializeData(
            @NotNull final InternalDocument document,
            @NotNull final UiContext context) {
        // Built once here from the document reference and the current navigation query and
        // parameters, then used as the download anchor target.
        roundtripTemplateLink = getRoundtripTemplateLink(document, sidebar.getSidebarModel().getDleModel().getNavigationHelper());
        hasNonCustomRoundTripTemplate = document.hasNonCustomRoundTripTemplate();
        hasCustomRoundTripTemplateOriginal = document.hasCustomRoundTripTemplate();
        // Starting equal to the original makes isChanged report false until the user uploads or
        // removes a template.
        hasCustomRoundTripTemplate = hasCustomRoundTripTemplateOriginal;
        isTemplateEditable = getDleModel().getPermissions().isDocumentTemplateEditable();
    }

    /**
     * Takes state from a freshly built section of the same type and rejects any other section
     * type.
     */
    @Override
    public void update(
            @NotNull final AbstractDleSidebarSection abstractDleDocumentProperiesSidebarSection) {
        if (!(abstractDleDocumentProperiesSidebarSection instanceof TemplateSection)) {
            throw new IllegalArgumentException("Invalid document properties sidebar section type");
        }
        final TemplateSection section = (TemplateSection) abstractDleDocumentProperiesSidebarSection;
        roundtripTemplateLink = section.roundtripTemplateLink;
        hasCustomRoundTripTemplateOriginal = section.hasCustomRoundTripTemplateOriginal;
        // Resets the current flag to the new original, which drops any local upload or remove
        // state and makes isChanged false again.
        hasCustomRoundTripTemplate = hasCustomRoundTripTemplateOriginal;
        // Permissions are read again from this section's own model and not copied from the other
        // section.
        isTemplateEditable = getDleModel().getPermissions().isDocumentTemplateEditable();
        // Widgets exist only after createWidget has run; calling initializeWidgets before that
        // would touch null fields.
        if (widget != null) {
            initializeWidgets();
        }
    }

    /**
     * Transient widget references assigned in createWidget and createDownloadUploadSection, so
     * they are null until the section is rendered.
     */
    private transient SharedHtmlLabel infoTextWidget;
    private transient SharedButton uploadButton;
    private transient SharedButton removeButton;
    private transient SharedAnchor downloadLinkWidget;
    private transient SharedLabel downloadLabelWidget;
    private transient Dialog<RoundtripTemplateDialogPage> dialog;

    private void initializeWidgets() {
        infoTextWidget.setHtmlLabel(context.localization().getString("richtext.sidebar.templateProperties.info", new String[] { getHelpLink(templateHelpContext) }));
        uploadButton.setEnabled(isTemplateEditable);
        uploadButton.setTitle(isTemplateEditable ? null : localization().getString("richtext.sidebar.documentChangeNotAllowedTooltip"));
        // The link shows when any template exists, default or custom. Otherwise the plain label
        // with the not-exist tooltip shows, and reading the link's visibility keeps exactly one of
        // the two visible.
        downloadLinkWidget.setVisible(hasNonCustomRoundTripTemplate || hasCustomRoundTripTemplate);
        downloadLabelWidget.setVisible(!downloadLinkWidget.isVisible());
        downloadLinkWidget.setTitle(hasCustomRoundTripTemplate
                ? localization().getString("richtext.sidebar.templateProperties.downloadCustomTooltip")
                        : localization().getString("richtext.sidebar.templateProperties.downloadDefaultTooltip") );
        // Remove needs both edit permission and a custom template; with only a default template
        // there is nothing to remove.
        removeButton.setEnabled(isTemplateEditable && hasCustomRoundTripTemplate);
        String removeButtonHint = null;
        // The missing-template hint wins: with no custom template and no edit permission the
        // tooltip says the template does not exist. With both conditions met the title is null,
        // which clears the tooltip.
        if (!hasCustomRoundTripTemplate) {
            removeButtonHint = localization().getString("richtext.sidebar.templateProperties.templateNotExistTooltip");
        } else if (!isTemplateEditable) {
            removeButtonHint = localization().getString("richtext.sidebar.documentChangeNotAllowedTooltip");
        }
        removeButton.setTitle(removeButtonHint);
    }

    /**
     * Request object persisted on the server to drop the document's custom round-trip template;
     * persist is GWT-incompatible, so it runs only in server code.
     */
    public static class RemoveCustomTemplate implements CanBePersistedOnServer {

        private DocumentReference documentReference;

        @SuppressWarnings("unused")
        private RemoveCustomTemplate() {}

        public RemoveCustomTemplate(@NotNull DocumentReference documentReference) {
            this.documentReference = documentReference;
        }

        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            // Loads the current version of the referenced document in this write transaction and
            // casts its updatable form to reach removeRoundtripTemplate.
            InternalUpdatableDocument document = (InternalUpdatableDocument) documentReference.getCurrent(transaction).getUpdatable(transaction);
            document.removeRoundtripTemplate();
        }

    }

    @Override
    public boolean isChanged() {
        // True only when the flags differ. Removing an existing custom template gives false ^ true
        // = true, and uploading one again afterwards gives true ^ true = false.
        return hasCustomRoundTripTemplate ^ hasCustomRoundTripTemplateOriginal;
    }

    @Nullable
    @Override
    public DleSubSaveRequest createRequest() {
        // No sub-save request: removal is persisted directly by the remove button, and uploads are
        // handled by the dialog page.
        return null;
    }

    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return localization().getString("richtext.sidebar.templateProperties.wordRoundTripTemplate");
    }

    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return "Template";
    }

    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        // Creates the widgets and then fills them from the current flags.
        final SharedPanel result = composite().verticalPanel();
        infoTextWidget = simple().htmlLabel("");
        result.add(infoTextWidget.setStylePrimaryName(shadowStyle()));
        result.add(createDownloadUploadSection());
        // Must follow createDownloadUploadSection, which assigns the widget fields that
        // initializeWidgets reads.
        initializeWidgets();
        return result;
    }

    private SharedWidget<?> createDownloadUploadSection() {
        final SharedPanel result = composite().horizontalPanel().setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-Template-DownloadUpload");
        result.verticalAlignment().top();
        result.add(simple().image("/cydevia/ria/images/documents/type_word.gif"));
        // Link and label both start hidden, and initializeWidgets then shows one of them.
        result.add(downloadLinkWidget = simple().anchor(roundtripTemplateLink).setText(localization().getString("definition.download")).setStylePrimaryName(linkStyle()).setVisible(false));
        result.add(downloadLabelWidget = simple().label(localization().getString("definition.download")).setTitle(localization().getString("richtext.sidebar.templateProperties.templateNotExistTooltip")).setVisible(false));
        result.add(simple().label("|"));
        result.add(uploadButton = context.create().button().plain().setLabel(localization().getString("definition.upload")).setStylePrimaryName(linkStyle()).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                showUploadDialog();
            }
        }));
        final SharedSimplePanel removePanel = composite().simplePanel().setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-Template-DownloadUpload-RemoveComposite");
        removePanel.setContent(removeButton = context.create().button().plain().setStylePrimaryName(linkStyle()).setLabel(localization().getString("richtext.sidebar.businessRequirements.removeUseDefault")).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Persists the removal at once through the universal service, apart from the
                // sidebar save. On success the flag is cleared, so isChanged reports true until
                // update resets the original.
                context.service().universalService().persist(new RemoveCustomTemplate(getDleModel().getDocumentReference()), new RPCExtendedCallback<RemoveCustomTemplate>(null, sidebar.getRpcPanel(), true) {
                    @Override
                    public void callback(final  RemoveCustomTemplate result) {
                        hasCustomRoundTripTemplate = false;
                        initializeWidgets();
                    }

                });
            }
        }));
        // Stretches the remove panel to the full remaining width of the row.
        result.add(removePanel).setSize(removePanel, "100%");
        return result;
    }

    /**
     * Builds the encoded download URL for document.html with roundtripTemplate=true. Revision is
     * added only when the reference requests one, and query and language only when non-blank; for
     * example a language of "  " is left out.
     */
    private static String getRoundtripTemplateLink(@NotNull InternalDocument document, @NotNull DleNavigationHelper navigationHelper) {
        DocumentReference documentReference = document.getReference();
        EasyURL result = new EasyURL();
        result.addPathParts("cydevia", "modulehome", "document.html");
        result.setQueryParam("projectId", documentReference.projectId());
        result.setQueryParam("moduleLocation", document.getLocation());
        if (documentReference.requestedRevision() != null) {
            result.setQueryParam("revision", documentReference.requestedRevision());
        }
        final String query = navigationHelper.getQuery();
        if ((query != null) && !query.trim().isEmpty()) {
            result.setQueryParam("query", query);
        }
        final String language = navigationHelper.getParameters().get("language");
        if ((language != null) && !language.trim().isEmpty()) {
            result.setQueryParam("language", language);
        }
        result.setQueryParam("roundtripTemplate", "true");
        return result.toEncodedURL();
    }

    /**
     * Opens the upload dialog. Its callback gets whether a custom template now exists, stores it,
     * refreshes the widgets and the sidebar's save state (isChanged may have flipped), then
     * unregisters the dialog from the parent widget it was registered with.
     */
    private void showUploadDialog() {
        final RoundtripTemplateDialogPage page = new RoundtripTemplateDialogPage(new RunnableInContext<Boolean>() {
            @Override
            public void run(@NotNull Boolean b) {
                hasCustomRoundTripTemplate = b;
                initializeWidgets();
                sidebar.refreshSaveState();
                sidebar.getParentWidget().unRegisterChild(dialog);
            }
        });
        dialog = new Dialog<RoundtripTemplateDialogPage>(page, localization().getString("richtext.sidebar.templateProperties.uploadRoundTripTitle"), true);
        (sidebar).getParentWidget().registerChild(dialog);

        // Fixed dialog size in pixels.
        dialog.setWidth(480);
        dialog.setHeight(380);
        dialog.show();
    }

}
