/*
 * Builds the sidebar row for uploading a new attachment: a file input and a button that opens its
 * chooser. A change on the input checks the name with JSImageNameValidator against the sidebar's
 * existing attachments. The confirmed name is passed to uploadFile. The button is disabled with an
 * "uploading" label while a transfer runs and re-enabled on failure or on success with a server
 * path. On success the new attachment goes to the sidebar proxy and the input is cleared. The
 * constructor creates and configures both controls before configurePanel places them.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UploadNewAttachmentSection {

    /**
     * Supplies the existing attachments for the duplicate check and the prototype for new
     * attachments, and receives each uploaded one.
     */
    @NotNull private final AttachmentsSidebarProxy sidebarProxy;
    @NotNull private final UiContext context;

    @NotNull private final SharedPanel panel;
    @NotNull private final SharedFileUpload fileUpload;
    @NotNull private final SharedButton uploadButton;

    public UploadNewAttachmentSection(@NotNull AttachmentsSidebarProxy callback, @NotNull UiContext context) {
        this.sidebarProxy = callback;
        this.context = context;
        this.panel = this.context.create().composite().horizontalPanel();
        this.fileUpload = this.context.create().input().fileUpload();
        this.uploadButton = this.context.create().button().plain();

        configureFileUpload();
        configureUploadButton();

        configurePanel();
    }

    SharedWidget<?> getUiProxy() {
        return panel;
    }

    private void configurePanel() {
        this.panel.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-UploadPanel");

        this.panel.add(this.fileUpload);
        this.panel.add(this.uploadButton);
        this.panel.setSize(this.uploadButton, "100%");
    }

    private void configureFileUpload() {
        this.fileUpload
            .setStylePrimaryName("cydevia-AttachmentsSidebarPanel-FileUpload")
            .addChangeHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    validateFileNameAndUpload();
                }
            });
    }

    private void configureUploadButton() {
        this.uploadButton
            .setStylePrimaryName("cydevia-AttachmentsSidebarPanel-UploadButton")
            .addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    fileUpload.invokeFileUploadDialog();
                }
            });

        // The button starts enabled and labelled for uploading.
        updateUploadButton(true);
    }

    private void updateUploadButton(boolean enabled) {
        this.uploadButton.setEnabled(enabled);
        // While uploading the label switches to the localized progress text and the tooltip is
        // emptied.
        if (enabled) {
            uploadButton.setLabel(this.context.localization().getString("richtext.sidebar.attachments.uploadNewAttachment"));
            uploadButton.setTitle(this.context.localization().getString("richtext.sidebar.attachments.uploadNewAttachment"));
        } else {
            uploadButton.setLabel(this.context.localization().getString("richtext.sidebar.attachments.uploading"));
            uploadButton.setTitle("");
        }
    }

    private void validateFileNameAndUpload() {
        String fileName = this.fileUpload.getFileName();
        // No file name means there is nothing to check or upload.
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        // A missing suffix is passed as an empty string. A name the validator accepts reaches
        // createImageNameCallback, which starts the upload.
        new JSImageNameValidator(fileName,
            false,
            StringUtils.getNotNull(JSImageNameValidator.getFileNameSuffix(fileName)),
            createImageCreator(),
            createImageNameCallback())
        .validate();
    }

    private void uploadFile(final String fileName) {
        // Disabling first stops a second upload from being started through the button while this
        // one runs.
        updateUploadButton(false);
        this.fileUpload.upload(new SharedFileUpload.FileUploadCallback() {
            public void fileUploaded(@Nullable String serverPath) {
                handleFileUploaded(fileName, serverPath);
            }

            @Override
            public boolean fileUploadFailed(@Nullable Throwable caught) {
                updateUploadButton(true);
                return false;
            }
        });
    }

    private void handleFileUploaded(String fileName, @Nullable String serverPath) {
        // A null server path returns here, leaving the button disabled with the progress label and
        // the input still holding its file.
        if (serverPath == null) {
            return;
        }
        updateUploadButton(true);
        this.sidebarProxy.addEmbededAttachments(JSAttachment.createWithPrefix(fileName, null, serverPath, this.sidebarProxy.getPrototype()));
        // Clearing the input means that picking the same file again counts as a new change.
        this.fileUpload.setValue(null);
    }

    @NotNull
    private JSImageDialog.ImageCreator createImageCreator() {
        // Used only for the name check. It supplies the sidebar attachments and the ID set of
        // invalid characters, and asks for the duplicate check. The add, reuse and replace hooks
        // throw UnsupportedOperationException, because uploading goes through the name callback
        // instead.
        return new JSImageDialog.ImageCreator() {
            @Override
            public void addedImage(String fileName, String title, String serverPath) {
                throw new UnsupportedOperationException();
            }
            @Override
            public void reusedImage(String url) {
                throw new UnsupportedOperationException();
            }
            @Override
            public boolean showAttachmentsTitle() {
                return false;
            }
            @Override
            public InvalidChars getInvalidChars() {
                return InvalidChars.ID;
            }
            @Override
            public Attachments getImages() {
                return sidebarProxy.getAttachments();
            }
            @Override
            public boolean checkIfFileAlreadyExists() {
                // Makes the validator compare the name with the attachments returned by getImages.
                return true;
            }
            @Override
            public void addedAndReplacedImage(@NotNull JSAttachment attachment) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @NotNull
    private JSImageDialog.IImageNameCallback createImageNameCallback() {
        return new JSImageDialog.IImageNameCallback() {
            public void callback(String confirmedFileName) {
                // Uploads under the confirmed name, which may differ from the file name originally
                // picked.
                uploadFile(confirmedFileName);
            }
        };
    }

}
