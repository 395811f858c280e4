/*
 * Gathers attachment ids from img elements whose src starts with "attachment:" and renders each
 * one as an img tag pointing to the attachment URL of the context's document.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;

import org.jetbrains.annotations.NotNull;

public class PlaceholderModuleAttachments implements PlaceholderDescriptionRenderer {
    
    /**
     * Ids are kept in the order they were found, duplicates included, and each one yields its own
     * img tag.
     */
    @NotNull
    private StrictList<String> moduleAttachmentIds = new StrictListImpl<String>();
    
    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // Nothing is written when no ids were collected or when the context has no document
        // reference.
        if (hasData()) {
            DocumentReference documentReference = context.getDocumentReference();
            if (documentReference == null) {
                return;
            }
            for (String attachmentId : moduleAttachmentIds) {
                HtmlTagBuilder img = builder.tag().img();
                // The URL is built from the document's path and the attachment id, then wrapped as
                // an already encoded relative link.
                String attachmentUrl = ModuleUrlResolver.getAttachmentURL(documentReference.toPath(), attachmentId, null);
                HtmlLink attachmentLink = HtmlLinkFactory.fromEncodedRelativeUrl(attachmentUrl);
                img.attributes().src(attachmentLink);
                img.finished();
            }
        }       
    }
    
    @Override
    public boolean hasData() {
        return !this.moduleAttachmentIds.isEmpty();
    }

    @Override
    public void matches(@NotNull HtmlNode node) {
        if (node.is().img()) {
            // Once is().img() has held, the node is read as an HtmlElement so its src can be
            // fetched.
            HtmlElement element = (HtmlElement)node;
            String url = element.getAttribute().src();
            // A src of "attachment:pic.png" adds the id "pic.png". A null src or one with any
            // other prefix is ignored, and a bare "attachment:" adds an empty id.
            if (url!=null && url.startsWith("attachment:")) {
                String imgId = url.substring("attachment:".length());
                moduleAttachmentIds.add(imgId);
            }
        }
    }
    
    /**
     * Appends with no prefix or duplicate check.
     */
    public void add(@NotNull String AttachmentId) {
        moduleAttachmentIds.add(AttachmentId);
    }

    /**
     * Returns the field itself, so changes made by the caller affect hasData and render.
     */
    @NotNull
    public StrictList<String> getModuleAttachmentIds() {
        return moduleAttachmentIds;
    }
}
