/*
 * Shows one uploaded attachment as a preview box in an attachments dialog. The widget tree is
 * built lazily by getUiProxy and reused afterwards, so getUiProxy must run before
 * invokeSelectAttachmentDialog, show or any upload step touches fileUpload, focusPanel, image or
 * labelWidget. Picking a file fires the change handler, which checks the name through the injected
 * Validator. Only a confirmed name is uploaded and the box shown. A successful upload with a
 * server path builds the AttachmentProxy, marks the box selected and swaps the progress image for
 * the preview. Each outcome and each click on the remove icon is reported through the two
 * callbacks.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UploadAttachmentPreviewBoxWidget extends AbstractAttachmentPreview implements UploadAttachmentPreview {
    /**
     * Debug id given to every selection marker panel built by createSelectionMarkerPanel.
     */
    public static final String CYDEVIA_ATTACHMENT_FOCUS_ID = "cydevia-attachment-focus-id";
    public static final String FILE_UPLOAD_STYLE = "cydevia-AttachmentsDialog-fileUpload";
    private SharedFocusPanel focusPanel;
    private SharedFileUpload fileUpload;

    /**
     * Carries the widget and the outcome of its upload to uploadedCallback; both the success and
     * the failure branch of uploadFile send one.
     */
    static class UploadResult {
        @NotNull
        final UploadAttachmentPreviewBoxWidget attachment;
        final boolean success;

        public UploadResult(@NotNull UploadAttachmentPreviewBoxWidget attachment, boolean success) {
            this.attachment = attachment;
            this.success = success;
        }
    }

    /**
     * The check may answer with a different name than the one picked; nothing is uploaded unless
     * the callback is invoked.
     */
    interface Validator {
        void validate(@NotNull String fileName, @NotNull UploadAttachmentPreview preview, @NotNull JSImageDialog.IImageNameCallback callback);
    }

    @NotNull private final Validator fileNameValidator;
    @NotNull private final PrototypeEnum prototype;
    /**
     * Stays null until an upload returns a non-null server path.
     */
    @Nullable private AttachmentProxy attachment;
    /**
     * Set when an upload starts and never cleared here; non-null makes the box not free and allows
     * show(true) to reveal it.
     */
    @Nullable private String fileName;
    private boolean selected = false;
    private SharedImage image;

    private SharedLabel labelWidget;
    @NotNull private final ICallback<UploadAttachmentPreview> removeCallback;
    @NotNull private final ICallback<UploadResult> uploadedCallback;
    /**
     * True from the start of an upload until either upload callback runs.
     */
    private boolean uploadInProgress = false;

    public UploadAttachmentPreviewBoxWidget(@NotNull Validator fileNameValidator,
                                            @NotNull PrototypeEnum prototype,
                                            @NotNull ICallback<UploadAttachmentPreview> removeCallback,
                                            @NotNull ICallback<UploadResult> uploadedCallback) {
        this.fileNameValidator = fileNameValidator;
        this.prototype = prototype;
        this.removeCallback = removeCallback;
        this.uploadedCallback = uploadedCallback;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Builds the widget tree only once, so later calls return the same panel and the fields
        // set in create stay bound to it.
        if (focusPanel != null) {
            return focusPanel;
        }
        return create(context);
    }

    @NotNull
    private SharedFocusPanel create(@NotNull UiContext context) {
        SharedPanel mainPanel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-AttachmentsDialog-widget")
                .disableDragAndDrop();

        SharedPanel iconPanel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-AttachmentsDialog-innerPanel")
                .horizontalAlignment().center()
                .verticalAlignment().middle();
        iconPanel.addStyleName("normal");

        // The progress image stays until handleFileUploaded replaces its URL with the attachment
        // preview.
        image = context.create().simple().image("/cydevia/ria/images/progress.gif")
                .setStylePrimaryName("cydevia-AttachmentsDialog-innerPanel-icon");
        iconPanel.add(image);
        mainPanel.add(iconPanel);

        fileUpload = createFileUpload(context);
        mainPanel.add(fileUpload);

        labelWidget = context.create().simple().label("")
                .setStylePrimaryName("cydevia-AttachmentsDialog-label")
                .setTitle("");
        mainPanel.add(labelWidget);

        // Must be assigned before show or setSelectedAndUpdateStyle run, as both dereference it.
        focusPanel = createSelectionMarkerPanel(context);

        addRemoveIcon(mainPanel, iconPanel, context);

        return focusPanel.setContent(mainPanel);
    }

    private void addRemoveIcon(@NotNull SharedPanel mainPanel, @NotNull SharedPanel iconPanel, @NotNull UiContext context) {
        // Removing only reports this widget to removeCallback; taking the box out of the dialog is
        // left to the callback's owner.
        mainPanel.addStyleName("removable");
        SharedImage removeIcon = context.create().simple().image("ria/images/sidebars/delete.png")
                .setTitle(context.localization().getString("richtext.dialog.attachments.removeAttachment"))
                .setStylePrimaryName("cydevia-AttachmentsDialog-innerPanel-removeIcon");
        removeIcon.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                removeCallback.callback(UploadAttachmentPreviewBoxWidget.this);
            }
        });
        iconPanel.add(removeIcon);
    }

    @NotNull
    private SharedFocusPanel createSelectionMarkerPanel(@NotNull UiContext context) {
        SharedFocusPanel focusPanel = context.create().composite()
                .focusPanel()
                .setStylePrimaryName("cydevia-AttachmentsDialog-focusPanel")
                .ensureDebugId(CYDEVIA_ATTACHMENT_FOCUS_ID);
        // Hidden until show(true) is called with a file name already set.
        focusPanel.setVisible(false);
        return focusPanel;
    }

    @Override
    public void invokeSelectAttachmentDialog() {
        // The chooser's selection reaches validateFileNameAndUpload through the change handler.
        fileUpload.invokeFileUploadDialog();
    }

    @NotNull
    private SharedFileUpload createFileUpload(@NotNull UiContext context) {
        this.fileUpload = context.create().input().fileUpload()
                .setVisible(true)
                .setStylePrimaryName(FILE_UPLOAD_STYLE)
                .addChangeHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        validateFileNameAndUpload();
                    }
                });
        return this.fileUpload;
    }

    private void validateFileNameAndUpload() {
        // A null name becomes empty, so a change without a file name does nothing.
        String fileName = StringUtils.getNotNull(this.fileUpload.getFileName());
        if (StringUtils.isEmpty(fileName)) {
            return;
        }
        this.fileNameValidator.validate(fileName, this, new JSImageDialog.IImageNameCallback() {
            public void callback(String confirmedFileName) {
                // The confirmed name is shown at once; a successful upload later replaces it with
                // the attachment's own label.
                setLabelAndTitle(confirmedFileName);
                // uploadFile sets fileName, which show(true) needs to make the panel visible.
                uploadFile(confirmedFileName);
                show(true);
            }
        });
    }

    private void uploadFile(@NotNull final String fileName) {
        // fileName is set before the selection callbacks fire, so getFileName and isFree already
        // reflect the new file when they do.
        this.fileName = fileName;
        this.uploadInProgress = true;
        fireSelectionChangedCallbacks();
        this.fileUpload.upload(new SharedFileUpload.FileUploadCallback() {
            public void fileUploaded(@Nullable String serverPath) {
                handleFileUploaded(fileName, serverPath);
                // Cleared before the callback, so its receiver sees isUploadInProgress false;
                // success is reported even when the server path was null and no attachment was
                // made.
                uploadInProgress = false;
                uploadedCallback.callback(new UploadResult(UploadAttachmentPreviewBoxWidget.this, true));
            }

            @Override
            public boolean fileUploadFailed(@Nullable Throwable caught) {
                // On failure fileName stays set, so the box remains not free and visible, still
                // showing the progress image.
                uploadInProgress = false;
                uploadedCallback.callback(new UploadResult(UploadAttachmentPreviewBoxWidget.this, false));
                return false;
            }
        });
    }

    private void handleFileUploaded(@NotNull String fileName, @Nullable String serverPath) {
        // Without a server path, attachment stays null and the box keeps its progress image and
        // confirmed-name label.
        if (serverPath == null) {
            return;
        }
        this.attachment = new AttachmentProxyImpl(JSAttachment.createWithPrefix(fileName, null, serverPath,  this.prototype));
        this.setSelectedAndUpdateStyle();
        this.image.setUrl(ObjectUtils.notNull(this.attachment).getPreviewUrl());
        updateLabel();
    }

    private void setSelectedAndUpdateStyle() {
        selected = true;
        // Selection is only ever turned on in this class; the dependent style "checked" marks it
        // on the focus panel.
        focusPanel.addStyleDependentName("checked");
    }

    private void updateLabel() {
        final String label = attachment == null ? "" : ObjectUtils.notNull(attachment).getLabel();
        setLabelAndTitle(label);
    }

    private void setLabelAndTitle(String label) {
        labelWidget.setLabel(label);
        labelWidget.setTitle(label);
    }

    @Nullable
    @Override
    public String getFileName() {
        // After a successful upload the attachment's name wins; before that, for example while
        // uploading, the confirmed name is returned.
        return attachment == null ? fileName : ObjectUtils.notNull(attachment).getFileName();
    }

    @Override
    public boolean isFree() {
        // Depends only on fileName, so a box stops being free the moment an upload starts,
        // whatever its result.
        if (this.fileName == null) {
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public AttachmentProxy getAttachmentProxy() {
        return attachment;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public boolean hasFileName(@Nullable String fileName) {
        return StringUtils.areEqual(getFileName(), fileName);
    }

    @Override
    public boolean isUploadInProgress() {
        return uploadInProgress;
    }

    @Override
    public void show(boolean show) {
        // Visible only when asked and a file name exists; show(true) before any upload keeps the
        // box hidden.
        focusPanel.setVisible(show && fileName != null);
    }
}
