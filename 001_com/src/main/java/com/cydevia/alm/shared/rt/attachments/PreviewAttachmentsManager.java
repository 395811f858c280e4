/*
 * Keeps the attachment previews of an image dialog and the selection, replacement and storage
 * rules between them. The constructor seeds an AttachmentsStorage with read-only previews built
 * from the image creator's existing attachments. Upload previews are created on demand and join
 * the storage only after their file name passes validation. When an upload's name matches existing
 * attachments, those are removed or marked as removed, and removing the upload later clears that
 * mark again. Previews report selection changes through the shared selectionChangedCallbacks list,
 * and storeSelectedAttachments finally hands the selected previews back to the image creator.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a collection of attachments and the possible operations on this collection:
 * <ul>
 * <li>add new attachment to the collection</li>
 * <li>mark attachment as selected or deselected for later storage</li>
 * </ul>
 */
class PreviewAttachmentsManager {

    /**
     * Source of the existing images, and receiver of the final selection in
     * storeSelectedAttachments.
     */
    @NotNull
    private final JSImageDialog.ImageCreator imageCreator;
    /**
     * Feeds the name validator and is asked whether a confirmed name collides with an existing
     * file.
     */
    @NotNull
    private final JSImageNameValidator.FilesInfoProvider filesInfoProvider;
    @NotNull
    private final PrototypeEnum prototype;
    /**
     * Decides for each preview whether filter() shows or hides it.
     */
    @NotNull
    private final SharedViewerFilter<AttachmentPreview> filter;
    /**
     * Holds every preview the manager knows about; external added and removed listeners subscribe
     * to this storage.
     */
    @NotNull
    private final AttachmentsStorage attachmentStorage;
    /**
     * Run in registration order whenever a preview's selection changes or an upload reports its
     * result.
     */
    @NotNull
    private final StrictList<ICallback<AttachmentPreview>> selectionChangedCallbacks = new StrictListImpl<ICallback<AttachmentPreview>>();

    public PreviewAttachmentsManager(@NotNull JSImageDialog.ImageCreator imageCreator, @NotNull JSImageNameValidator.FilesInfoProvider filesInfoProvider,
            @NotNull PrototypeEnum prototype, @NotNull SharedViewerFilter<AttachmentPreview> filter) {
        this.imageCreator = imageCreator;
        this.filesInfoProvider = filesInfoProvider;
        this.prototype = prototype;
        this.filter = filter;

        // Storage is filled before any added-callback can be registered, so listeners added later
        // through addAttachmentAddedCallback are not notified of these initial previews.
        attachmentStorage = new AttachmentsStorage();

        // Each existing attachment becomes a read-only preview wired to the selection listeners,
        // and the sorted order is the order of insertion.
        for (final JSAttachment attachment : getSortedAttachments(imageCreator)) {
            attachmentStorage.add(createPreviewAttachmentFromJsAttachment(attachment));
        }
    }

    @NotNull
    private List<JSAttachment> getSortedAttachments(@NotNull JSImageDialog.ImageCreator imageCreator) {
        // Sorted in place by Collections.sort and returned as is.
        final List<JSAttachment> attachments = imageCreator.getImages().getAttachments();

        // attachments without an update date first, then the most recently updated ones
        Collections.sort(attachments, createComparator());

        return attachments;
    }

    @NotNull
    private Comparator<JSAttachment> createComparator() {
        return new Comparator<JSAttachment>() {
            @Override
            public int compare(final JSAttachment item1, final JSAttachment item2) {
                // The same reference, including both null, gives 0. Otherwise a null date sorts
                // before any date, and two dates are compared as item2 against item1, which
                // reverses the natural order: an attachment updated at 12:00 sorts before one
                // updated at 10:00.
                if (item1.getUpdated() == item2.getUpdated()) {
                    return 0;
                }

                if (item1.getUpdated() == null) {
                    return -1;
                }

                if (item2.getUpdated() == null) {
                    return 1;
                }

                return item2.getUpdated().compareTo(item1.getUpdated());
            }
        };
    }

    @NotNull
    private AttachmentPreviewReadOnlyBoxWidget createPreviewAttachmentFromJsAttachment(
            @NotNull final JSAttachment attachment) {
        // The proxy gives the preview access to the JSAttachment; storeSelectedAttachments later
        // reads the preview URL through it.
        final AttachmentPreviewReadOnlyBoxWidget previewAttachment = new AttachmentPreviewReadOnlyBoxWidget(
                new AttachmentProxyImpl(attachment));
        previewAttachment.addSelectionChangedCallback(createSelectionChangeHandler(previewAttachment));
        return previewAttachment;
    }

