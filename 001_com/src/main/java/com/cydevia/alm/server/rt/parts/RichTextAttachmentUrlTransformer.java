/*
 * Turns an attachment src from rich text into an HtmlLink. It tries a document attachment first,
 * then a rich page attachment, then a work item attachment, and finally falls back to the raw src
 * as an encoded URL. Subclasses resolve module, work item and rich page references into objects.
 * The rendering context supplies which of those references currently exist. The link type chooses
 * between display and download URLs in each resolver call.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.RichPageUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class RichTextAttachmentUrlTransformer {
    
    /**
     * DISPLAY makes the resolvers' final flag true; DOWNLOAD makes it false.
     */
    enum LinkType {DISPLAY, DOWNLOAD}

    @NotNull
    private final RichTextRenderingContext context;
    
    @NotNull
    private final String attrSrc;
    
    @NotNull
    private final LinkType linkType;

    public RichTextAttachmentUrlTransformer(@NotNull RichTextRenderingContext context, @NotNull String attrSrc, @NotNull LinkType linkType) {
        this.context = context;
        this.attrSrc = attrSrc;
        this.linkType = linkType;
    }
    
    @NotNull
    protected abstract IModule getModule(@NotNull DocumentReference ref);
    
    @NotNull
    protected abstract IWorkItem getWorkItem(@NotNull WorkItemReference parentRef);
    
    @NotNull
    protected abstract IRichPage getRichPage(@NotNull RichPageReference pageRef);

    @Nullable
    public HtmlLink transformAttachmentUrl() {
        return transformAttachmentUrlImpl();
    }
    
    /**
     * A src that parses as a document reference but matches no resolvable module or page falls
     * through to parsing as a work item reference. If there is no current work item, the raw src
     * is returned as the link.
     */
    @Nullable
    private HtmlLink transformAttachmentUrlImpl() {
        ImageReference imageReference = ImageReference.fromString(attrSrc, ImageReference.Type.DOCUMENT);
        if (imageReference != null) {
            HtmlLink link = getDocumentAttachmentLink(imageReference);
            if (link != null) {
                return link;
            }
            link = getRichPageAttachmentLink(imageReference);
            if (link != null) {
                return link;
            }
        }
        imageReference = ImageReference.fromString(attrSrc, ImageReference.Type.WORK_ITEM);
        // Work item attachments are tried only while the context has a current work item.
        if (context.dle().getCurrentWorkItemReference() != null && imageReference != null) {
            HtmlLink link = getWorkItemAttachmentLink(imageReference);
            if (link != null) {
                return link;
            }
        }
        return HtmlLinkFactory.fromEncodedUrl(attrSrc);
    }
    
    @Nullable
    private HtmlLink getWorkItemAttachmentLink(@NotNull ImageReference imageReference) {
        WorkItemReference currentWorkItemReference = context.dle().getCurrentWorkItemReference();

        if (currentWorkItemReference != null) {
            IWorkItem parent = getWorkItem(currentWorkItemReference);
            // An unresolvable work item gives null, so the caller falls back to the raw src.
            if (!parent.isUnresolvable()) {
                WorkItemUrlResolver workItemUrlResolver = new WorkItemUrlResolver(ServerFieldRichTextRenderer.getTrackerService());
                String attachmentURL = workItemUrlResolver.getAttachmentURL(parent, imageReference, LinkType.DISPLAY == linkType);
                return HtmlLinkFactory.fromEncodedUrl(attachmentURL);
            }
        }
        return null;
    }
    
    /**
     * If a current work item exists, its module takes precedence over the context's document
     * reference.
     */
    @Nullable
    private HtmlLink getDocumentAttachmentLink(@NotNull ImageReference imageReference) {
        IModule parent = null;
        WorkItemReference currentWorkItemReference = context.dle().getCurrentWorkItemReference();
        DocumentReference documentReference = context.getDocumentReference();
        if (currentWorkItemReference != null) {
            parent = getWorkItem(currentWorkItemReference).getModule();
        } else if (documentReference != null) {
            parent = getModule(documentReference);
        }
        // A missing or unresolvable module gives null, so the caller tries the rich page next.
        if (parent != null && !parent.isUnresolvable()) {
            ModuleUrlResolver moduleUrlResolver = new ModuleUrlResolver(ServerFieldRichTextRenderer.getTrackerService());
            String attachmentURL = moduleUrlResolver.getAttachmentURL(parent.getProjectId(), parent.getLocalId(), parent, imageReference, LinkType.DISPLAY == linkType);
            return HtmlLinkFactory.fromEncodedUrl(attachmentURL);
        }
        return null;
    }
    
    /**
     * Only attempted when the context holds a page reference. An unresolvable page gives null.
     */
    @Nullable
    private HtmlLink getRichPageAttachmentLink(@NotNull ImageReference imageReference) {
        IRichPage page = null;
        RichPageReference pageReference = context.getPageReference();
        if (pageReference != null) {
            page = getRichPage(pageReference);
        }
        if (page != null && !page.isUnresolvable()) {
            String attachmentURL = new RichPageUrlResolver(page).getAttachmentURL(ServerFieldRichTextRenderer.getTrackerService(), imageReference,
                    (LinkType.DISPLAY == linkType));
            return HtmlLinkFactory.fromEncodedUrl(attachmentURL);
        }
        return null;
    }
}
