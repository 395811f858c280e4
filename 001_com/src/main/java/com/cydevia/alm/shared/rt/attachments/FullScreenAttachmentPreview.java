/*
 * Builds a modal, full-window preview dialog for one attachment. A top bar holds a file icon, a
 * file-info area and view, download and close buttons, and a large preview image sits below it.
 * Attachment data arrives through a JsAttachmentDataProvider, which either wraps a known
 * JSAttachment or is supplied by the caller. The constructor builds the dialog first, which also
 * assigns fileInfoPanel, and only then requests data. The callback replaces the loading image in
 * fileInfoPanel with name and upload details, or with a not-loaded message when the data is null;
 * show then displays the dialog.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FullScreenAttachmentPreview {

    /**
     * Source of the attachment data and URLs for the dialog. requestData may answer at once or
     * later; the preview URL is read while the dialog is built, and the view and download URLs are
     * read on each button click.
     */
    public interface JsAttachmentDataProvider {
        void requestData(final @NotNull ICallback<JSAttachment> jsAttachmentData);

        @NotNull
        String getPreviewUrl();

        @NotNull
        String getDownloadUrl();

        @NotNull
        String getViewUrl();
    }

    /**
     * Used for the not-loaded message; updateFileInfo applies the same style name as a literal
     * string.
     */
    public static final String FILE_INFO_TITLE_STYLE = "cydevia-FullScreenAttachmentPreview-nameWithTitle";
    public static final String ATTACHMENT_PREVIEW = "ria/images/attachment_preview/preview.png";
    public static final String ATTACHMENT_VIEW = "ria/images/attachment_preview/view.png";
    public static final String ATTACHMENT_DOWNLOAD = "ria/images/attachment_preview/download.png";
    public static final String ATTACHMENT_UPLOAD = "ria/images/attachment_preview/upload.png";
    public static final String ATTACHMENT_CLOSE = "ria/images/attachment_preview/close.png";
    private @NotNull
    final JsAttachmentDataProvider attachmentDataProvider;
    /**
     * Built once in the constructor and reused by every show call.
     */
    private @NotNull
    SharedDialog dialog;
    @NotNull
    UiContext context;
    /**
     * Assigned by createFileInfoPanel during create; the data callback clears and refills it, so
     * it must exist before loadAttachmentData runs.
     */
    private SharedCompositePanel fileInfoPanel;
    @Nullable
    Attachments attachments;

    /**
     * Wraps an already loaded attachment: requestData hands it back synchronously, and each URL
     * comes straight from it.
     */
    public FullScreenAttachmentPreview(final @NotNull UiContext context, final @NotNull JSAttachment attachment) {
        this(context, new JsAttachmentDataProvider() {

            @Override
            public void requestData(final @NotNull ICallback<JSAttachment> jsAttachmentData) {
                jsAttachmentData.callback(attachment);
            }

            @Override
            public @NotNull String getPreviewUrl() {
                return attachment.getAttachmentPreviewUrl();
            }

            @Override
            public @NotNull String getDownloadUrl() {
                return attachment.getAttachmentUrl();
            }

            @Override
            public @NotNull String getViewUrl() {
                return attachment.getAttachmentViewUrl();
            }
        });
    }

    public FullScreenAttachmentPreview(final @NotNull UiContext context,
            final @NotNull JsAttachmentDataProvider attachmentDataProvider) {
        this.context = context;
        this.attachmentDataProvider = attachmentDataProvider;
        // create must run before loadAttachmentData, because with the wrapping constructor the
        // callback fires synchronously and writes to fileInfoPanel, which only create assigns.
        this.dialog = create();
        loadAttachmentData(context, attachmentDataProvider);
    }

    private void loadAttachmentData(final @NotNull UiContext context,
            final @NotNull JsAttachmentDataProvider attachmentDataProvider) {
        attachmentDataProvider.requestData(new ICallback<JSAttachment>() {

            @Override
            public void callback(final JSAttachment attachmentData) {
                // A null result means the provider had no data, so the loading image is swapped
                // for a localized not-loaded message instead of details.
                if (attachmentData != null) {
                    updateFileInfo(attachmentData);
                } else {
                    fileInfoPanel.removeAll();
                    fileInfoPanel.add(context.create()
                            .simple()
                            .label(context.localization().getString("richtext.dialog.fullScreenPreview.attachmentInfoNotLoaded"))
                            .setStylePrimaryName(FILE_INFO_TITLE_STYLE));
                }
            }
        });
    }

    @NotNull
    private SharedDialog create() {
        // A modal, transparent overlay pinned to the top-left corner and sized to the whole
        // window; the X button is hidden, so it closes only with Escape or the close button.
        final SharedDialog dialog = context.create()
                .composite()
                .dialog()
                .ensureDebugId("FullScreenAttachmentPreviewDialog")
                .setModal(true)
                .setResizeable(false)
                .showXButton(false)
                .setCloseOnEscape(true)
                .setStyleProperty("left", "0")
                .setStyleProperty("top", "0")
                .setStyleProperty("background", "rgba(255,255,255,0.0)")
                .setStyleProperty("width", "100%")
                .setStyleProperty("height", "100%");
        final SharedCompositePanel container = context.create().composite().flowPanel().setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-container");

        final SharedPanel topPanel = context.create().composite().horizontalPanel().setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-topPanel");
        topPanel.add(createFileInfoPanel());
        final SharedPanel actionsPanel = context.create().composite().horizontalPanel().setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-actionsPanel");
        // Buttons appear left to right as view, download, close.
        actionsPanel.add(createViewButton());
        actionsPanel.add(createDownloadButton());
        actionsPanel.add(createCloseButton(dialog));
        topPanel.add(actionsPanel);
        container.add(topPanel);

        final SharedCompositePanel bottomPanel = context.create().composite().flowPanel().setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-bottomPanel");
        final SharedCompositePanel imagePanel = context.create().composite().flowPanel().setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-imagePanel");
        final SharedCompositePanel imagePreviewPanel = context.create().composite().flowPanel().setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-imagePreviewPanel");
        // The preview URL is read once here, so a later change in the provider does not update the
        // image.
        final SharedImage image = context.create().simple().image(attachmentDataProvider.getPreviewUrl()).setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-image");
        imagePreviewPanel.add(image);
        imagePanel.add(imagePreviewPanel);
        bottomPanel.add(imagePanel);
        container.add(bottomPanel);
        dialog.setContent(container);
        return dialog;
    }

    @NotNull
    private SharedButton createViewButton() {
        return context.create()
                .button()
                .inline()
                .setIcon(ATTACHMENT_VIEW)
                .setTitle(context.localization().getString("richtext.dialog.fullScreenPreview.view"))
                .setStyleProperty("padding", "5px")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(final @Nullable SharedEvent event) {
                        // The view URL is fetched from the provider on each click rather than
                        // stored.
                        context.browserProxy().window().openInNewWindow(attachmentDataProvider.getViewUrl());
                    }
                });
    }

    @NotNull
    private SharedButton createCloseButton(final @NotNull SharedDialog dialog) {
        return context.create()
                .button()
                .inline()
                .setIcon(ATTACHMENT_CLOSE)
                .setTitle(context.localization().getString("richtext.dialog.fullScreenPreview.close"))
                .setStyleProperty("padding", "5px")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(final @Nullable SharedEvent event) {
                        // Closes the dialog passed in rather than the field, because this handler
                        // is built inside create before the field is assigned.
                        dialog.close();
                    }
                })
                .setFocusLater(null);
    }

    @NotNull
    private SharedButton createDownloadButton() {
        return context.create()
                .button()
                .inline()
                .setIcon(ATTACHMENT_DOWNLOAD)
                .setTitle(context.localization().getString("richtext.dialog.fullScreenPreview.download"))
                .setStyleProperty("padding", "5px")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(final @Nullable SharedEvent event) {
                        // Like the view button, the download URL is fetched from the provider at
                        // click time.
                        context.browserProxy().window().openInNewWindow(attachmentDataProvider.getDownloadUrl());
                    }
                });
    }

    /**
     * Returns a row with a fixed 25x30 file icon and fileInfoPanel, which starts with a loading
     * image until the data callback replaces its content.
     */
    @NotNull
    private SharedPanel createFileInfoPanel() {
        final SharedPanel fileInfoWrapper = context.create().composite().horizontalPanel();
        fileInfoWrapper.add(context.create()
                .simple()
                .image(ATTACHMENT_PREVIEW)
                .setStyleProperty("padding", "5px")
                .setWidth(25)
                .setHeight(30));
        fileInfoPanel = context.create().composite().flowPanel();
        final SharedImage image = context.create().simple().image("/cydevia/ria/images/loading16.gif");
        fileInfoPanel.add(image);
        fileInfoWrapper.add(fileInfoPanel);
        return fileInfoWrapper;
    }

    /**
     * Returns the upload details for saved attachments, or an empty string when isPersisted is
     * false. For revision 3 the text reads "<length> - <uploaded by> <author> <uploaded on>
     * <updated> (<revision> #3)", where the bracketed parts come from the attachment and the
     * localized strings.
     */
    @NotNull
    private String getFileInfo(@NotNull final JSAttachment attachment) {
        final StringBuilder fileInfo = new StringBuilder("");
        if (attachment.isPersisted()) {
            fileInfo.append(attachment.getFormattedLength());
            fileInfo.append(" - ");
            fileInfo.append(context.localization().getString("richtext.dialog.fullScreenPreview.uploadedBy"));
            fileInfo.append(" ");
            fileInfo.append(attachment.getAuthor().toString());
            fileInfo.append(" ");
            fileInfo.append(context.localization().getString("richtext.dialog.fullScreenPreview.uploadedOn"));
            fileInfo.append(" ");
            fileInfo.append(attachment.getUpdated().toString());
            fileInfo.append(" (");
            fileInfo.append(context.localization().getString("richtext.dialog.fullScreenPreview.revision"));
            fileInfo.append(" #");
            fileInfo.append(attachment.getDataRevision());
            fileInfo.append(")");
        }
        return fileInfo.toString();
    }

    /**
     * Replaces the loading image or any earlier content with two labels, the name line and the
     * details line.
     */
    private void updateFileInfo(final @NotNull JSAttachment attachment) {
        final String title = attachment.getTitle();
        fileInfoPanel.removeAll();
        // The name line is "title - filename" when a title is present; for example, title Spec and
        // file a.png give "Spec - a.png". A null title leaves just "a.png", while an empty title
        // gives " - a.png".
        fileInfoPanel.add(context.create()
                .simple()
                .label(new StringBuilder(title != null ? title + " - " : "").append(attachment.getFilename()).toString())
                .setStylePrimaryName(
                "cydevia-FullScreenAttachmentPreview-nameWithTitle"));
        fileInfoPanel.add(context.create()
                .simple()
                .label(getFileInfo(attachment))
                .setStylePrimaryName("cydevia-FullScreenAttachmentPreview-fileInfo"));
    }

    /**
     * Shows the already built dialog; the file info may still show the loading image if the
     * provider has not answered yet.
     */
    public void show(final @Nullable SharedWidget referenceWidget) {
        this.dialog.show(referenceWidget);
    }

}