    @NotNull
    private Runnable createSelectionChangeHandler(@NotNull final AttachmentPreview previewAttachment) {
        // Preview widgets report selection changes through an argument-less Runnable, so the
        // preview is captured here and passed on to the listeners.
        return new Runnable() {
            @Override
            public void run() {
                fireSelectionChangedCallbacks(previewAttachment);
            }
        };
    }

    public boolean isEmpty() {
        return attachmentStorage.isEmpty();
    }

    /**
     * Dropping an upload also clears the removed mark on read-only attachments with the same file
     * name, so an attachment that the upload was replacing is active again.
     */
    private void removeAttachment(@NotNull final UploadAttachmentPreview attachmentToRemove) {
        attachmentStorage.remove(attachmentToRemove);

        markUnmarkAs(attachmentToRemove.getFileName(), false);
    }

    /**
     * Upload previews with this name leave the storage entirely. Any other preview is cast to
     * AttachmentPreviewReadOnly and only marked as removed, so it stays listed.
     */
    private void removeAttachmentsByFileName(@Nullable final String fileName) {
        for (final AttachmentPreview attachmentPreview : getAttachments()) {
            if (attachmentPreview.hasFileName(fileName)) {
                if (attachmentPreview instanceof UploadAttachmentPreview) {
                    final UploadAttachmentPreview attachmentToRemove = (UploadAttachmentPreview)attachmentPreview;
                    removeAttachment(attachmentToRemove);
                } else {
                    ((AttachmentPreviewReadOnly)attachmentPreview).markAsRemoved(true);
                }
            }
        }
    }

    /**
     * Stops at the first selected preview; with no previews the result is false.
     */
    public boolean isAnyAttachmentSelected() {
        for (final AttachmentPreview attachmentPreview : getAttachments()) {
            if (attachmentPreview.isSelected()) {
                return true;
            }
        }

        return false;
    }

    @NotNull
    public UploadAttachmentPreview createUploadPreviewBox() {
        return createUploadAttachmentPreviewBox();
    }

    @NotNull
    private UploadAttachmentPreviewBoxWidget createUploadAttachmentPreviewBox() {
        // The box is not put into storage here; that happens only once the validator confirms a
        // file name. The first callback handles the user removing the box, and the second handles
        // an upload result: a failed upload is removed, and in both cases the selection listeners
        // run.
        final UploadAttachmentPreviewBoxWidget attachmentPreview = new UploadAttachmentPreviewBoxWidget(
                createFileNameValidator(), prototype, new ICallback<UploadAttachmentPreview>() {
                    @Override public void callback(final UploadAttachmentPreview attachmentToRemove) {
                        removeAttachment(attachmentToRemove);
                    }
                }, new ICallback<UploadAttachmentPreviewBoxWidget.UploadResult>() {
                    @Override public void callback(final UploadAttachmentPreviewBoxWidget.UploadResult result) {
                        if (!result.success) {
                            removeAttachment(result.attachment);
                        }

                        fireSelectionChangedCallbacks(result.attachment);
                    }
                });
        attachmentPreview.addSelectionChangedCallback(createSelectionChangeHandler(attachmentPreview));
        return attachmentPreview;
    }

    @NotNull
    private UploadAttachmentPreviewBoxWidget.Validator createFileNameValidator() {
        return new UploadAttachmentPreviewBoxWidget.Validator() {
            @Override public void validate(@NotNull final String fileName,
                    @NotNull final UploadAttachmentPreview attachment, @NotNull final JSImageDialog.IImageNameCallback confirmedNameCallback) {
                // An empty name ends validation without calling confirmedNameCallback, so the
                // preview is neither stored nor uploaded.
                if (StringUtils.isEmpty(fileName)) {
                    return;
                }

                // getNotNull keeps a null suffix from reaching the validator.
                final String fileNameSuffix = StringUtils.getNotNull(JSImageNameValidator.getFileNameSuffix(fileName));

                new JSImageNameValidator(fileName, false, fileNameSuffix, filesInfoProvider,
                        new JSImageDialog.IImageNameCallback() {
                            @Override public void callback(final String confirmedFileName) {
                                // On a name clash the same-named previews are handled first:
                                // earlier uploads are removed and read-only ones are marked as
                                // removed.
                                if (filesInfoProvider.checkIfFileAlreadyExists()) {
                                    removeAttachmentsByFileName(confirmedFileName);
                                }

                                // The upload preview joins the storage only after its name has
                                // been confirmed.
                                attachmentStorage.add(attachment);

                                // Removing earlier uploads above runs markUnmarkAs(name, false),
                                // which can clear marks the same loop just set, so this second
                                // pass sets them again. For example, if a read-only a.png is
                                // visited before an earlier upload a.png, the loop first marks the
                                // read-only one, then dropping the upload unmarks it, and this
                                // call marks it removed once more.
                                if (filesInfoProvider.checkIfFileAlreadyExists()) {
                                    markUnmarkAs(confirmedFileName, true);
                                }

                                // The caller's callback receives the confirmed name last, after
                                // storage and marks are settled.
                                startUpload(confirmedNameCallback, confirmedFileName);
                            }

                            private void startUpload(@NotNull final JSImageDialog.IImageNameCallback confirmedNameCallback,
                                    @NotNull final String confirmedFileName) {
                                confirmedNameCallback.callback(confirmedFileName);
                            }
                        }).validate();
            }
        };
    }

