/*
 * Normalizes a div or blockquote during rich-text cleanup and decides whether it stays a block.
 * cleanUp drops invisible nodes, turns align into style, filters styles to DIV_ALLOWED_STYLES and
 * rounds px left margins. A node that is not a blockquote and has neither a non-zero left margin
 * nor a non-left alignment becomes a span with a trailing br. Any other node is kept as a div, and
 * a different tag is re-created as one. Its children are then cleaned, and a single child div is
 * folded in when both margins share a unit.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelTreeModifier;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.StateProperty;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * <p>A &lt;div&gt; in rich text fields is kept only as a block-level
 * element with a left margin or a text alignment other than left,
 * or when it comes from a &lt;blockquote&gt;.</p>
 *
 * <p>All other content is inlined, so:</p>
 *
 * <ul>
 *     <li>
 *         <code>&lt;div&gt;</code> is replaced by a <code>&lt;span&gt;</code> plus <code>&lt;br&gt;</code>
 *     </li>
 *     <li>
 *         <code>&lt;div style=&quot;;&quot;&gt;</code> with no style is also replaced by
 *         <code>&lt;span&gt;</code> plus <code>&lt;br&gt;</code>
 *     </li>
 * </ul>
 */
public final class RichTextDiv extends RichTextStyledElement {

    /**
     * Styles kept on a div; left margin and text alignment are what can keep it a block.
     */
    public static final EnumSet<HtmlStyleEnum> DIV_ALLOWED_STYLES = EnumSet.of( //
            HtmlStyleEnum.FONT_WEIGHT,
            HtmlStyleEnum.FONT_STYLE,
            HtmlStyleEnum.TEXT_DECORATION,
            HtmlStyleEnum.COLOR,
            HtmlStyleEnum.MARGIN_LEFT,
            HtmlStyleEnum.TEXT_ALIGN
    );

