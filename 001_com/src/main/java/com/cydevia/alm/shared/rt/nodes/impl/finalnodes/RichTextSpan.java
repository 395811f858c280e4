/*
 * Normalises span-like elements during rich-text cleanup. A non-span tag is replaced by a span
 * carrying the same printed style. Spans that are empty or carry no allowed settings are
 * dissolved, a single child span is folded into its parent, and an adjacent previous span with
 * equal allowed styles is merged. cleanUp runs these steps in a fixed order and stops at the first
 * step that removes or replaces the node.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelTreeModifier;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RichTextSpan extends RichTextStyledElement {

    /**
     * Static, so it is shared by all instances. When set, spans whose id starts with this prefix
     * are skipped entirely by cleanUp; null disables the check.
     */
    @Nullable
    public static String immortalSpanIdPrefix = null;

    /**
     * The styles a span may keep. The same set decides whether the span counts as empty and
     * whether it equals its previous sibling.
     */
    public static final EnumSet<HtmlStyleEnum> SPAN_ALLOWED_STYLES = EnumSet.of(HtmlStyleEnum.FONT_WEIGHT,
            HtmlStyleEnum.FONT_STYLE, HtmlStyleEnum.TEXT_DECORATION, HtmlStyleEnum.FONT_SIZE, HtmlStyleEnum.COLOR,
            HtmlStyleEnum.BACKGROUND_COLOR, HtmlStyleEnum.FONT_FAMILY,
            HtmlStyleEnum.LINE_HEIGHT);

    public RichTextSpan(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        this(element, factory, null);
    }

    public RichTextSpan(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory, @Nullable HtmlTag newTag) {
        super(element, factory, newTag);
    }

    @Override
    @NotNull
    public EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return SPAN_ALLOWED_STYLES;
    }

    @Override
    public void cleanUp() {
        // Checked first, so marked spans survive even when they are invisible or empty.
        if (immortalSpanIdPrefix != null && element.getId().startsWith(immortalSpanIdPrefix)) {
            return;
        }
        if (removeAsInvisible()) {
            return;
        }
        // replace() has already cleaned the new span, so this instance stops here.
        if (replace()) {
            return;
        }
        cleanUpStyleAndAttributes();
        // A span without children is removed whatever its style.
        if (!hasChildNodes()) {
            removeFromParent();
            return;
        }
        if (getStyle().isEmpty(getAllowedStyles()) && !hasAllowedNonStyleAttribute()) {
            // no allowed settings so delete us and clean children
            deleteSelfAndCleanChildren();
            return;
        }
        cleanUpChildren();
        // Runs after the children are cleaned, so a child span is already normalised when its
        // extractable style is copied up.
        boolean mergedWithOneChild = processOneChild();
        if (mergeWithPreviousSibbling()) {
            return;
        }
        // Common-style extraction is skipped when a child span was just folded in, because that
        // step already moved the child's style up.
        if (!mergedWithOneChild) {
            extractCommonStyle();
        }
    }

    /**
     * True when any allowed attribute other than style is present. Only null counts as absent, so
     * an empty value still counts.
     */
    private boolean hasAllowedNonStyleAttribute() {
        for (String allowedAttribute : allowedAttributes) {
            if (allowedAttribute.equals("style")) {
                continue;
            }
            String attValue = element.getAttribute().byName(allowedAttribute);
            if (attValue != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with a single child span, a red outer span over a bold inner span takes the inner
     * span's extractable properties, here bold. The inner element is then deleted through
     * ModelTreeModifier.
     */
    private boolean processOneChild() {
        if (getChildCount() != 1) {
            return false;
        }
        RichTextNode child = getChild(0);
        if (!(child instanceof RichTextSpan)) {
            return false;
        }
        RichTextSpan childSpan = (RichTextSpan) child;
        addStyle(childSpan.getStyle().cloneExtractableProperties());
        new ModelTreeModifier(childSpan).deleteElement();
        return true;
    }

    private boolean replace() {
        if (element.is().span()) {
            return false;
        }
        // The new span receives only the current printed style, no other attributes. The
        // replacement is then cleaned on its own.
        HtmlElement newElement = element.createNewElement().span();
        RichTextSpan newSpan = new RichTextSpan(newElement, factory);
        newElement.setStyle(printStyle());
        new ModelTreeModifier(this).replaceBy(newSpan);
        newSpan.cleanUp();
        return true;
    }

    private boolean mergeWithPreviousSibbling() {
        RichTextNode previous = getPreviousSibling();
        if (!(previous instanceof RichTextSpan)) {
            return false;
        }
        RichTextSpan previousSpan = (RichTextSpan) previous;
        if (!getStyle().isEqual(previousSpan.getStyle(), getAllowedStyles())) {
            return false;
        }
        // Only the allowed styles are compared. After the merge, the previous span, which now
        // holds the merged content, is cleaned again.
        new ModelTreeModifier(this).mergeWith((RichTextSpan) previous);
        previous.cleanUp();
        return true;
    }
}
