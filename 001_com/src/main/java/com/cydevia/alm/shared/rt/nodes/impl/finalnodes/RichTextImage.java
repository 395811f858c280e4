/*
 * Models an img node in the rich-text tree and decides what happens to it when content is pasted,
 * when a Work Item is unmarked, and when the tree is rendered. On paste, processForPasting sorts
 * the src by path fragment and either keeps the image or passes it to replaceImgWithPlaceholder.
 * That method swaps the image in its parent for a localized text node naming the file; an image
 * with a blank src is removed instead. render writes the img tag through the builder and can
 * rewrite the src through the field renderer, wrap the image in a download anchor for PDF, or
 * store a new src for data: sources on save. A nested token class lets word iteration compare
 * images by src.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;

import java.util.EnumSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RichTextImage extends RichTextSimple {
    /**
     * render copies this attribute unchanged to the output img, through renderAttributeIfNotNull,
     * when the element has it.
     */
    public static final String attrLastModified = "data-lastmodified";

    /**
     * getAllowedStyles returns this set of styles for image nodes.
     */
    public static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES = EnumSet.of(HtmlStyleEnum.WIDTH,
            HtmlStyleEnum.HEIGHT,
            HtmlStyleEnum.MARGIN_LEFT,
            HtmlStyleEnum.MARGIN_RIGHT,
            HtmlStyleEnum.DISPLAY,
            HtmlStyleEnum.BORDER
    );

    /**
     * Passes no replacement tag, marks src as required, and allows the attributes that an image
     * keeps through cleanup.
     */
    public RichTextImage(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);

        setRequiredAttributes("src");
        allowedAttributes.add("style");
        allowedAttributes.add("src");
        allowedAttributes.add(attrLastModified);
        allowedAttributes.add("data-keep-next");
    }

    @Override
    protected void cleanUpStyleAndAttributes() {
        // The align attribute is turned into style first, so the base cleanup that follows sees
        // the converted style values.
        convertAlignToStyle(element);
        super.cleanUpStyleAndAttributes();
    }

    @SuppressWarnings("null")
    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // Images are left as they are when the paste context does not ask for image processing.
        if (!pasteContext.isProcessImages()) {
            return;
        }

        UiContext context = pasteContext.getEventContext()
            .getUiContext();
        String src = getSrc();
        // Only a src with non-blank text is checked; a null or blank src falls through to removal
        // at the end of the method.
        if (src != null && !StringUtils.isEmptyTrimmed(src)) {
            // A damaged URL is repaired and written back before any other check, so the later
            // checks and the placeholder text all use the repaired string.
            if (HtmlUtils.isDamagedUrlString(src)) {
                src = ObjectUtils.notNull(HtmlUtils.fixDamagedUrlString(src));
                element.setAttribute("src", src);
            }

            if (pasteContext.isCurrentWorkItemExternal()) {
                // we don't touch images for external Work Items
                return;
            }

            // A Work Item attachment is kept only when pasted within the same document and when
            // its path holds the current Work Item's project and id. For example, with project P
            // and id 7 the src must contain /cydevia/wi-attachment/P/7/, otherwise the image
            // becomes a placeholder.
            if (src.contains("/cydevia/wi-attachment/")) {
                if (!pasteContext.isFromSameDocument()) {
                    // copying from external Work Item is not possible
                    replaceImgWithPlaceholder(context, src);
                } else {
                    WorkItemReference wi;
                    if ((wi = pasteContext.getCurrentWorkItemReference()) != null) {
                        // keep only images attached to the current Work Item
                        if (!src.contains("/cydevia/wi-attachment/" + wi.projectId() + "/" + wi.id() + "/")) {
                            replaceImgWithPlaceholder(context, src);
                        }
                    } else {
                        replaceImgWithPlaceholder(context, src);
                    }
                }
            } else if (isDocumentOrPageAttachment(src)) {
                // allow copying images from the same document and same page only
                if (!pasteContext.isFromSameDocument()) {
                    // Document and page attachments become placeholders when the paste comes from
                    // another document.
                    replaceImgWithPlaceholder(context, src);
                }
            } else if (!isDocumentOrPageAttachment(src)
                    && !src.contains("/cydevia/")
                    && !src.contains("../")
                    && !src.startsWith("data:image")) {
                replaceImgWithPlaceholder(context, src);
            }

            // A non-blank src always stops here, whether the image was kept or replaced, so only
            // an empty src reaches removeFromParent.
            return;
        }

        // empty "src" - remove the entire "img"
        removeFromParent();
    }

    /**
     * True when src contains the Document or RichPage prefix that getAttachmentsUrlPrefix returns.
     */
    private boolean isDocumentOrPageAttachment(@NotNull String src) {
        if (src.contains("/cydevia/module-attachment/")
                || src.contains("/cydevia/page-attachment/")) {
            return true;
        }
        return false;
    }

    /**
     * Public entry for callers outside paste handling; it does nothing when the element has no src
     * attribute.
     */
    public void replaceImgWithPlaceholder(@NotNull UiContext context) {
        String src = getSrc();
        if (src != null) {
            replaceImgWithPlaceholder(context, src);
        }
    }

    /**
     * On unmark, only images that point at Work Item attachments become placeholders; other images
     * and blank sources are left as they are.
     */
    @SuppressWarnings("null")
    @Override
    public void processForWorkItemUnmark(@NotNull UiContext context) {
        String src = getSrc();
        if (src != null && !StringUtils.isEmptyTrimmed(src)) {
            // images that link to Work Item attachments are replaced by a placeholder
            if (src.contains("/cydevia/wi-attachment/")) {
                replaceImgWithPlaceholder(context, src);
            }
            return;
        }
    }

    @Nullable
    private String getSrc() {
        // Reads src from the wrapped element's attributes; the result may be null.
        return element.getAttribute()
            .src();
    }

    /**
     * Derives a display name from the URL, then replaces this node in its parent with a text node
     * holding the localized placeholder message. Example:
     * .../wi-attachment/P/7/12-photo.png?revision=3 is first cut to 12-photo.png?revision=3, then
     * everything up to the first dash is dropped, giving photo.png?revision=3, and finally the
     * revision is stripped, giving photo.png.
     */
    @SuppressWarnings("null")
    private void replaceImgWithPlaceholder(@NotNull UiContext context, @NotNull String src) {
        boolean isWIAttachment = src.contains("/cydevia/wi-attachment/");

        int index = src.lastIndexOf('/');
        src = src.substring(index + 1);

        // The dash prefix and the revision suffix are stripped only for Work Item attachments.
        // With no dash, indexOf returns -1 and substring(0) keeps the whole name. A revision found
        // at position 0 is not stripped.
        if (isWIAttachment) {
            index = src.indexOf('-');
            src = src.substring(index + 1);

            index = src.lastIndexOf("?revision=");
            if (index > 0) {
                src = src.substring(0, index);
            }
        }

        // remove the "tempFileName" parameter from the src
        index = src.indexOf("?tempFileName");
        // For example, img.png?tempFileName=x becomes img.png; when the marker is absent, the name
        // is left as it is.
        if (index != -1) {
            src = src.substring(0, index);
        }

        // The trimmed name is passed as the only argument of the localized placeholder message.
        HtmlText textNode = element.createNewTextNode(
                context.localization().getString("form.documentsAndWiki.imagePlaceHolder",
                        new String[] {
                                src
                        }));

        RichTextNode richTextNode = factory.createFor(textNode);
        RichTextElement parent = getParent();
        // A detached image cannot be swapped, so this fails at once and puts the name in the
        // message.
        if (parent == null) {
            throw new IllegalStateException("Image to be replaced has no parent: " + src);
        }
        // The parent puts the new text node at this image's position in its place.
        parent.replaceChild(richTextNode, this);
    }

    /**
     * Writes an img tag, sometimes inside an anchor, into the builder. By default the src is the
     * raw attribute; when a field renderer exists, it supplies the form for saving or the form for
     * display, depending on the render target.
     */
    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        String attrSrc = getSrc();
        // A null or blank src renders nothing at all.
        if (attrSrc == null || StringUtils.isEmptyTrimmed(attrSrc)) {
            return; // empty image - just ignore it
        }

        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        HtmlLink src = HtmlLinkFactory.fromEncodedUrl(attrSrc);

        HtmlTagSelector<HtmlTagBuilder> tagBuilder = builder.tag();
        // Without a field renderer, the encoded raw src is written as it is, and no anchor or
        // download-url is added.
        if (renderer != null) {
            if (context.getRenderTarget() == RichTextRenderTarget.SAVE) {
                // getting link for saving
                src = renderer.transformImageUrlForSaving(attrSrc);

                // update the attribute's value for embedded ("data:") sources
                if (attrSrc.startsWith("data:") && src != null) {
                    // Only data: sources are changed in the element itself: the relative form of
                    // the saving link replaces the inline data, so later reads of src see a URL.
                    element.setAttribute("src", src.toEncodedRelativeUrl(context.getUiContext().baseUrl()));
                }
            } else {
                src = renderer.transformAttachmentUrlForDisplaying(attrSrc);
                // For PDF, the image is wrapped in an anchor to the download link, and the img is
                // then built inside that anchor.
                if (context.getRenderTarget().isPdf()) {
                    tagBuilder = createAttachmentAnchorWrapper(attrSrc, renderer, tagBuilder);
                }
            }
        }

        @SuppressWarnings("null")
        HtmlAttributesBuilder attributes = tagBuilder.img().attributes();

        // Roundtrip output also carries an absolute download-url attribute when the renderer can
        // give one.
        if (renderer != null && RichTextRenderTarget.ROUNDTRIP.equals(context.getRenderTarget())) {
            HtmlLink downloadUrl = renderer.transformAttachmentUrlForDownload(attrSrc);
            if (downloadUrl != null) {
                attributes.byName("download-url", downloadUrl.toEncodedAbsoluteUrl(context.getUiContext().baseUrl()));
            }
        }

        renderAttributeIfNotNull(attributes, "data-keep-next", element);

        // src here may be the renderer's result rather than the raw attribute; the element's style
        // value is passed through as it is.
        attributes.src(src)
            .style(element.getAttribute()
                .style());
        renderAttributeIfNotNull(attributes, attrLastModified, element);
    }

    /**
     * Hands the file-name check to the editor's image validator, so this class and the editor use
     * the same test.
     */
    public static boolean isImage(@NotNull String fileName) {
        return JSImageNameValidator.isValidImage(fileName);
    }

    @NotNull
    private HtmlTagSelector<HtmlTagBuilder> createAttachmentAnchorWrapper(@NotNull String attrSrc,
            @NotNull FieldRichTextRenderer renderer,
            @NotNull HtmlTagSelector<HtmlTagBuilder> tagBuilder) {
        // The anchor's href is the download form of the same source. The returned selector adds
        // children inside the anchor, not next to it.
        HtmlLink downloadLink = renderer.transformAttachmentUrlForDownload(attrSrc);
        HtmlTagBuilder anchor = tagBuilder.a();
        anchor.attributes()
            .href(downloadLink);
        tagBuilder = anchor.append()
            .tag();
        return tagBuilder;
    }

    /**
     * Copies an attribute from the model element to the output only when the element has it, so a
     * missing attribute adds nothing to the HTML.
     */
    private void renderAttributeIfNotNull(@NotNull HtmlAttributesBuilder attributes, @NotNull String attributeName,
            @NotNull HtmlElement element) {
        String attrValue = element.getAttribute()
            .byName(attributeName);
        if (attrValue != null) {
            attributes.byName(attributeName, attrValue);
        }
    }

    @Override
    @NotNull
    public Iterator<RichTextToken> getWordIterator(@NotNull UiContext context) {
        // An image gives a single token, so word-level comparison treats the whole image as one
        // word.
        return new SingleElementTokenIterator() {
            @Override
            protected RichTextToken createToken() {
                return new RichTextImageTokenImpl(RichTextImage.this);
            }
        };
    }

    /**
     * Token that wraps an image node for word iteration; both the equality check and insertion
     * work from the wrapped image.
     */
    static class RichTextImageTokenImpl implements RichTextToken {
        private final RichTextImage image;

        public RichTextImageTokenImpl(RichTextImage image) {
            this.image = image;
        }

        @Override
        public boolean isEqual(@NotNull RichTextToken another) {
            // Tokens of any other kind never match; two image tokens match when
            // StringUtils.areEqual finds their src values equal.
            if (!(another instanceof RichTextImageTokenImpl)) {
                return false;
            }
            RichTextImageTokenImpl anotherImageToken = (RichTextImageTokenImpl) another;
            String anotherSrc = anotherImageToken.image.getSrc();
            String src = this.image.getSrc();
            return StringUtils.areEqual(src, anotherSrc);
        }

        @SuppressWarnings("null")
        @Override
        public void insert(@NotNull RichTextNode node) {
            // Puts the node directly after the image in the image's parent, so the image must have
            // a parent.
            RichTextElement parent = this.image.getParent();

            // For an image at index 2, the new node goes to index 3, right after it.
            int index = parent.getIndexOfChild(image) + 1;

            parent.insertChild(index, node);
        }
    }

    @Override
    @NotNull
    public EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return ALLOWED_STYLES;
    }

    @Override
    public boolean removeFormatting() {
        // Returns true every time, without changing the element's attributes or style.
        return true;
    }

    /**
     * Maps a prototype to the attachment path fragment for that kind of attachment; any prototype
     * other than the four listed throws IllegalArgumentException. The TestRun prefix is not one of
     * the fragments that processForPasting tests, but such a src contains /cydevia/, so the last
     * paste check keeps it.
     */
    @NotNull
    public static String getAttachmentsUrlPrefix(@NotNull PrototypeEnum prototype) {
        switch (prototype) {
            case WorkItem:
                return "/cydevia/wi-attachment/";
            case Document:
                return "/cydevia/module-attachment/";
            case RichPage:
                return "/cydevia/page-attachment/";
            case TestRun:
                return "/cydevia/testrun-attachment/";
            default:
                throw new IllegalArgumentException(
                        "This prototype(" + prototype.name() + ") does not support attachments.");
        }
    }

}
