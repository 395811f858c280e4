/*
 * Applies the result of a lazy load request to the editor. showInDle replaces each loaded
 * placeholder with its HTML and takes over the permissions and attachments delivered with it. It
 * then adds type icons and decorations and, in one variant, restores a scroll position. Only after
 * that does it notify the lazy load service listeners, so they see the finished content.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.LazyWorkItems;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.sidebar.attachments.DleAttachmentsSidebar;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DleLazyWorkItems {
    @NotNull
    private final DleModel model;

    @NotNull
    private final LazyWorkItems lazyWorkItems;

    public DleLazyWorkItems(@NotNull DleModel model, @NotNull LazyWorkItems lazyWorkItems) {
        this.model = model;
        this.lazyWorkItems = lazyWorkItems;
    }

    public void showInDle() {
        showWorkItems();
        fireWorkItemsLoaded();
    }

    /**
     * Restores the position after the content is in place but before the listeners run.
     */
    public void showInDle(@NotNull DleScrollPosition requestedPosition) {
        showWorkItems();
        restorePosition(requestedPosition);
        fireWorkItemsLoaded();
    }

    private void showWorkItems() {
        replacePlaceholders();
        updatePermissions();
        updateAttachments();
        showTypeIconAndDecorations();
    }

    private void replacePlaceholders() {
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                // Keys of getLoaded are element ids and values are the HTML to insert; ids that do
                // not resolve to a WorkItemPart are skipped.
                for (Map.Entry<String, String> entry : lazyWorkItems.getLoaded().entrySet()) {
                    DlePart part = context.getPartForElementId(entry.getKey());
                    if (part instanceof WorkItemPart) {
                        WorkItemPart workItemPart = (WorkItemPart) part;
                        workItemPart.replacePlaceholder(model.getContentModel().getArea(), entry.getValue());
                    }
                }
            }
        });
    }

    private void updatePermissions() {
        model.getPermissions().updateForWorkItems(lazyWorkItems.getPermissions());
    }

    private void updateAttachments() {
        DleAttachmentsSidebar attachmentsSidebar = model.getSidebarModel().getAttachmentsSidebar();
        // Attachments are passed to the attachments sidebar's delegate whether or not that sidebar
        // is the one shown.
        attachmentsSidebar.getDelegate().updateForWorkItems(lazyWorkItems.getAttachments());
    }

    private void showTypeIconAndDecorations() {
        // Runs in its own context after all placeholders have been replaced, looking each part up
        // again by id.
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                for (Map.Entry<String, String> entry : lazyWorkItems.getLoaded().entrySet()) {
                    DlePart part = context.getPartForElementId(entry.getKey());
                    if (part instanceof WorkItemPart) {
                        WorkItemPart workItemPart = (WorkItemPart) part;
                        model.getContentModel().showTypeIconAndDecoration(workItemPart);
                    }
                }
            }
        });
    }

    private void restorePosition(@NotNull final DleScrollPosition requestedPosition) {
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                requestedPosition.adjustPosition(context);
            }
        });
    }

    private void fireWorkItemsLoaded() {
        model.getContentModel().getLazyLoadService().fireWorkItemsLoaded(lazyWorkItems);
    }
}
