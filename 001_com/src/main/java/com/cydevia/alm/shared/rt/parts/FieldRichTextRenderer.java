/*
 * Contract a rich-text renderer uses to get work item and document data and write it as HTML:
 * titles, descriptions and fields go into an HtmlContentBuilder, URLs become HtmlLink values, and
 * comment state, labels and outline numbers are looked up by reference. initialize and
 * setRichTextRenderingContext prepare it, and renderWiki maps an input string to a non-null output
 * string.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FieldRichTextRenderer
{

    //
    // lifecycle
    //

    void initialize();

    //
    // content rendering
    //

    boolean renderTitle(
            @NotNull HtmlContentBuilder builder, 
            @NotNull WorkItemReference workItem,
            boolean decorateChange);

    /**
     * Takes the same arguments as renderTitle, including the decorateChange flag, and likewise
     * reports a boolean outcome.
     */
    boolean renderDescription(
            @NotNull HtmlContentBuilder builder, 
            @NotNull WorkItemReference workItem,
            boolean decorateChange);

    boolean renderField(
            @NotNull HtmlContentBuilder builder,
            @NotNull WorkItemFieldReference field);
    
    /**
     * Unlike renderField, returns no result, so callers cannot tell from the return value what was
     * written.
     */
    void renderFieldWithNA(
            @NotNull HtmlContentBuilder builder,
            @NotNull WorkItemFieldReference field);

    @NotNull
    String getFieldLabel(@NotNull WorkItemFieldReference field);
    
    //
    // links
    //

    @NotNull
    HtmlLink getWorkItemTypeIconLink(@NotNull WorkItemReference workItem);

    /**
     * Each of the three URL transforms may return null, so every caller must handle a missing
     * link.
     */
    @Nullable
    HtmlLink transformAttachmentUrlForDisplaying(@NotNull String url);

    @Nullable
    HtmlLink transformImageUrlForSaving(@NotNull String url);

    @Nullable
    HtmlLink transformAttachmentUrlForDownload(@NotNull String url);

    //
    // document comments
    //

    @Nullable
    String getDocumentCommentPlainText(
            @NotNull DocumentReference document, 
            @NotNull String commentId);
    
    /**
     * These comment lookups are keyed by a document reference together with a comment id string,
     * like getDocumentCommentPlainText.
     */
    boolean isDocumentCommentResolved(
            @NotNull DocumentReference document, 
            @NotNull String commentId);
    
    boolean isSignatureComment(
            @NotNull DocumentReference document, 
            @NotNull String commentId);

    //
    // work item info
    //

    @NotNull
    String getWorkItemLabel(@NotNull WorkItemReference workItem);

    /**
     * Like getWorkItemLabel, never returns null.
     */
    @NotNull
    String getWorkItemOutlineNumber(@NotNull WorkItemReference workItem);

    //
    // inline comments
    //

    @NotNull
    ImmutableStrictList<String> renderReferredCommentMarkers(
            @NotNull HtmlContentBuilder builder, 
            @NotNull DocumentReference document, 
            @NotNull WorkItemReference workItem);

    //
    // links
    //
    
    void renderWorkItemLink(@NotNull HtmlContentBuilder builder, @NotNull WorkItemReference workItem, @Nullable String optionalScriptClass);
    
    //
    // rendering
    //

    void setRichTextRenderingContext(@NotNull RichTextRenderingContext context);

    @NotNull
    String renderWiki(@NotNull String input);

    boolean isUnresolvable(@NotNull WorkItemReference workItem);

    void renderWikiPageOrDocumentTitle(
            @NotNull HtmlContentBuilder builder,
            @NotNull WikiPageReference wikiPageOrDocument); 
}
