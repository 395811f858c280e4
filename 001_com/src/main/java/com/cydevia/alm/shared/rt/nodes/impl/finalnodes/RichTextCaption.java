/*
 * Models a caption number marker: a span with the caption class whose data-sequence attribute
 * names a numbering sequence. InsertCommand builds a new caption paragraph holding the sequence
 * label, the marker span and the caption text, and inserts it at a range. render draws a number
 * from the rendering context's caption id generator for each marker and emits different content
 * depending on the render target. processForPasting removes the marker, empties it or sets it to
 * the placeholder depending on the paste's event context, and cleanUp does nothing.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.CaptionNumberingHelper;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextElementImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextCaption extends RichTextElementImpl {
    public static final String CAPTION_CLASSNAME = "cydevia-rte-caption";
    public static final String CAPTION_STYLE = "font-style: italic;" + "font-size: 8pt;";
    public static final String ATTR_CLASS = "class";
    public static final String ATTR_SEQUENCE = "data-sequence";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_NUMBER = "data-number";
    public static final String PDF_ANCHOR_NAME_PREFIX = "dlecaption_";
    public static final String CAPTION_PLACEHOLDER = "#";

    public static class InsertCommand {
        @NotNull
        private String sequence;
        @NotNull
        private String text;
        @NotNull
        private final UiContext context;
        @NotNull
        private HtmlRange range;

        public InsertCommand(@NotNull String text, @NotNull String sequence, HtmlRange range, @NotNull UiContext context) {
            this.text = text;
            this.sequence = sequence;
            this.context = context;
            this.range = range;
        }

        /**
         * Example: with sequence "Figure" and text "Chart", the paragraph receives "Figure ", then
         * the marker span, a zero-width space, a space, and finally "Chart". With empty text, a
         * non-breaking space takes the place of the plain space.
         */
        public @NotNull HtmlElement execute() {
            //CHECKSTYLE:OFF
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().dleEditor();
            HtmlElement parentParagraphElem = range.getStart().getContainer().createNewElement().p();
            parentParagraphElem.setAttribute(ATTR_CLASS, RichTextCaptionParagraph.CAPTION_PARAGRAPH_CLASSNAME);
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().className(CAPTION_CLASSNAME);
            span.attributes().byName(ATTR_SEQUENCE, sequence);
            HtmlElement divElem = range.getStart().getContainer().createNewElement().div();
            // The builder's markup is parsed inside a scratch div to get a real span node, so the
            // builder must produce at least one child.
            divElem.setInnerHtml(builder.toString());
            HtmlNode spanNode = ObjectUtils.notNull(divElem.getFirstChild());
            parentParagraphElem.appendChild(divElem.createNewTextNode(new StringBuilder().append(sequence).append(" ").toString()));
            parentParagraphElem.appendChild(spanNode);
            // The spacer is added through markup because the empty-text case uses the &nbsp;
            // entity.
            parentParagraphElem.setInnerHtml(addSpace(text, parentParagraphElem));
            // The caption text goes in as a text node, so any markup characters in it are not
            // parsed.
            parentParagraphElem.appendChild(divElem.createNewTextNode(text));
            range.execute().insertNode(parentParagraphElem);
            return parentParagraphElem;
            //CHECKSTYLE:ON
        }

        private @NotNull String addSpace(@NotNull String captionText, @NotNull HtmlElement paragraphElem) {
            // Append a zero-width space and a space (non-breaking for empty text) after the caption
            return new StringBuilder().append(paragraphElem.getInnerHtml()).append("\u200B").append(captionText.isEmpty() ? "&nbsp;" : " ").toString();
        }
    }

    public RichTextCaption(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
    }

    public static boolean is(@Nullable HtmlNode node) {
        if (node == null || !node.is().span() || !CAPTION_CLASSNAME.equals(node.getAttribute().className())) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the node has no data-sequence attribute.
     */
    public static @Nullable String getSequenceFromNode(@NotNull HtmlNode node) {
        return node.getAttribute().byName(ATTR_SEQUENCE);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        boolean insertZWS = false;
        HtmlTagBuilder span = builder.tag().span();
        String sequence = element.getAttribute().byName(ATTR_SEQUENCE);
        if (sequence != null) {
            // A number is drawn for every marker that has a sequence, whatever the target, so
            // counters advance in document order even when the number is not shown.
            int number = context.getCaptionIdGenerator().generateNextNumber(sequence);
            span.attributes().byName(ATTR_SEQUENCE, sequence).className(element.getAttribute().className());
            // Saved content keeps only "#" and never a number. It returns early, so neither the
            // compare style nor the zero-width space is added.
            if (RichTextRenderTarget.SAVE == context.getRenderTarget()) {
                span.append().text("#");
                span.finished();
                return;
            } else if (RichTextRenderTarget.EDITOR != context.getRenderTarget() && !RichTextRenderTarget.RP_VIEW.equals(context.getRenderTarget())) {
                span.append().text(String.valueOf(number));
            }
            if (RichTextRenderTarget.RP_VIEW == context.getRenderTarget()) {
                span.append().text("#");
            }
            // For PDF export, place a named anchor inside the caption
            if (RichTextRenderTarget.PDF_EXPORT == context.getRenderTarget()) {
                // The PDF anchor name uses a separate counter, generateNextNumberForPdf, and this
                // branch returns right after the anchor.
                span.append().tag().a().attributes().name(
                        new StringBuilder().append(PDF_ANCHOR_NAME_PREFIX).append(context.getCaptionIdGenerator().generateNextNumberForPdf()).toString());
                return;
            } else if (context.getRenderTarget() == RichTextRenderTarget.ROUNDTRIP) {
                // Round-trip output keeps the drawn number in data-number and the sequence in the
                // title.
                span.attributes().byName(ATTR_NUMBER, String.valueOf(number)).byName(ATTR_TITLE, sequence);
            }
            if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
                span.attributes().byName(ATTR_TITLE, sequence);
                insertZWS = true;
                // Show the placeholder in work item scope or in non-document rich text rendering
                if (context.dle().getCurrentWorkItemScope() != null || context.isRichTextRender() && !context.isDocumentRender()) {
                    span.append().text(CAPTION_PLACEHOLDER);
                }
            }
        } else {
            // Without a sequence, only the class is copied and the span has no content.
            span.attributes().className(element.getAttribute().className());
        }
        if (context.getRenderTarget() == RichTextRenderTarget.COMPARE) {
            span.attributes().style(CAPTION_STYLE);
        }
        span.finished();
        // Only editor rendering sets insertZWS, so only the editor gets this trailing character.
        if (insertZWS) {
            // 'zero-width space' allows to place caret in empty paragraph after caption 
            builder.html("\u200B");
        }
    }

    /**
     * Empty, so the caption's element and children are left as they are.
     */
    @Override
    public void cleanUp() {
    }

    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // In an RpeEventContext the marker is removed entirely.
        if (pasteContext.getEventContext() instanceof RpeEventContext) {
            element.removeFromParent();
        } else if (pasteContext.getEventContext() instanceof DleEventContext) {
            // Clear the caption number
            String sequence = element.getAttribute().byName(ATTR_SEQUENCE);
            element.setInnerHtml("");
            // The numbering style is registered only for pastes from another document that carry a
            // sequence.
            if (!pasteContext.isFromSameDocument() && sequence != null) {
                CaptionNumberingHelper.addNumberingStyle((DleEventContext) pasteContext.getEventContext(), sequence);
            }
        } else {
            // Other contexts get the caption placeholder
            element.setInnerHtml(CAPTION_PLACEHOLDER);
        }
    }
}
