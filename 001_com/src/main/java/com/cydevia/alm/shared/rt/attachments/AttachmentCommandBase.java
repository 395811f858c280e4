/*
 * Base for hybrid commands that act on the embedded images whose normalized URL equals a given
 * attachment URL. The final prepare step scans the event context's attachment images. For each
 * editable part that owns a matching image, it registers the part with the transaction and
 * collects the image element in foundImages, which subclasses can then use. A null URL makes
 * prepare succeed without collecting anything.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AttachmentCommandBase implements CommonHybridCommand {
    protected final String embeddedAttachmentUrl;

    @NotNull
    protected final StrictListImpl<HtmlElement> foundImages = new StrictListImpl<>();

    protected AttachmentCommandBase(@Nullable String embeddedAttachmentUrl) {
        this.embeddedAttachmentUrl = embeddedAttachmentUrl;
    }

    /**
     * Final so every subclass uses the same matching rule; it returns false only when a matching
     * image sits in a part that is not editable.
     */
    @Override
    public final boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        // With no URL there is nothing to match, so prepare succeeds and foundImages stays empty.
        if (embeddedAttachmentUrl == null) {
            return true;
        }
        CommonEventContextWithParts eventContext = transaction.getEventContext();
        AbstractRichTextPageLayout parts = eventContext.getParts();

        StrictListImpl<HtmlElement> images = eventContext.getAttachmentImages();
        for (HtmlElement image : images) {
            String candidateUrl = EmbededAttachmentsModel.getNormalizedUrl(image);
            if (!embeddedAttachmentUrl.equals(candidateUrl)) {
                continue;
            }

            CommonRichTextPart part = parts.getPartFor(image);
            // Matches with no owning part, in a WikiBlockPart, or nested under the element with id
            // cydevia-rp-widget-content are ignored: they neither block the command nor join it.
            if (part == null || part instanceof WikiBlockPart || image.findAncestor(new HtmlNodeSelectorId("cydevia-rp-widget-content")) != null) {
                continue;
            }
            if (part.isEditable()) {
                transaction.partForChange(part);
                foundImages.add(image);
            } else {
                // One match in a read-only part stops preparation at once; parts and images
                // handled before it stay registered in the transaction and in foundImages.
                return false;
            }
        }
        return true;
    }
}
