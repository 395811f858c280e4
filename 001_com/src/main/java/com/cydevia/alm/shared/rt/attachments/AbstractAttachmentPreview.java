/*
 * Keeps a list of Runnable callbacks added through addSelectionChangedCallback, and runs each of
 * them when a subclass calls fireSelectionChangedCallbacks.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAttachmentPreview implements AttachmentPreview {
    public static final String CYDEVIA_ATTACHMENTS_DIALOG_LABEL = "cydevia-AttachmentsDialog-label";

    @NotNull
    private final StrictList<Runnable> selectionChangedCallbacks = new StrictListImpl<>();

    /**
     * Callbacks run synchronously in the loop, so an exception thrown by one propagates and skips
     * the callbacks after it.
     */
    protected void fireSelectionChangedCallbacks() {
        for (Runnable callback : selectionChangedCallbacks) {
            callback.run();
        }
    }

    @Override
    public void addSelectionChangedCallback(@NotNull Runnable callback) {
        selectionChangedCallbacks.add(callback);
    }

}