    /**
     * Sets or clears the removed flag on each read-only attachment whose file name matches; upload
     * previews are left untouched.
     */
    private void markUnmarkAs(@Nullable final String fileName, final boolean removed) {
        for (final AttachmentPreviewReadOnly readOnlyAttachment : attachmentStorage.getReadOnlyAttachments()) {
            if (readOnlyAttachment.hasFileName(fileName)) {
                readOnlyAttachment.markAsRemoved(removed);
            }
        }
    }

    /**
     * Walks the previews from last to first, so the image creator receives the selected ones in
     * reverse storage order. A selected upload passes on its JSAttachment and is skipped when the
     * proxy or its attachment is null; a selected read-only preview is reused through its preview
     * URL.
     */
    public void storeSelectedAttachments() {
        ListIterator<AttachmentPreview> it = getAttachments().asList().listIterator(getAttachments().size());
        while (it.hasPrevious()) {
            final AttachmentPreview attachmentPreview = it.previous();
            if (attachmentPreview.isSelected()) {
                if (attachmentPreview instanceof UploadAttachmentPreview) {
                    final AttachmentProxyImpl attachmentProxyImpl
                            = (AttachmentProxyImpl)((UploadAttachmentPreview)attachmentPreview).getAttachmentProxy();
                    final JSAttachment attachment = attachmentProxyImpl == null ? null : attachmentProxyImpl.getAttachment();
                    if (attachment != null) {
                        imageCreator.addedAndReplacedImage(attachment);
                    }
                } else {
                    imageCreator.reusedImage(ObjectUtils.notNull(attachmentPreview.getAttachmentProxy()).getPreviewUrl());
                }
            }
        }
    }

    @NotNull public Collection<String> getAllFileNames() {
        return attachmentStorage.getAllFileNames();
    }

    /**
     * The result is false when there are no upload previews; read-only previews never count.
     */
    public boolean isAnyUploadInProgress() {
        for (final AttachmentPreview preview : getAttachments()) {
            if (preview instanceof UploadAttachmentPreview) {
                // Every upload preview is checked; any one still uploading makes the result true.
                if (((UploadAttachmentPreview)preview).isUploadInProgress()) {
                    return true;
                }
            }
        }

        return false;
    }

    @NotNull
    public ImmutableStrictList<AttachmentPreview> getAttachments() {
        return attachmentStorage.getAttachments();
    }

    /**
     * Shows the previews the filter selects and hides the rest; call it again after the filter's
     * criteria change.
     */
    public void filter() {
        for (final AttachmentPreview attachmentPreview : getAttachments()) {
            boolean passed = filter.select(attachmentPreview);
            attachmentPreview.show(passed);
        }
    }

    public void addAttachmentAddedCallback(@NotNull final ICallback<AttachmentPreview> callback) {
        // The listener is wrapped: a preview reported by the storage first gets a selection
        // handler that feeds selectionChangedCallbacks, and only then is the listener told.
        attachmentStorage.addAttachmentAddedCallback(new ICallback<AttachmentPreview>() {
            @Override public void callback(final AttachmentPreview attachment) {
                addSelectionChangeCallback(attachment);

                callback.callback(attachment);
            }

            private void addSelectionChangeCallback(@NotNull final AttachmentPreview attachment) {
                attachment.addSelectionChangedCallback(new Runnable() {
                    @Override public void run() {
                        fireSelectionChangedCallbacks(attachment);
                    }
                });
            }
        });
    }

    public void addAttachmentRemovedCallback(@NotNull final ICallback<AttachmentPreview> callback) {
        attachmentStorage.addAttachmentRemovedCallback(callback);
    }

    public void addSelectionChangedCallback(@NotNull final ICallback<AttachmentPreview> callback) {
        selectionChangedCallbacks.add(callback);
    }

    private void fireSelectionChangedCallbacks(@NotNull final AttachmentPreview attachment) {
        executeCallbacks(selectionChangedCallbacks, attachment);
    }

    /**
     * Runs the callbacks in list order; an exception thrown by one of them skips the remaining
     * ones.
     */
    static void executeCallbacks(@NotNull StrictList<ICallback<AttachmentPreview>> callbacks,
            @NotNull AttachmentPreview attachment) {
        for (final ICallback<AttachmentPreview> callback : callbacks) {
            callback.callback(attachment);
        }
    }
}