    public RichTextDiv(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, HtmlTag.div);
    }

    @Override
    @NotNull
    public EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return DIV_ALLOWED_STYLES;
    }

    @Override
    public void cleanUp() {

        if (removeAsInvisible()) {
            return;
        }

        cleanUpStyleAndAttributes();

        normalizeMarginLeft();

        final HtmlStyle style = element.getStyle();

        // A missing or zero left margin counts as none.
        final Double marginLeftLength = style.getMarginLeft().getLength();
        final boolean hasMarginLeft = marginLeftLength != null && marginLeftLength != 0;

        final boolean hasTextAlignOtherThanLeft = style.getTextAlign().isDefined()
                && style.getTextAlign().getState() != TextAlign.LEFT;

        // A blockquote stays a block even without margin or alignment.
        if (!element.is().blockquote()
                && !hasMarginLeft
                && !hasTextAlignOtherThanLeft) {
            replaceBySpanAndBr();
        } else {
            // A non-div tag such as blockquote is rebuilt as a new div carrying the printed style.
            if (!element.is().div()) {
                replaceByDiv();
            } else {
                cleanUpChildren();
                // Just simple embedding of divs
                mergeIfOneChildDivAndBothHaveMargin();
            }
        }
    }

    @Override
    protected void cleanUpStyleAndAttributes() {
        // Before super call in order to not drop useful values from align
        convertAlignToStyle(element);
        super.cleanUpStyleAndAttributes();
    }

    private void normalizeMarginLeft() {

        final LengthProperty marginLeft = element.getStyle().getMarginLeft();
        // An undefined margin is left alone, and a defined margin without a numeric length is
        // cleared. Only px margins are rounded, to the nearest multiple of 40: 55 gives
        // floor(1.875) × 40 = 40, 65 gives floor(2.125) × 40 = 80, and 20 rounds up to 40. Other
        // units are kept unchanged.
        if (!marginLeft.isDefined()) {
            return;
        }
        final Double length = marginLeft.getLength();
        if (length == null) {
            marginLeft.clear();
        } else {
            if (marginLeft.getUnit() == Unit.PX) {
                // We will round margin-left to 40 px
                marginLeft.setValue(40 * Math.floor(length / 40 + 0.5), Unit.PX);
                getStyle().writeToElement(getAllowedStyles());
            }
        }
    }

    private void mergeIfOneChildDivAndBothHaveMargin() {

        // Folds only when there is exactly one child and it is a div. Margins are added, for
        // example 40px and 40px give 80px. A missing length, a missing unit or a unit mismatch
        // aborts with nothing changed. A defined child alignment overrides this div's alignment.
        // The child's extractable styles are then added, and the child element is deleted.
        if (getChildCount() == 1) {

            final RichTextNode child = getChild(0);

            if (child instanceof RichTextDiv) {

                final RichTextDiv childDiv = (RichTextDiv) child;

                final Double length = getStyle().getMarginLeft().getLength();
                final Double childLenght = childDiv.getStyle().getMarginLeft().getLength();
                final Unit unit = getStyle().getMarginLeft().getUnit();

                if (length == null || childLenght == null || unit == null
                        || unit != childDiv.getStyle().getMarginLeft().getUnit()) {
                    return;
                }

                getStyle().getMarginLeft().setValue(length + childLenght, unit);

                final StateProperty<TextAlign> childTextAlign = childDiv.getStyle().getTextAlign();
                if (childTextAlign.isDefined()) {
                    getStyle().getTextAlign().setState(childTextAlign.getState());
                }

                getStyle().writeToElement(getAllowedStyles());

                addStyle(childDiv.getStyle().cloneExtractableProperties());

                new ModelTreeModifier(childDiv).deleteElement();
            }
        }
    }

    private void replaceByDiv() {
        final HtmlElement newElement = element.createNewElement().div();
        // The replacement div receives this node's style as printed text.
        newElement.setStyle(printStyle());

        final RichTextDiv newRichTextElement = new RichTextDiv(newElement, factory);

        new ModelTreeModifier(this).replaceBy(newRichTextElement);

        // The replacement's children are cleaned up here, since it was created after this cleanup
        // started and it is kept as a block.
        newRichTextElement.cleanUpChildren();
        // The merge rule is applied to the replacement too, since it is a block div.
        newRichTextElement.mergeIfOneChildDivAndBothHaveMargin();
    }

    private void replaceBySpanAndBr() {

        // The span takes over the div's style. A br is appended as the div's last child before the
        // swap, and the span is then cleaned by its own rules.
        final HtmlElement newElement = element.createNewElement().span();
        final RichTextSpan newSpan = new RichTextSpan(newElement, factory);

        newElement.setStyle(printStyle());

        addBr();

        new ModelTreeModifier(this).replaceBy(newSpan);
        newSpan.cleanUp();
    }

    private void addBr() {

        // No br is added to an empty div or to one already ending in a br. None is added when the
        // next sibling is a br, or, when this is the parent's last child, when the parent's next
        // sibling is a br. This avoids doubled line breaks.
        if (!hasChildNodes() || getChild(getChildCount() - 1).is().br()) {
            return;
        }

        final RichTextElement parent = getParent();

        // Assumes an attached node whenever it has children, since the parent is dereferenced
        // without a null check.
        final int pos = parent.getIndexOfChild(this) + 1;
        if (pos >= parent.getChildCount()) {
            final RichTextElement grandParent = parent.getParent();
            if (grandParent != null) {
                final int pos2 = grandParent.getIndexOfChild(parent) + 1;
                if (pos2 < grandParent.getChildCount() && grandParent.getChild(pos2).is().br()) {
                    return;
                }
            }
        } else {
            if (parent.getChild(pos).is().br()) {
                return;
            }
        }

        final RichTextNode newBr = factory.createFor((HtmlNode) element.createNewElement().br());
        appendChild(newBr);
    }

}
