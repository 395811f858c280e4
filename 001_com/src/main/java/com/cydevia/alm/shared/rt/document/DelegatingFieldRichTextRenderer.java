/*
 * Implements every FieldRichTextRenderer method by forwarding its arguments unchanged to a wrapped
 * delegate and returning the delegate's result as is. Null from the nullable URL and comment
 * lookups passes through untouched. Subclasses can override single methods to change one aspect of
 * rendering, while every method they leave alone keeps the delegate's behaviour. They can also
 * call the delegate directly through the protected field.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.AbstractFieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegatingFieldRichTextRenderer extends AbstractFieldRichTextRenderer implements FieldRichTextRenderer {

    /**
     * Set once in the constructor and never replaced; every forwarded call in this class goes to
     * this instance.
     */
    @NotNull
    protected final FieldRichTextRenderer delegate;

    public DelegatingFieldRichTextRenderer(@NotNull FieldRichTextRenderer delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public boolean renderTitle(@NotNull HtmlContentBuilder html, @NotNull WorkItemReference wi, boolean markEmptyRequiredWithNA) {
        return delegate.renderTitle(html, wi, markEmptyRequiredWithNA);
    }

    @Override
    public boolean renderDescription(@NotNull HtmlContentBuilder html, @NotNull WorkItemReference wi, boolean markEmptyRequiredWithNA) {
        return delegate.renderDescription(html, wi, markEmptyRequiredWithNA);
    }

    @Override
    public boolean renderField(@NotNull HtmlContentBuilder html, @NotNull WorkItemFieldReference field) {
        return delegate.renderField(html, field);
    }

    /**
     * Returns nothing, so any output is whatever the delegate appends to html.
     */
    @Override
    public void renderFieldWithNA(@NotNull HtmlContentBuilder html, @NotNull WorkItemFieldReference field) {
        delegate.renderFieldWithNA(html, field);
    }

    @NotNull
    @Override
    public String getFieldLabel(@NotNull WorkItemFieldReference field) {
        return delegate.getFieldLabel(field);
    }

    @NotNull
    @Override
    public HtmlLink getWorkItemTypeIconLink(@NotNull WorkItemReference workItem) {
        return delegate.getWorkItemTypeIconLink(workItem);
    }

    /**
     * This method and the two transform methods below may return null, and the null is handed back
     * to the caller unchanged.
     */
    @Nullable
    @Override
    public HtmlLink transformAttachmentUrlForDisplaying(@NotNull String url) {
        return delegate.transformAttachmentUrlForDisplaying(url);
    }

    @Nullable
    @Override
    public HtmlLink transformImageUrlForSaving(@NotNull String url) {
        return delegate.transformImageUrlForSaving(url);
    }

    @Nullable
    @Override
    public HtmlLink transformAttachmentUrlForDownload(@NotNull String url) {
        return delegate.transformAttachmentUrlForDownload(url);
    }

    @Nullable
    @Override
    public String getDocumentCommentPlainText(@NotNull DocumentReference document, @NotNull String contentId) {
        return delegate.getDocumentCommentPlainText(document, contentId);
    }

    @Override
    public boolean isDocumentCommentResolved(@NotNull DocumentReference document, @NotNull String contentId) {
        return delegate.isDocumentCommentResolved(document, contentId);
    }

    @Override
    public boolean isSignatureComment(@NotNull DocumentReference document, @NotNull String contentId) {
        return delegate.isSignatureComment(document, contentId);
    }

    @NotNull
    @Override
    public String getWorkItemLabel(@NotNull WorkItemReference workItem) {
        return delegate.getWorkItemLabel(workItem);
    }

    @NotNull
    @Override
    public String getWorkItemOutlineNumber(@NotNull WorkItemReference workItem) {
        return delegate.getWorkItemOutlineNumber(workItem);
    }

    @NotNull
    @Override
    public ImmutableStrictList<String> renderReferredCommentMarkers(
        @NotNull HtmlContentBuilder html,
        @NotNull DocumentReference document,
        @NotNull WorkItemReference workItem
    ) {
        // The returned list is the delegate's own result, passed back without copying.
        return delegate.renderReferredCommentMarkers(html, document, workItem);
    }

    @Override
    public void renderWorkItemLink(@NotNull HtmlContentBuilder html, @NotNull WorkItemReference workItem, @Nullable String title) {
        delegate.renderWorkItemLink(html, workItem, title);
    }

    /**
     * The context is handed to the delegate rather than kept here, so any later call that depends
     * on it uses the delegate's stored state.
     */
    @Override
    public void setRichTextRenderingContext(@NotNull RichTextRenderingContext context) {
        delegate.setRichTextRenderingContext(context);
    }

    @NotNull
    @Override
    public String renderWiki(@NotNull String cydeviaWiki) {
        return delegate.renderWiki(cydeviaWiki);
    }

    /**
     * Callers such as ServerDleTocContext check this before asking for a label, so the delegate
     * decides which references count as unresolvable.
     */
    @Override
    public boolean isUnresolvable(@NotNull WorkItemReference reference) {
        return delegate.isUnresolvable(reference);
    }

    @Override
    public void renderWikiPageOrDocumentTitle(@NotNull HtmlContentBuilder html, @NotNull WikiPageReference wikiPage) {
        delegate.renderWikiPageOrDocumentTitle(html, wikiPage);
    }

}
