/*
 * Models a paragraph that holds a caption: a p element with the caption-paragraph class, which
 * keeps only text-align and margin-left styles. InsertCommand turns an existing paragraph part
 * into a caption paragraph in place. It follows RichTextCaption.InsertCommand's steps but reuses
 * the part's element instead of creating one, then resets the part. render writes the class and
 * any data-keep-next value, and in compare output fixed caption styling with vertical margins.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextCaptionParagraph extends RichTextStyledElement {
    public static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES = EnumSet.of(HtmlStyleEnum.TEXT_ALIGN, HtmlStyleEnum.MARGIN_LEFT);
    public static final String CAPTION_PARAGRAPH_CLASSNAME = "cydevia-rte-caption-paragraph";

    public static class InsertCommand {
        @NotNull
        private String sequence;
        @NotNull
        private String text;
        @NotNull
        private final UiContext context;
        @NotNull
        private ParagraphPart paragraphPart;

        public InsertCommand(@NotNull String text, @NotNull String sequence, ParagraphPart paragraphPart, @NotNull UiContext context) {
            this.text = text;
            this.sequence = sequence;
            this.paragraphPart = paragraphPart;
            this.context = context;
        }

        /**
         * The paragraph's existing children stay in place, and the sequence label, marker span,
         * spacer and caption text are appended after them.
         */
        public void execute() {
            HtmlElement parentParagraphElem = paragraphPart.getElement();
            parentParagraphElem.setAttribute(RichTextCaption.ATTR_CLASS, CAPTION_PARAGRAPH_CLASSNAME);
            HtmlStyle oldStyle = parentParagraphElem.getStyle();
            // The caption style is appended to the string form of the existing style. Example:
            // "text-align: center;" becomes "text-align: center;font-style: italic;font-size:
            // 8pt;".
            parentParagraphElem.setStyle(oldStyle + RichTextCaption.CAPTION_STYLE);
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().dleEditor();
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().className(RichTextCaption.CAPTION_CLASSNAME);
            span.attributes().byName(RichTextCaption.ATTR_SEQUENCE, sequence);
            // The scratch div only parses the builder's markup into a span node. It is created
            // from the content range's container so it shares the paragraph's document.
            HtmlElement divElem = paragraphPart.getContentRange().getStart().getContainer().createNewElement().div();
            divElem.setInnerHtml(builder.toString());
            HtmlNode spanNode = ObjectUtils.notNull(divElem.getFirstChild());
            parentParagraphElem.appendChild(divElem.createNewTextNode(new StringBuilder().append(sequence).append(" ").toString()));
            parentParagraphElem.appendChild(spanNode);
            // The spacer goes in through markup because the empty-text case uses the &nbsp;
            // entity.
            parentParagraphElem.setInnerHtml(addSpace(text, parentParagraphElem));
            parentParagraphElem.appendChild(divElem.createNewTextNode(text));
            // The part is reset after its element has been rewritten, so it does not keep state
            // from before the change.
            paragraphPart.reset();
        }

        private @NotNull String addSpace(@NotNull String captionText, @NotNull HtmlElement paragraphElem) {
            // Append a zero-width space and a space (non-breaking for empty text) after the caption
            return new StringBuilder().append(paragraphElem.getInnerHtml()).append("\u200B").append(captionText.isEmpty() ? "&nbsp;" : " ").toString();
        }
    }

    public RichTextCaptionParagraph(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
    }

    public static boolean is(@Nullable HtmlNode node) {
        if (node == null || !node.is().p() || !CAPTION_PARAGRAPH_CLASSNAME.equals(node.getAttribute().className())) {
            return false;
        }
        return true;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder p = builder.tag().p();
        // data-keep-next is copied only when present, and its value is kept as it is.
        appendKeepNext(p);
        p.attributes().className(CAPTION_PARAGRAPH_CLASSNAME);
        // Compare output gets inline caption styling plus 1em top and bottom margins; other
        // targets rely on the class alone.
        if (context.getRenderTarget() == RichTextRenderTarget.COMPARE) {
            p.attributes().style(RichTextCaption.CAPTION_STYLE + "margin-top: 1em;margin-bottom: 1em;");
        }
        renderContent(builder, context, p);
        p.finished();
    }

    private void appendKeepNext(@NotNull HtmlTagBuilder p) {
        String keepNext = element.getAttribute().byName("data-keep-next");
        if (keepNext != null) {
            p.attributes().byName("data-keep-next", keepNext);
        }
    }

    @Override
    public @NotNull EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return ALLOWED_STYLES;
    }

    @Override
    public void cleanUp() {
        cleanUpChildren();
    }

}
