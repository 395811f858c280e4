/*
 * Gives a field renderer that maps most requests onto renderField and stubs out everything needing
 * back-end lookups. Title and description become renderField calls with fixed field ids, and the
 * not-available variants drop the withNA distinction. Work item icon, label, outline number, link
 * and wiki title requests throw UnsupportedOperationException. Comment queries report nothing, and
 * wiki text is returned unchanged. Attachment and image URLs are parsed as already encoded,
 * server-relative links, and the rendering context passed in is ignored.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.AbstractFieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The simplest way to implement rich text field rendering. It leaves most implementations
 * as a no-op or unsupported. Subclass when you don't need all the back end services.
 */
public abstract class SimpleFieldRichTextRenderer extends AbstractFieldRichTextRenderer implements FieldRichTextRenderer {

    /**
     * withNA is ignored: the title is rendered like any other field with the id "title", and the
     * result is whatever renderField returns.
     */
    @Override
    public boolean renderTitle(@NotNull HtmlContentBuilder htmlContentBuilder, @NotNull WorkItemReference workItemReference,
            boolean withNA) {
        return renderField(htmlContentBuilder, new WorkItemFieldReference(workItemReference, "title"));
    }

    /**
     * Same as renderTitle for the "description" field; withNA again has no effect.
     */
    @Override
    public boolean renderDescription(@NotNull HtmlContentBuilder htmlContentBuilder, @NotNull WorkItemReference workItemReference,
            boolean withNA) {
        return renderField(htmlContentBuilder, new WorkItemFieldReference(workItemReference, "description"));
    }

    /**
     * No not-available placeholder is produced here; this is a plain renderField call with its
     * result dropped.
     */
    @Override
    public void renderFieldWithNA(@NotNull HtmlContentBuilder builder, @NotNull WorkItemFieldReference workItemField) {
        renderField(builder, workItemField);
    }

    /**
     * This and the other throwing methods fail at run time unless a subclass overrides them, so
     * any caller that needs icons, labels, outline numbers, work item links or wiki titles
     * requires such an override.
     */
    @Override
    @NotNull
    public HtmlLink getWorkItemTypeIconLink(@NotNull WorkItemReference workItemReference) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public String getWorkItemLabel(@NotNull WorkItemReference workItemReference) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public String getWorkItemOutlineNumber(@NotNull WorkItemReference workItemReference) {
        throw new UnsupportedOperationException();
    }

    /**
     * Falls back to the raw field id as the label, for example "description" for the description
     * field.
     */
    @Override
    @NotNull
    public String getFieldLabel(@NotNull WorkItemFieldReference fieldReference) {
        return fieldReference.getFieldId();
    }

    @Override
    @NotNull
    public HtmlLink transformAttachmentUrlForDisplaying(@NotNull String serverRelativeUrl) {
        // do not try to be clever, we are served already with url relative to the server
        return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(serverRelativeUrl));
    }

    /**
     * Display, saving and download all use the same conversion, so a URL saved here comes back
     * unchanged when it is displayed again.
     */
    @Override
    @NotNull
    public HtmlLink transformImageUrlForSaving(@NotNull String serverRelativeUrl) {
        // do not try to be clever, save urls relative to the server, so they get transformed again when
        // loaded into editors
        return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(serverRelativeUrl));
    }

    @Override
    @Nullable
    public HtmlLink transformAttachmentUrlForDownload(@NotNull String serverRelativeUrl) {
        // do not try to be clever, we are served already with url relative to the server
        return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(serverRelativeUrl));
    }

    /**
     * No comments are known: there is no plain text, a comment is never resolved, never a
     * signature comment, and no markers are rendered.
     */
    @Override
    @Nullable
    public String getDocumentCommentPlainText(@NotNull DocumentReference documentReference, @NotNull String commentId) {
        return null;
    }

    @Override
    public boolean isDocumentCommentResolved(@NotNull DocumentReference documentReference, @NotNull String commentId) {
        return false;
    }

    @Override
    public boolean isSignatureComment(@NotNull DocumentReference documentReference, @NotNull String commentId) {
        return false;
    }

    @Override
    @NotNull
    public ImmutableStrictList<String> renderReferredCommentMarkers(@NotNull HtmlContentBuilder htmlContentBuilder,
            @NotNull DocumentReference documentReference, @NotNull WorkItemReference workItemReference) {
        // Nothing is written to the builder; the shared empty list is returned.
        return ImmutableStrictList.EMPTY;
    }

    @Override
    public void renderWorkItemLink(@NotNull HtmlContentBuilder htmlContentBuilder, @NotNull WorkItemReference workItemReference,
            @Nullable String workItemDescription) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRichTextRenderingContext(@NotNull RichTextRenderingContext context) {
        // nothing
    }

    /**
     * Wiki markup is not processed, so the input text is rendered as is.
     */
    @Override
    @NotNull
    public String renderWiki(@NotNull String originalPlainText) {
        return originalPlainText;
    }

    @Override
    public void renderWikiPageOrDocumentTitle(@NotNull HtmlContentBuilder htmlContentBuilder,
            @NotNull WikiPageReference wikiPageReference) {
        throw new UnsupportedOperationException();
    }
}
