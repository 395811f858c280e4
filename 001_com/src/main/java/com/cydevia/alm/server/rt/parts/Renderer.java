/*
 * Writes one work item field value into an HtmlContentBuilder, choosing how to render it from the
 * value's runtime type. renderValue sends strings and texts to the builder as text, formats
 * comments to HTML, recurses into iterables, and converts everything else to a JS UI value that
 * JSRendererFactory renders into a sub-builder. For some render targets, test steps structures are
 * post-processed first: preview images get full-size download links, and caption "#" placeholders
 * are numbered. The boolean results say whether the value counted as non-empty. When withNA is
 * set, the localized "definition.notAvailable" text stands in for empty values, and the call
 * reports true.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.server.rt.ServerRichTextUtils;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlContentBuilderImpl;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.Formatter;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.shared.FieldRenderType;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Renderer {
    
    /**
     * Receives all output. It must be an HtmlContentBuilderImpl, because renderTransformedValue
     * casts it to create sub-builders.
     */
    @NotNull
    private final HtmlContentBuilder builder;
    
    @NotNull
    private final RichTextRenderingContext context;
    
    /**
     * Used only to build the WorkitemTransformer that converts structure values.
     */
    @NotNull
    private final IWorkItem workItem;
    
    /**
     * Supplies the render style passed to the JS renderer. LINKED_WI_IN_DOC also adds a line break
     * between iterable elements.
     */
    @NotNull
    private final FieldRenderType renderType;
    
    /**
     * When true, null or blank values write the localized not-available text and return true
     * instead of false.
     */
    private final boolean withNA;
    
    private static final Logger logger = Logger.getLogger(Renderer.class);

    public Renderer(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,
            @NotNull IWorkItem workItem, @NotNull FieldRenderType renderType, boolean withNA) {
        this.builder = builder;
        this.context = context;
        this.workItem = workItem;
        this.renderType = renderType;
        this.withNA = withNA;
    }

    /**
     * The order of the checks matters. IComment is tested inside the IPObject branch, so comments
     * are formatted rather than transformed. Iterable is tested before IJSUIValue, so a value that
     * is both is rendered element by element.
     */
    public boolean renderValue(@Nullable Object value) {
        if (value == null) {
            return renderNull();
        } else {
            if (value instanceof String) {
                return renderString((String) value);
            } else if (value instanceof Text) {
                return renderText((Text) value);
            } else if (value instanceof IPObject) {
                if (value instanceof IComment) {
                    return renderComment((IComment) value);
                }
                return renderTransformedValue(PObjectDataProvider.transformInstanceForRendering((IPObject) value));
            } else if (value instanceof IEnumOption) {
                return renderTransformedValue(AbstractTransformer.transformEnumValueToJS((IEnumOption) value));
            } else if (value instanceof IStructure) {

                Object jsValue = transformStructure((IStructure) value);

                // Only test steps rendered for roundtrip, editor, PDF export or client-change
                // comparison get this treatment. Their images and captions are processed, and the
                // result is wrapped in a div with a fixed id.
                if (value instanceof ITestSteps
                        && (context.getRenderTarget().equals(RichTextRenderTarget.ROUNDTRIP)
                        || context.getRenderTarget().equals(RichTextRenderTarget.EDITOR)
                        || context.getRenderTarget().equals(RichTextRenderTarget.PDF_EXPORT)
                        || context.getRenderTarget().equals(RichTextRenderTarget.COMPARE_CLIENT_CHANGES))) {

                    // The cast assumes the structure transformer returns a JSText for test steps.
                    // The rebuilt JSText keeps the original html and lossy flags.
                    JSText text = ObjectUtils.notNull((JSText) jsValue);
                    text = new JSText(
                            "<div id=\"cydevia_editor_field=_internal_testSteps\">"
                                    + findAndReplaceCaptionHash(
                                            handlePreviewImages(text.getText()))
                                    + "</div>",
                            text.isHtml(), text.isLossy());
                    jsValue = text;
                }
                return renderTransformedValue(jsValue);
            } else if (value instanceof Iterable) {
                return renderIterable((Iterable<?>) value);
            } else if (value instanceof IJSUIValue) {
                return renderTransformedValue(value);
            } else {
                return renderTransformedValue(AbstractTransformer.transformPrimitiveValueToJS(value));
            }
        }
    }
    
    @NotNull
    private String handlePreviewImages(@NotNull String html) {

        // Only PDF export and roundtrip change image markup. The editor and compare targets return
        // the html unchanged.
        switch (context.getRenderTarget()) {
        case PDF_EXPORT:
            html = processPreviewsInTestStepsForPdf(html);
            break;
        case ROUNDTRIP:
            html = processPreviewsInTestStepsForRoundTrip(html);
            break;
        default:
            break;
        }
        return html;
    }
    
    @NotNull
    private String processPreviewsInTestStepsForPdf(@NotNull String html) {
        // Images are collected during the walk and wrapped only after it ends, so nodes are moved
        // once iteration is finished.
        StrictList<Element> images = new StrictListImpl<>();
        Document document = WorkItemUtils.iterateOverImagesInHtml(html, imgNode -> {
            images.add((Element) imgNode);
        });
        // A null document means no parsed DOM came back, and the original html is returned
        // untouched.
        if (document != null) {
            images.forEach(imageElement -> wrapImageWithAnchor(imageElement));
            html = convertToHtml(html, document);
        }
        return html;
    }

    /**
     * Puts an anchor whose href is the absolute full-size download URL where the img was, then
     * moves the img inside it. An image whose src fails to parse is left unchanged.
     */
    private void wrapImageWithAnchor(@NotNull Element imageElement) {
        HtmlLink link = createDownloadLinkFromImageSrc(imageElement);
        if (link != null) {
            Element anchorElement = imageElement.getOwnerDocument().createElement("a");
            anchorElement.setAttribute("href", linkToAbsoluteUrl(ObjectUtils.notNull(link)));
            // Inserting before and then removing keeps the image's position among its siblings.
            imageElement.getParentNode().insertBefore(anchorElement, imageElement);
            imageElement.getParentNode().removeChild(imageElement);
            anchorElement.appendChild(imageElement);
        }
    }

    /**
     * For roundtrip the image stays in place and gains a download-url attribute instead of being
     * wrapped in a link.
     */
    @NotNull
    private String processPreviewsInTestStepsForRoundTrip(@NotNull String html) {
        Document document = WorkItemUtils.iterateOverImagesInHtml(html, imgNode -> {
            Element imageElement = (Element) imgNode;
            HtmlLink link = createDownloadLinkFromImageSrc(imageElement);
            if (link != null) {
                imageElement.setAttribute("download-url", linkToAbsoluteUrl(ObjectUtils.notNull(link)));
            }
        });

        if (document != null) {
            html = convertToHtml(html, document);
        }
        return html;
    }

    /**
     * Serializes the modified DOM and keeps only the body content. If that fails, the error is
     * logged and the input html is returned, so the image changes are dropped but rendering goes
     * on.
     */
    @NotNull
    private String convertToHtml(@NotNull String html, @NotNull Document document) {
        try {
            String stringHtml = HTMLHelper.convertToHTMLString(document);
            html = HTMLHelper.getHTMLBodyContent(stringHtml);
        } catch (Exception e) {
            logger.error("Cannot parse html: " + html, e);
        }
        return html;
    }

    /**
     * Any exception while building the link is logged as a warning and gives null, which callers
     * treat as "leave this image alone".
     */
    @Nullable
    private HtmlLink createDownloadLinkFromImageSrc(@NotNull Element imageElement) {
        String src = imageElement.getAttribute("src");
        HtmlLink link = null;
        try {
            link = createDownloadLink(src);
        } catch (Exception e) {
            logger.warn("Could not parse url " + src, e);
        }
        return link;
    }

    /**
     * Resolved against the UI context base URL, so exported markup holds absolute links.
     */
    @NotNull
    private String linkToAbsoluteUrl(@NotNull HtmlLink link) {
        return link.toEncodedAbsoluteUrl(context.getUiContext().baseUrl());
    }

    /**
     * If icon is absent or not "true", the src is used as is. For example, "...?icon=true&x=1"
     * becomes "...?x=1", while "...?icon=false" stays unchanged.
     */
    @Nullable
    private HtmlLink createDownloadLink(@NotNull String src) {
        // preview images carry an "icon" query parameter; dropping it yields the full image
        if (src.indexOf("icon") != -1) {
            DynURL parsedUrl = ObjectUtils.notNull(DynURL.parse(src));
            boolean preview = Boolean.parseBoolean(parsedUrl.getQueryParam("icon"));
            if (preview) {
                parsedUrl.removeQueryData("icon");
                return HtmlLinkFactory.fromEncodedUrl(parsedUrl.toString());
            }
        }
        return HtmlLinkFactory.fromEncodedUrl(src);
    }

    /**
     * Creates a new WorkitemTransformer bound to the work item on every call. Being protected, it
     * can be overridden by subclasses.
     */
    @Nullable
    protected Object transformStructure(@NotNull IStructure structure) {
        return new WorkitemTransformer(workItem).transformStructValueToJS(structure);
    }

    
    /**
     * The pattern matches a span that carries a data-sequence attribute and has no nested tags.
     * Group 1 is the sequence name. For roundtrip, PDF export and compare, the first "#" in each
     * matched span becomes the next number for that sequence. For example, "Figure #" in a span
     * with data-sequence="Figure" becomes "Figure 3" when the generator returns 3. For other
     * targets, the "#" is removed.
     */
    @NotNull
    private String findAndReplaceCaptionHash(@NotNull String text) {
        Pattern compile = Pattern.compile("<span[^<]+?data-sequence=\\\"([^\\\"]+)\\\"?[^<]+?>[^<]*?</span>");
        Matcher matcher = compile.matcher(text);
        while (matcher.find()) {
            String group = matcher.group();
            text = text.replaceFirst(
                    group, group.replaceFirst("#",
                            context.getRenderTarget().equals(RichTextRenderTarget.ROUNDTRIP)
                                    || context.getRenderTarget().equals(RichTextRenderTarget.PDF_EXPORT)
                                    || context.getRenderTarget().equals(RichTextRenderTarget.COMPARE_CLIENT_CHANGES)
                                            ? String.valueOf(context.getCaptionIdGenerator().generateNextNumber(matcher.group(1)))
                                            : ""));
        }
        return text;
    }
    
    /**
     * Emptiness is judged on trimmed content. Plain text goes through textWithFormatting. Rich
     * text is converted to HTML, parsed into a fragment, cleaned up and rendered with the
     * rendering context.
     */
    private boolean renderText(@NotNull Text text) {
        if (text.isPlain()) {
            String content = text.getContent();
            boolean empty = StringUtils.isEmptyTrimmed(content);
            if (withNA && empty) {
                builder.text(Localization.getString("definition.notAvailable"));
                return true;
            }
            builder.textWithFormatting(content);
            return !empty;
        } else {
            String content = text.convertToHTML().getContent();
            boolean empty = StringUtils.isEmptyTrimmed(content);

            if (withNA && empty) {
                builder.text(Localization.getString("definition.notAvailable"));
                return true;
            }

            RichTextFragment fragment = ServerRichTextUtils.parseHtmlToRichTextFragment(content);
            fragment.cleanUp();
            fragment.render(builder, context);
            return !empty;
        }
    }
    
    /**
     * A whitespace-only string is still written when withNA is false, but the call returns false.
     */
    private boolean renderString(@NotNull String string) {
        boolean empty = StringUtils.isEmptyTrimmed(string);
        if (withNA && empty) {
            builder.text(Localization.getString("definition.notAvailable"));
            return true;
        }
        builder.text(string);
        return !empty;
    }
    
    /**
     * Returns true only when the not-available text was written.
     */
    private boolean renderNull() {
        if (withNA) {
            builder.text(Localization.getString("definition.notAvailable"));
        }
        return withNA;
    }

    /**
     * Before every element after the first, writes ", " unless that element is a comment. Under
     * LINKED_WI_IN_DOC it also adds a br, so [A, B] renders as "A, <br>B". Any non-empty iterable
     * returns true, even if its elements render empty. An empty iterable follows the withNA rule.
     */
    private boolean renderIterable(@NotNull Iterable<?> iterable) {
        boolean first = true;
        for (Iterator<?> iterator = iterable.iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            if (first) {
                first = false;
            } else if (!(object instanceof IComment)) {
                builder.text(", ");
                if (renderType == FieldRenderType.LINKED_WI_IN_DOC) {
                    builder.tag().br();
                }
            }
            
            // Elements go back through renderValue with the same withNA, so a null element inside
            // the list prints the not-available text.
            renderValue(object);
        }
        if (first) {
            if (withNA) {
                builder.text(Localization.getString("definition.notAvailable"));
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Formats the comment to HTML with null for the two extra arguments. A blank result writes
     * nothing and returns false even when withNA is set.
     */
    private boolean renderComment(@NotNull IComment comment) {
        String html = new Formatter().format(comment, null, null);
        if (StringUtils.isEmptyTrimmed(html)) {
            return false;
        }
        builder.html(html);
        return true;
    }
    
    /**
     * Renders into a fresh sub-builder so emptiness can be checked before anything reaches the
     * main builder. The result is then appended as raw HTML. The same hyperlink flag is passed for
     * both link arguments.
     */
    private boolean renderTransformedValue(@Nullable Object jsValue) {
        HtmlBuilder subBuilder = ((HtmlContentBuilderImpl)builder).createNewBuilder();
        boolean withHyperlink = withHyperlink(jsValue);
        JSRendererFactory.getInstance().render((IHTMLBuilder) subBuilder, jsValue, withHyperlink, withHyperlink, renderType.getRenderStyle());
        String validHtml = subBuilder.toString();
        boolean empty = StringUtils.isEmptyTrimmed(validHtml.toString());
        if (withNA && empty) {
            builder.text(Localization.getString("definition.notAvailable"));
            return true;
        }
        builder.html(validHtml);
        return !empty;
    }
    
    /**
     * Links are suppressed for print targets and for linked work items. Every other case is
     * rendered with hyperlinks.
     */
    private boolean withHyperlink(@Nullable Object value) {
        if (context.getRenderTarget().isPrint() || value instanceof JSLinkedWorkItem) {
            return false;
        }
        return true;
    }
}
