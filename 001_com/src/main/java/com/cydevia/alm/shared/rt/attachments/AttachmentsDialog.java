/*
 * Builds a resizable dialog in which attachment previews, held by a PreviewAttachmentsManager, are
 * shown in a scroll panel under a search box and narrowed by a case-insensitive label match. The
 * manager is built first, from the image creator, a file-info provider and a filter. The filter
 * and provider read fields that are filled in later, so these anonymous objects work only once
 * construction has finished. Manager callbacks for added, removed and selection-changed previews
 * all recompute whether the insert button is enabled and reapply the filter. Pressing insert
 * closes the dialog and then asks the manager to store the selected attachments.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog with attachment previews that can be filtered by label;
 * the selected attachments are stored when the insert button is pressed.
 */
public class AttachmentsDialog {
    @NotNull
    private final UiContext context;

    @NotNull
    private SharedDialog dialog;

    @NotNull
    private JSImageDialog.ImageCreator imageCreator;

    private PreviewsPanelWidget previewsPanel;

    private SharedButton insertPreviewButton;

    private SharedScrollPanel scrollPanel;

    private SharedSearchComponent filter;

    @NotNull
    private final PreviewAttachmentsManager attachmentsManager;

    public AttachmentsDialog(@NotNull UiContext context, @NotNull JSImageDialog.ImageCreator imageCreator, @NotNull PrototypeEnum prototype) {
        this.imageCreator = imageCreator;
        this.context = context;
        // The filter and files-info provider passed here read filter and attachmentsManager only
        // when called. filter stays null until create() runs, so the manager must not apply the
        // filter before the dialog is built.
        attachmentsManager = new PreviewAttachmentsManager(
                imageCreator,
                createFilesInfoProvider(),
                prototype,
                createFilter());
        // Must exist before create(), which puts this panel's UI proxy into the scroll panel. New
        // upload slots come from the manager's createUploadPreviewBox.
        previewsPanel = new PreviewsPanelWidget(attachmentsManager.getAttachments(),
                new PreviewsPanelWidget.DataCallback<UploadAttachmentPreview>() {
                    @NotNull
                    @Override
                    public UploadAttachmentPreview get() {
                        return attachmentsManager.createUploadPreviewBox();
                    }
                });
        dialog = create();
        // Callbacks are registered only after the dialog and insert button exist, because each one
        // calls updateInsertButtonAndFilter, which dereferences insertPreviewButton.
        attachmentsManager.addAttachmentAddedCallback(createCreatedCallback());
        attachmentsManager.addAttachmentRemovedCallback(createRemovedCallback());
        attachmentsManager.addSelectionChangedCallback(createChangeCallback());
    }

    @NotNull
    private SharedViewerFilter<AttachmentPreview> createFilter() {
        return new SharedViewerFilter<AttachmentPreview>() {
            @Override
            public boolean select(@NotNull AttachmentPreview item) {
                // Read on every call, so the current search text applies. For example, the text
                // Diagram becomes diagram and keeps a preview labelled flow-Diagram.png, whose
                // lowercased label contains it.
                String filterText = filter.getValue().toLowerCase();
                // Empty search text shows every preview, including ones without an attachment
                // proxy.
                if (filterText.isEmpty()) {
                    return true;
                }

                AttachmentProxy attachmentProxy = item.getAttachmentProxy();
                if (attachmentProxy != null) {
                    return attachmentProxy.getLabel().toLowerCase().contains(filterText);
                }

                // With non-empty text, previews that lack an attachment proxy are hidden.
                return false;
            }
        };
    }

