/*
 * Builds the flow panel of the attachments dialog: an upload button first, then the attachment
 * previews, with newer previews inserted right after the button. The panel is created on the first
 * getUiProxy call and reused afterwards. It keeps an upload preview box that is still free, and
 * asks createUploadBoxCallback for a new one whenever the current box is missing or already used.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PreviewsPanelWidget implements HasUiProxy {

    /**
     * Previews placed into the panel, in this order, when it is first built.
     */
    @NotNull
    private final ImmutableStrictList<AttachmentPreview> initialAttachments;

    @NotNull
    private final DataCallback<UploadAttachmentPreview> createUploadBoxCallback;

    public PreviewsPanelWidget(@NotNull final ImmutableStrictList<AttachmentPreview> initialAttachments
            , @NotNull final DataCallback<UploadAttachmentPreview> createUploadBoxCallback) {
        this.initialAttachments = initialAttachments;
        this.createUploadBoxCallback = createUploadBoxCallback;
    }

    /**
     * Mirrors the previews added to the panel; add uses it to decide where a new preview goes.
     */
    @NotNull
    private final StrictList<AttachmentPreview> items = new StrictListImpl<AttachmentPreview>();

    /**
     * Null until create runs, so getUiProxy must be called before add or remove.
     */
    private SharedCompositePanel previewsPanel;

    /**
     * Most recent upload preview box; it is replaced once it is no longer free.
     */
    @Nullable
    private UploadAttachmentPreview uploadBox;

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (previewsPanel != null) {
            return previewsPanel;
        }

        return create(context);
    }

    @NotNull
    private SharedWidget<?> create(@NotNull final UiContext context) {
        previewsPanel = context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-rpe-sidebar-widgets-widgetsPanel")
                .ensureDebugId("AttachmentsDialogPreviewsPanel");

        // The upload button goes in first so that it holds index 0, which add relies on.
        createUploadBox(context);

        initializeAttachments(context);

        // Called for its side effect of placing a free upload preview box in the panel.
        getLastFreeUploadPreviewBox(context);

        return previewsPanel;
    }

    private void initializeAttachments(@NotNull final UiContext context) {
        for (AttachmentPreview attachment : initialAttachments) {
            previewsPanel.add(attachment.getUiProxy(context));
            items.add(attachment);
        }
    }

    public void add(@NotNull AttachmentPreview attachment, @NotNull UiContext context) {
        // Index 0 is the upload button, so inserting at 1 puts the newest preview first. Example:
        // panel [button]; adding A appends, giving [button, A]; adding B inserts at 1, giving
        // [button, B, A].
        if (items.isEmpty()) {
            previewsPanel.add(attachment.getUiProxy(context));
        } else {
            previewsPanel.insert(attachment.getUiProxy(context), 1);
        }

        items.add(attachment);
    }

    private void createUploadBox(@NotNull final UiContext context) {
        // Clicking the button opens the file selection of a free preview box, creating one first
        // if the last box is already used.
        UploadBoxWidget uploadBox = new UploadBoxWidget(context, new Runnable() {
            @Override public void run() {
                getLastFreeUploadPreviewBox(context).invokeSelectAttachmentDialog();
            }
        });

        previewsPanel.add(uploadBox.create());
    }

    @NotNull
    private UploadAttachmentPreview getLastFreeUploadPreviewBox(@NotNull final UiContext context) {
        UploadAttachmentPreview localUploadBox = uploadBox;
        // A box that is no longer free stays in the panel, and a fresh one is added next to it.
        if (localUploadBox == null || !localUploadBox.isFree()) {
            localUploadBox = createUploadBoxCallback.get();
            add(localUploadBox, context);
        }
        uploadBox = localUploadBox;
        return localUploadBox;
    }

    public void remove(@NotNull AttachmentPreview attachment, @NotNull UiContext context) {
        previewsPanel.remove(attachment.getUiProxy(context));
        items.remove(attachment);
    }

    public interface DataCallback<T> {
        @NotNull T get();
    }
}
