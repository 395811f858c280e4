/*
 * Extends the embedded attachment model for a document model whose work items may be loaded
 * lazily. When lazy loading is on and the target image looks like a placeholder, it finds the
 * enclosing work item placeholder div and asks the lazy load service to load it. Once loaded, the
 * work item is shown, and after a timeout the last scrolled URL is searched again inside the
 * model's context. In every other case it scrolls directly, as the base class does.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.lazyload.DleLazyWorkItems;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterPlaceholder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.shared.DynURL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleEmbededAttachmentsModel extends EmbededAttachmentsModel {

    @NotNull
    private final DleModel dleModel;

    public DleEmbededAttachmentsModel(@NotNull DleModel dleModel, @NotNull AttachmentDelegate attachmentDelegate) {
        super(dleModel, attachmentDelegate);
        this.dleModel = dleModel;
    }

    @Override
    protected void scrollToImage(@NotNull final CommonEventContextWithParts<?, ?, ?> context, @NotNull HtmlElement element) {
        // Both conditions are needed: with lazy loading off, every image is scrolled to directly.
        if (dleModel.getLazyLoadParams().isDocumentLazyLoad() && isImagePlaceholder(element)) {
            HtmlElement parent = findParentWorkItemDiv(element);
            if (parent != null) {
                // If no work item placeholder div encloses the image, nothing is scrolled at all.
                scrollToImageLazy(context, parent);
            }
        } else {
            context.scrollToElement(element, true);
        }
    }

    /**
     * An image counts as a placeholder when its src parses as a URL with no revision query
     * parameter. An image without a src, or whose src does not parse, is not a placeholder.
     */
    private boolean isImagePlaceholder(@NotNull HtmlElement element) {
        if (element.is().img()) {
            String url = element.getAttribute().src();
            if (url != null) {
                DynURL dynURL = DynURL.parse(url);
                if (dynURL != null && dynURL.getQueryParam(REVISION) == null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private HtmlElement findParentWorkItemDiv(@NotNull HtmlElement element) {
        // Walks up one ancestor per call and returns null at the root; only ancestors are tested,
        // never the element itself.
        HtmlElement parent = element.getParent();
        if (parent == null) {
            return null;
        }

        if (parent.is().div() && WorkItemLayouterPlaceholder.isPlaceholderElement(parent)) {
            return parent;
        }

        return findParentWorkItemDiv(parent);
    }

    private void scrollToImageLazy(@NotNull final CommonEventContextWithParts<?, ?, ?> context, @NotNull HtmlElement parent) {
        dleModel.getContentModel().getLazyLoadService().loadWorkItem(parent, new RPCCallback<DleLazyWorkItems>() {
            @Override
            public void callback(DleLazyWorkItems loadedWorkItems) {
                loadedWorkItems.showInDle();
                // The second search is delayed by a 300 browser timeout after showInDle.
                context.getUiContext().browserProxy().scheduleTimeout(300, new Runnable() {
                    @Override
                    public void run() {
                        model.executeInContext().withoutToolbarUpdate(new RunnableInContext<CommonEventContextWithParts>() {

                            @Override
                            public void run(@NotNull CommonEventContextWithParts context) {
                                context.doNotPropagateChangedSelection();
                                // Searches by lastScrolledUrl and the current scrollCount rather
                                // than reusing the placeholder element, so it lands on the same
                                // occurrence among the images present after loading.
                                scrollToImageImpl(context, lastScrolledUrl);
                            }
                        });
                    }
                });
            }
        });
    }

}