    @NotNull
    private SharedDialog create() {
        SharedDialog dialog = context.create().composite().dialog()
                .addStyleName("cydevia-AttachmentsDialog-dialog")
                .ensureDebugId("AttachmentsDialog")
                .title(context.localization().getString("richtext.dialog.attachments.title"))
                .setResizeable(true)
                .setHeight(563)
                .setWidth(739);

        SharedCompositePanel outerFlowPanel = context.create().composite().flowPanel().setStyleProperty("width", "100%");
        filter = context.create().input().search()
                .setStylePrimaryName("cydevia-AttachmentsDialog-filter")
                .ensureDebugId("FilterBox")
                .setVisible(true)
                .setFocusLater();

        filter.setPlaceholder(context.localization().getString("richtext.dialog.attachments.filter"));
        outerFlowPanel.add(filter);

        // Every change to the search text reapplies the manager's filter.
        filter.addChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                filterPreviews();
            }
        });

        scrollPanel = context.create().composite().scroll()
                .setStylePrimaryName("cydevia-AttachmentsDialog-scrollPanel")
                .ensureDebugId("AttachmentsDialogScrollPanel")
                .setVerticalScrollbarCanBeVisible(true)
                .setHorizontalScrollbarCanBeVisible(false);

        scrollPanel.setContent(previewsPanel.getUiProxy(context));
        outerFlowPanel.add(scrollPanel);

        dialog.setContent(outerFlowPanel);
        // Buttons must be created before updateInsertButtonAndFilter, which sets the insert
        // button's enabled state from the manager's current state.
        createButtons(dialog);
        updateInsertButtonAndFilter();

        return dialog;
    }

    private void updateInsertButtonAndFilter() {
        // Enabled only when at least one attachment is selected and no upload is running, so
        // insert cannot be pressed while an upload is unfinished.
        insertPreviewButton.setEnabled(attachmentsManager.isAnyAttachmentSelected() && !attachmentsManager.isAnyUploadInProgress());
        filterPreviews();
    }

    /**
     * update preview elements visibility based on filter values.
     */
    private void filterPreviews() {
        attachmentsManager.filter();
    }

    @NotNull
    private ICallback<AttachmentPreview> createChangeCallback() {
        return new ICallback<AttachmentPreview>() {
            @Override
            public void callback(AttachmentPreview box) {
                updateInsertButtonAndFilter();
            }
        };
    }

    @NotNull
    private ICallback<AttachmentPreview> createRemovedCallback() {
        return new ICallback<AttachmentPreview>() {
            @Override
            public void callback(AttachmentPreview box) {
                // Unlike the added callback, removal also drops the box from the previews panel
                // before the button and filter are refreshed.
                previewsPanel.remove(box, context);
                updateInsertButtonAndFilter();
            }
        };
    }

    @NotNull
    private ICallback<AttachmentPreview> createCreatedCallback() {
        return new ICallback<AttachmentPreview>() {
            @Override
            public void callback(AttachmentPreview box) {
                updateInsertButtonAndFilter();
            }
        };
    }

    private void createButtons(@NotNull final SharedDialog dialog) {
        // Starts disabled, and only updateInsertButtonAndFilter enables it. A click closes the
        // dialog first and then stores the selected attachments through the manager.
        insertPreviewButton = dialog.addGreenButton(context.localization().getString("richtext.dialog.attachments.insertPreviewButton"), false).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                dialog.close();
                attachmentsManager.storeSelectedAttachments();
            }
        }).setEnabled(false);

        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    public void show(@NotNull SharedWidget referenceWidget) {
        dialog.show(referenceWidget);
    }

    @NotNull
    private JSImageNameValidator.FilesInfoProvider createFilesInfoProvider() {
        // Lets the image-name validator check new names against the file names the manager already
        // holds. Invalid characters and the duplicate-check setting come from the image creator.
        return new JSImageNameValidator.FilesInfoProvider() {
            @NotNull
            @Override
            public InvalidChars getInvalidChars() {
                return imageCreator.getInvalidChars();
            }

            @Override
            @NotNull
            public Collection<String> getExistingFileNames() {
                return attachmentsManager.getAllFileNames();
            }

            @Override
            public boolean checkIfFileAlreadyExists() {
                return imageCreator.checkIfFileAlreadyExists();
            }
        };
    }
}
