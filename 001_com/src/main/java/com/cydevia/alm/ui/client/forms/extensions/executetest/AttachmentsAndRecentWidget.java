/*
 * Builds and manages the attachments area of a test-execution step: a hidden file picker, an "add
 * attachment" button, a recent-results button, and a list of attachment rows. Picking a file runs
 * a name validator, adds an "uploading" row and starts the upload; success turns the row into a
 * download link. Attachments already saved on the server can be added read-only or removable.
 * Three maps and a list, all keyed by display file name, track which files are uploading,
 * attached, shown as rows, or removed after being persisted. The inner AttachmentWidget rows
 * update this shared state directly when they are created, uploaded or removed.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.composite.ClientGwt2SharedWidget;
import com.cydevia.alm.client.widget.input.ClientFileUpload;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentsAndRecentWidget {

    /**
     * Names of files whose upload has started but not yet finished; a name leaves this list on
     * success, on failure or on removal.
     */
    @NotNull
    private StrictListImpl<String> uploadingAttachments = new StrictListImpl<String>();
    /**
     * Current attachments keyed by display file name (without the test case prefix); these keys
     * are also the existing names handed to the name validator.
     */
    @NotNull
    private StrictMap<String, JSAttachment> attachments = new StrictMapImpl<String, JSAttachment>();
    /**
     * Attachments that had a server id when removed; they are kept so getAttachments still reports
     * them, flagged as removed.
     */
    @NotNull
    private StrictList<JSAttachment> removedPersistedAttachments = new StrictListImpl<JSAttachment>();
    /**
     * Row widget per display file name, used to replace a row when a file with the same name is
     * attached again.
     */
    @NotNull
    private StrictMap<String, AttachmentWidget> attachmentsWidgets = new StrictMapImpl<String, AttachmentWidget>();
    private VerticalPanel attachmentsPanel;
    private Grid controlPanel;
    public Runnable attachmentCallback;
    private VerticalPanel mainPanel;
    /**
     * True while an upload is in flight; it blocks the add button and a second upload until the
     * current one succeeds or fails.
     */
    private boolean fileIsUploaded;
    private HorizontalPanel addAttachmentButton;
    @NotNull
    private String testCaseId;
    @NotNull
    private ExecuteTestExtensionRecentButtonWidget recentButtonWidget;

    /**
     * Only stores the test case id and creates the recent-results button; no GWT widgets are built
     * until getWidget is called.
     */
    public AttachmentsAndRecentWidget(@NotNull final String testCaseId, @Nullable final List<JSEnumOption> statusOptions, @Nullable final List<ExecuteTestExtensionData.PreviousResult> recentResults, final int maxRecentItems) {
        this.testCaseId = testCaseId;
        this.recentButtonWidget = new ExecuteTestExtensionRecentButtonWidget(recentResults, statusOptions, maxRecentItems);
    }

    /**
     * Builds the panel lazily on the first call and returns the same instance afterwards, so the
     * handlers below are registered only once.
     */
    public Widget getWidget() {
        if (mainPanel != null) {
            return mainPanel;
        }

        fileIsUploaded = false;
        mainPanel = new VerticalPanel();
        mainPanel.setStylePrimaryName("cydevia-ExecuteTest-Attachments-MainPanel");
        attachmentsPanel = new VerticalPanel();

        // One row, three cells: add button, an empty separator cell styled by its cell formatter,
        // and the recent-results button.
        controlPanel = new Grid(1, 3);
        controlPanel.setStylePrimaryName("cydevia-ExecuteTest-Attachments-ControlPanel");

        // The upload input stays invisible; the add button opens its dialog through
        // invokeFileUploadDialog.
        final ClientFileUpload fileUpload = new ClientFileUpload();
        fileUpload.setVisible(false);
        addAttachmentButton = createAddAttachmentButton(fileUpload);
        controlPanel.setWidget(0, 0, addAttachmentButton);
        controlPanel.getCellFormatter().setStylePrimaryName(0, 1, "cydevia-ExecuteTest-Attachments-ControlPanel-Separator");

        controlPanel.setWidget(0, 2, recentButtonWidget.getGwtWidget(new ClientGwt2SharedWidget(controlPanel)).getGwtWidget());
        fileUpload.addChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                final String fileName = fileUpload.getFileName();
                // Blank or whitespace-only names, for example when the dialog is cancelled, are
                // ignored.
                if (!StringUtils.isEmptyTrimmed(fileName)) {

                    final JSImageDialog.IImageNameCallback validatorCallback = new JSImageDialog.IImageNameCallback() {

                        @Override
                        public void callback(final String fileName) {
                            removeAttachmentIfExists(fileName);
                            final AttachmentWidget newAttachment = addNewAttachment(fileName);
                            uploadFile(fileUpload, newAttachment);
                        }
                    };

                    final JSImageNameValidator validator = new JSImageNameValidator(ObjectUtils.notNull(fileName), false, JSImageNameValidator.getFileNameSuffix(fileName), createImageCreator(), validatorCallback);
                    validator.validate();
                }
            }


        });

        mainPanel.add(fileUpload.getGwtWidget());
        mainPanel.add(controlPanel);
        mainPanel.add(attachmentsPanel);
        // The control panel starts hidden; callers show it through setControlPanelVisible.
        setControlPanelVisible(false);
        return mainPanel;
    }

    /**
     * remove() on the row also updates the maps, the panel style and fires the attachment
     * callback.
     */
    private void removeAttachmentIfExists(final String fileName) {
        final AttachmentWidget attachment = attachmentsWidgets.get(fileName);
        if (attachment != null) {
            attachment.remove();
        }
    }

    @NotNull
    private HorizontalPanel createAddAttachmentButton(@NotNull final ClientFileUpload fileUpload) {
        final HorizontalPanel panel = new HorizontalPanel();
        panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        panel.setStylePrimaryName("cydevia-ExecuteTest-Attachments-ButtonPanel");

        final Image image = new Image("/cydevia/ria/images/control/addAttachmentIcon.png");
        image.setStylePrimaryName("cydevia-ExecuteTest-Attachments-UploadIcon");
        final Label addAttachmentButton = new Label(Localization.getString("extension.execute-test.attachmentWidget.addAttachment"));
        addAttachmentButton.setStylePrimaryName("cydevia-ExecuteTest-Attachments-Button");

        panel.add(image);
        panel.add(addAttachmentButton);
        panel.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                // Clicks during an upload are ignored, matching the Disabled style set by
                // setEnabledControls.
                if (!fileIsUploaded) {
                    fileUpload.invokeFileUploadDialog();
                }

            }
        }, ClickEvent.getType());

        return panel;
    }

    private void uploadFile(@NotNull final ClientFileUpload fileUpload, @NotNull final AttachmentWidget newAttachment) {
        // Only one upload runs at a time; a second request made while one is in flight is dropped,
        // leaving its row in the uploading state.
        if (fileIsUploaded) {
            return;
        }
        fileIsUploaded = true;
        setEnabledControls();
        fileUpload.upload(new SharedFileUpload.FileUploadCallback() {
            @Override
            public void fileUploaded(@Nullable final String serverPath) {
                // A missing server path is treated as an error and thrown; the row and the flag
                // are left as they were.
                if (serverPath == null) {
                    throw new RuntimeException("Error. File was not uploaded on server.");
                }
                newAttachment.attachmentUploaded(ObjectUtils.notNull(serverPath));
                fileIsUploaded = false;
                setEnabledControls();

            }

            @Override
            public boolean fileUploadFailed(@Nullable final Throwable caught) {
                // On failure the uploading row is removed and the button is enabled again.
                newAttachment.remove();
                fileIsUploaded = false;
                setEnabledControls();
                return false;
            }
        });
    }

    private void setEnabledControls() {
        // Adds or removes the dependent style "Disabled", giving a CSS class such as the button's
        // primary name plus "-Disabled".
        if (fileIsUploaded) {
            addAttachmentButton.addStyleDependentName("Disabled");
        } else {
            addAttachmentButton.removeStyleDependentName("Disabled");
        }
    }

    @NotNull
    private JSImageNameValidator.FilesInfoProvider createImageCreator() {
        // Tells the validator to check against the names in the attachments map and to use the
        // invalid-character set for files.
        final JSImageNameValidator.FilesInfoProvider fileInfoProvider = new JSImageNameValidator.FilesInfoProvider() {

            @Override
            @NotNull
            public InvalidChars getInvalidChars() {
                return InvalidChars.FILE;
            }

            @Override
            @NotNull
            public Collection<String> getExistingFileNames() {
                // Returns the live key set, so the check always sees the attachments present at
                // validation time.
                return attachments.keySet();
            }

            @Override
            public boolean checkIfFileAlreadyExists() {
                return true;
            }
        };
        return fileInfoProvider;
    }

    @NotNull
    public List<JSAttachment> getAttachments() {
        // Removed persisted attachments come first, then the current ones; an attachment that was
        // removed before being persisted appears in neither.
        final ArrayList<JSAttachment> result = removedPersistedAttachments.toArrayList();
        result.addAll(attachments.values());
        return result;
    }

    public void setEnableStatus(final boolean enableStatus) {
        recentButtonWidget.setEnableStatus(enableStatus);
    }

    @NotNull
    private AttachmentWidget addNewAttachment(@NotNull final String fileName) {
        // The constructor already registers the name in uploadingAttachments, so the style update
        // below always sees at least one entry.
        final AttachmentWidget widget = new AttachmentWidget(fileName);
        final Widget gwtWidget = widget.getWidget();
        attachmentsPanel.add(gwtWidget);
        updateControlPanelStyle();
        return widget;
    }

    private void updateControlPanelStyle() {
        // The control panel is underlined when any file is uploading or attached, for example 1
        // uploading + 0 attached gives the Underline style.
        if (uploadingAttachments.size() + attachments.size() > 0) {
            controlPanel.addStyleDependentName("Underline");
        } else {
            controlPanel.removeStyleDependentName("Underline");
        }
    }

    public void addRemovableAttachment(@NotNull final JSAttachment attachment, final int iteration, final int stepIndex) {
        // The constructor registers the attachment in the maps itself; only adding the widget to
        // the panel is done here.
        final Widget gwtWidget = new AttachmentWidget(attachment, iteration, stepIndex, true).getWidget();
        attachmentsPanel.add(gwtWidget);
    }

    public void addReadOnlyAttachment(@NotNull final JSAttachment attachment, final int iteration, final int stepIndex) {
        final Widget gwtWidget = new AttachmentWidget(attachment, iteration, stepIndex, false).getWidget();
        attachmentsPanel.add(gwtWidget);
    }

    /**
     * Each attachment gets its own read-only row; an empty list adds nothing.
     */
    public void addReadOnlyAttachments(@NotNull final List<JSAttachment> attachments, final int iteration, final int stepIndex) {
        for (final JSAttachment attachment : attachments) {
            addReadOnlyAttachment(attachment, iteration, stepIndex);
        }
    }

    public boolean isModified() {
        // Any current attachment flagged as added or removed counts as a change; removed persisted
        // attachments count when flagged removed.
        for (final JSAttachment attachment : attachments.values()) {
            if (attachment.isAdded() || attachment.isRemoved()) {
                return true;
            }
        }

        for (final JSAttachment attachment : removedPersistedAttachments) {
            if (attachment.isRemoved()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets all tracking state; attachmentsPanel is null when getWidget has never been called, so
     * it is checked first.
     */
    public void clearAttachments() {
        uploadingAttachments.clear();
        attachments.clear();
        attachmentsWidgets.clear();
        removedPersistedAttachments.clear();
        if (attachmentsPanel != null) {
            attachmentsPanel.clear();
        }
        setControlPanelVisible(false);
        updateControlPanelStyle();
    }

    public void setControlPanelVisible(final boolean visible) {
        controlPanel.setVisible(visible);
    }

    public void setRecentCallback(@Nullable final ICallback<String> recentCallback) {
        recentButtonWidget.setRecentCallback(recentCallback);
    }

    public void setStatusCallback(@Nullable final ICallback<String> statusCallback) {
        recentButtonWidget.setStatusCallback(statusCallback);
    }

    public void updateRecentMenuItems(@Nullable final List<ExecuteTestExtensionData.PreviousResult> recentResults) {
        recentButtonWidget.updateMenuItems(recentResults);

    }

    public void updateMaxRecentItems(final int maxRecentItems) {
        recentButtonWidget.updateMaxRecentItems(maxRecentItems);
    }

    /**
     * One attachment row: a one-row, three-cell grid holding the icon and name, an optional status
     * label and an optional delete button.
     */
    public class AttachmentWidget {
        private Grid attachmentGrid;
        private String fileName;

        /**
         * Row for an attachment already known on the server; its key drops the test case prefix
         * that depends on the iteration and step index. The name is clickable at once, and the
         * delete cell is 18px wide only when the row can be removed.
         */
        public AttachmentWidget(@NotNull final JSAttachment attachment, final int iteration, final int stepIndex, final boolean canBeRemoved) {
            fileName = attachment.getFileNameWithoutTestCasePrefix(AttachmentsAndRecentWidget.this.testCaseId, iteration, stepIndex);
            attachments.put(fileName, attachment);
            attachmentsWidgets.put(fileName, this);
            createAttachmentGridWithLabelAndIcon(fileName);
            createDownloadLink();
            attachmentGrid.getCellFormatter().setWidth(0, 0, "100%");
            attachmentGrid.getCellFormatter().getElement(0, 1).setAttribute("width", "0px");
            attachmentGrid.getCellFormatter().getElement(0, 2).setAttribute("width", canBeRemoved ? "18px" : "0px");
            if (canBeRemoved) {
                createDeleteButton();
            }
        }

        /**
         * Row for a file still being uploaded: it is tracked in uploadingAttachments rather than
         * in attachments until attachmentUploaded runs, and it shows an "uploading" label in a
         * 120px middle cell.
         */
        public AttachmentWidget(@NotNull final String fileName) {
            this.fileName = fileName;
            createAttachmentGridWithLabelAndIcon(fileName);
            uploadingAttachments.add(fileName);
            attachmentsWidgets.put(fileName, this);
            final Label uploadingNotifier = new Label(Localization.getString("extension.execute-test.attachmentWidget.uploading"));
            uploadingNotifier.setStylePrimaryName("cydevia-ExecuteTest-Attachments-Attachment-Uploading");
            attachmentGrid.setWidget(0, 1, uploadingNotifier);
            attachmentGrid.getCellFormatter().setWidth(0, 0, "100%");
            attachmentGrid.getCellFormatter().setWidth(0, 1, "120px");
            attachmentGrid.getCellFormatter().setWidth(0, 2, "18px");
            createDeleteButton();
        }

        private void createAttachmentGridWithLabelAndIcon(final String fileName) {
            attachmentGrid = new Grid();
            attachmentGrid.resize(1, 3);
            attachmentGrid.setStylePrimaryName("cydevia-ExecuteTest-Attachments-Panel");
            final String iconUrl = JSImageNameValidator.getImageUrlFromFileName(fileName);
            final Image iconImage = new Image(iconUrl);
            iconImage.setStylePrimaryName("cydevia-ExecuteTest-Attachments-Attachment-Image");
            // The name is HTML-escaped because it goes both into the title attribute and into the
            // inline HTML text.
            final String safeFileName = SafeHtmlUtils.htmlEscape(String.valueOf(fileName));
            // A plain span with no link, because the file has no URL until it has been uploaded or
            // registered.
            final HTML iconAndFile = new HTML("<span class=\"cydevia-ExecuteTest-Attachments-Attachment-IconWithLink\" title=\""
                    + safeFileName
                    + "\" ><img class=\"cydevia-ExecuteTest-Attachments-Attachment-Image\" src=\"/cydevia/"
                    + JSImageNameValidator.getImageUrlFromFileName(fileName) + "\">" + safeFileName + "</span>");
            attachmentGrid.setWidget(0, 0, iconAndFile);
        }

        private void createDeleteButton() {
            final Image deleteButton = new Image("/cydevia/ria/images/control/cancelCross.png");
            deleteButton.setStylePrimaryName("cydevia-ExecuteTest-Attachments-Attachment-DeleteButton");
            deleteButton.setTitle(Localization.getString("extension.execute-test.attachmentWidget.DeleteAttachment"));
            attachmentGrid.setWidget(0, 2, deleteButton);

            deleteButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(final ClickEvent event) {
                    remove();
                }
            });

        }

        /**
         * Works for both kinds of row: an uploading row leaves uploadingAttachments, while a
         * registered row leaves attachments and is marked removed. Removed attachments with a
         * server id are kept for getAttachments; ones without an id are dropped entirely.
         */
        public void remove() {
            uploadingAttachments.remove(fileName);
            final JSAttachment jsAttachment = attachments.remove(fileName);
            if (jsAttachment != null) {
                jsAttachment.setRemoved(true);
                if (isAttachmentPersisted(jsAttachment)) {
                    removedPersistedAttachments.add(jsAttachment);
                }
            }
            attachmentsWidgets.remove(fileName);
            attachmentsPanel.remove(attachmentGrid);
            updateControlPanelStyle();
            fireCallback();
        }

        private boolean isAttachmentPersisted(@NotNull final JSAttachment jsAttachment) {
            // An id is taken to mean the attachment is already stored on the server.
            if (jsAttachment.getId() != null) {
                return true;
            }
            return false;
        }

        @NotNull
        public Widget getWidget() {
            return attachmentGrid;
        }

        public void attachmentUploaded(@NotNull final String serverPath) {
            // The check makes a late success ignored when the row was deleted during upload:
            // remove() already took the name out of uploadingAttachments, so nothing is registered
            // again.
            if (uploadingAttachments.contains(fileName)) {
                // The new attachment is created from the name and the server path with a null
                // second argument, and it replaces any entry under the same name.
                attachments.put(fileName, JSAttachment.createForTestRun(fileName, null, serverPath));
                attachmentsWidgets.put(fileName, this);
                uploadingAttachments.remove(fileName);
                // Clears the "uploading" label and its fixed width so the name cell can use the
                // freed space.
                attachmentGrid.setWidget(0, 1, null);
                attachmentGrid.getCellFormatter().setWidth(0, 1, "");
                createDownloadLink();
                fireCallback();
            }
        }

        private void createDownloadLink() {
            final String safeFileName = SafeHtmlUtils.htmlEscape(String.valueOf(fileName));
            // Replaces the span in the first cell with a link that opens in a new window; the
            // escaped name again serves as the title and the text.
            final HTML iconWithLink = new HTML("<a class=\"cydevia-ExecuteTest-Attachments-Attachment-IconWithLink\" title=\""
                    + safeFileName
                    + "\" target=\"_blank\" href=\""
                    + createLink()
                    + "\"><img class=\"cydevia-ExecuteTest-Attachments-Attachment-Image\" src=\"/cydevia/"
                    + JSImageNameValidator.getImageUrlFromFileName(fileName)
                    + "\">" + safeFileName + "</a>");
            attachmentGrid.setWidget(0, 0, iconWithLink);
        }

        private String createLink() {
            // Falls back to "#" when the name is not in the attachments map, so the link stays
            // inert.
            final JSAttachment jsAttachment = attachments.get(fileName);
            if (jsAttachment != null) {
                return jsAttachment.getAttachmentUrl();
            }
            return "#";
        }

        private void fireCallback() {
            // The callback is a public field that may be unset; it runs after an upload completes
            // and after any removal.
            if (attachmentCallback != null) {
                attachmentCallback.run();
            }
        }
    }

}
