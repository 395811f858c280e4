/*
 * Models rich-text elements that carry inline CSS style, and by default only font weight, font
 * style, text decoration and color are allowed. Styles are normalized so that the font size
 * becomes a default point size and a line height is derived from it. extractCommonStyle, addStyle
 * and removeStyle move styles between an element and its children, and styles already supplied by
 * the nearest styled ancestor are stripped before the result is written back to the element.
 * completeStyle lazily caches this element's extractable style merged with that ancestor's, and
 * addStyle resets the cache. For rendering, printStyle also turns legacy tags such as b, i, u,
 * strike, font and blockquote into equivalent CSS declarations.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.FontsConfiguration;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.style.Display;
import com.cydevia.alm.shared.html.style.FontFamilyProperty;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.StateProperty;
import com.cydevia.alm.shared.html.style.StyleProperty;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.html.style.VerticalAlign;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.BackgroundColorDelegate;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichTextStyledElement extends RichTextElementImpl implements InternalRichTextNode {
    
    /**
     * getAllowedStyles returns this set by default, and it acts as the filter wherever styles are
     * cleaned up or written to the element.
     */
    public static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES = EnumSet.of(
        HtmlStyleEnum.FONT_WEIGHT,
        HtmlStyleEnum.FONT_STYLE,
        HtmlStyleEnum.TEXT_DECORATION,
        HtmlStyleEnum.COLOR
    );
    
    /**
     * These are the point sizes that roundToClosestDefaultFontSize snaps to.
     */
    public static final StrictList<Integer> DEFAULT_FONT_SIZES = new StrictListImpl<Integer>(
        8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72
    );
    
    /**
     * Values of standard sizes for &lt;font size="XY"&gt; in points.
     */
    private static final int[] FONT_TAG_SIZES = {8, 8, 10, 12, 14, 18, 24, 36};
    
    /**
     * A null value means not yet computed; getCompleteStyle fills it and addStyle resets it.
     */
    private EnumMap<HtmlStyleEnum, StyleProperty> completeStyle;
    
    @NotNull
    public static final String NO_STYLE_CLEANUP = "cydevia-no-style-cleanup";

    public RichTextStyledElement(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory, @Nullable HtmlTag newTag) {
        super(element, factory, newTag);
        // Registers style in the inherited allowedAttributes set so this element permits its style
        // attribute.
        allowedAttributes.add("style");
    }
    
    @Override
    protected void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,
        @NotNull HtmlTagBuilder tagBuilder) {
        // The style string is set on the tag builder before the superclass renders the tag and its
        // content.
        tagBuilder.attributes().style(printStyle());
        super.renderContent(builder, context, tagBuilder);
    }
    
    public HtmlStyle getStyle() {
        return element.getStyle();
    }

    /**
     * Returns the extractable style of this node merged with the style of the first ancestor of type
     * {@link RichTextStyledElement}. The result is cached.
     */
    @NotNull
    public EnumMap<HtmlStyleEnum, StyleProperty> getCompleteStyle() {
        if (completeStyle == null) {
            // Starts from a copy of this element's extractable properties, and only the nearest
            // styled ancestor's own style is merged in, not that ancestor's complete style.
            completeStyle = getStyle().cloneExtractableProperties();
            RichTextStyledElement styledParent = getFirstStyledParent();
            if (styledParent != null) {
                styledParent.getStyle().mergeExtractableProperties(completeStyle);
            }
        }
        return completeStyle;
    }
    
    public void addStyle(@NotNull EnumMap<HtmlStyleEnum, StyleProperty> commonStyle) {
        // An empty map returns early and leaves both the cache and the element untouched.
        if (commonStyle.isEmpty()) {
            return;
        }
        // The cache is dropped because this element's own style is about to change.
        completeStyle = null;
        HtmlStyle style = getStyle();
        style.addStyle(commonStyle);
        // Normalizing before writing means the element receives the rounded font size and the
        // derived line height, and writeToElement keeps only the allowed styles.
        normalizeStyle(element);
        style.writeToElement(getAllowedStyles());
    }
    
    public void removeStyle(@NotNull EnumMap<HtmlStyleEnum, StyleProperty> inheritedStyle) {
        if (inheritedStyle.isEmpty()) {
            return;
        }
        HtmlStyle style = getStyle();
        style.removeStyle(inheritedStyle);
        normalizeStyle(element);
        style.writeToElement(getAllowedStyles());
    }

    protected void cleanUpStyleAndAttributes() {
        cleanUpAttributes();

        // With noStyleCleanup set, attributes are still cleaned but the style is left exactly as
        // it is.
        if (noStyleCleanup) {
            return;
        }

        HtmlStyle style = getStyle();
        if (!style.isSomePropertyDefinedFast()) {
            return;
        }

        // The order matters: filter to the allowed styles, drop whatever the styled ancestor
        // already provides, normalize, and only then write back.
        style.cleanUp(getAllowedStyles());
        removeStylesInheritedFromParent();
        normalizeStyle(element);
        style.writeToElement(getAllowedStyles());
    }
    
    public static void normalizeStyle(@NotNull HtmlElement element) {
        HtmlStyle style = element.getStyle();
        if (!style.isSomePropertyDefinedFast()) {
            return;
        }
        // convert the font size to points and round it to a default font size;
        // without a usable font size the line-height is cleared
        LengthProperty fontSize = style.getFontSize();
        LengthProperty lineHeight = style.getLineHeight();

        Double length = fontSize.getLength();
        if (length != null) {
            fontSize.convertToPoints();
            // The length is read again because conversion to points can leave no numeric length,
            // and in that case the line height is cleared.
            length = fontSize.getLength();
            if (length != null) {
                length = roundToClosestDefaultFontSize(length);
                fontSize.setValue(length, Unit.PT);
                
                // line-height as a multiple of the font size
                lineHeight.setValue(length >= 15 ? 1.2 : 1.5, null);
                // A background color is copied only after a font size has been successfully
                // normalized.
                setInheritedBackgroundColor(element);
            } else {
                lineHeight.clear();
            }
        } else {
            lineHeight.clear();
        }
    }
    
    private static void setInheritedBackgroundColor(HtmlElement element) {
        BackgroundColorDelegate bgcolorDelegate = new BackgroundColorDelegate();
        // Nothing is copied when the delegate reports the element itself as relevant.
        if (bgcolorDelegate.isRelevant(element)) {
            return;
        }
        // The walk goes up from the parent and stops at the enclosing cell, or at the root when
        // there is no cell. The first relevant ancestor's value is copied onto the element.
        HtmlNode cellContainer = element.findAncestor(CellUtils.CELL_SELECTOR);
        HtmlElement parent = element.getParent();
        while (parent != null && parent != cellContainer) {
            if (bgcolorDelegate.isRelevant(parent)) {
                String value = bgcolorDelegate.getValue(parent);
                bgcolorDelegate.updateElement(element, value);
                return;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Rounds the given font-size in pt; if a default font size differs from it by one, that default size is returned.
     */
    @NotNull
    private static Double roundToClosestDefaultFontSize(@NotNull Double value) {
        // For example, 13.4 rounds to 13, which is not a default; 12 differs by one and comes
        // first in list order, so 12 is returned. 15 gives 14, because 14 precedes 16. 30 has no
        // neighbor at distance one and stays 30.
        int size = (int) Math.round(value);
        if (DEFAULT_FONT_SIZES.contains(size)) {
            return (double) size;
        } else {
            for (int defaultSize : DEFAULT_FONT_SIZES) {
                if (Math.abs(defaultSize - size) == 1) {
                    return (double) defaultSize;
                }
            }
            return (double) size;
        }
    }
    
    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        super.processForPasting(pasteContext);
        FontFamilyProperty fontFamily = getStyle().getFontFamily();
        if (fontFamily.isDefined()) {
            // On paste, only the first value the set's iterator yields is kept, mapped through the
            // configured fonts' normalizeStyleValue, and every other family is dropped.
            StrictHashSet<String> values = fontFamily.getValues();
            if (!values.isEmpty()) {
                FontsConfiguration fonts = pasteContext.getEventContext().getUiContext().config().getFonts();
                fontFamily.setValue(fonts.normalizeStyleValue(values.iterator().next()));
            }
        }
    }
    
    /**
     * Create {@code text-align} style according to {@code align} attribute. 
     */
    public static void convertAlignToStyle(@NotNull HtmlElement element) {
        String align = element.getAttribute().byName("align");
        if (align == null) {
            return;
        }
        StateProperty<TextAlign> textAlign = element.getStyle().getTextAlign();
        // An existing text-align wins over the align attribute; the attribute itself is not
        // removed.
        if (textAlign.isDefined()) {
            return;
        }
        textAlign.setState(TextAlign.FACTORY.parseState(align));
    }

    /**
     * Create {@code vertical-align} style according to {@code valign} attribute. 
     */
    public static void convertVerticalAlignToStyle(@NotNull HtmlElement element) {
        String vAlign = element.getAttribute().byName("valign");
        if (vAlign == null) {
            return;
        }
        StateProperty<VerticalAlign> verticalAlign = element.getStyle().getVerticalAlign();
        // An existing vertical-align wins over the valign attribute, which is left in place.
        if (verticalAlign.isDefined()) {
            return;
        }
        verticalAlign.setState(VerticalAlign.FACTORY.parseState(vAlign));
    }

    protected void removeStylesInheritedFromParent() {
        HtmlStyle style = getStyle();
        if (!style.isSomePropertyDefinedFast()) {
            return;
        }
        RichTextStyledElement styledParent = getFirstStyledParent();
        if (styledParent != null) {
            // Removes from this element every property found in the ancestor's complete style,
            // which also includes that ancestor's own styled parent.
            style.removeStyle(styledParent.getCompleteStyle());
        }
    }

    @NotNull
    public EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return ALLOWED_STYLES;
    }

    @Nullable
    protected RichTextStyledElement getFirstStyledParent() {
        RichTextElement parent = getParent();
        while (parent != null) {
            // Unstyled elements are skipped, so the result can be several levels up.
            if (parent instanceof RichTextStyledElement) {
                return (RichTextStyledElement) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Moves the style common to all children to this node.
     * 
     * @returns true if a common style has been moved
     */
    protected boolean extractCommonStyle() {
        // An element with no children has nothing to extract.
        if (!hasChildNodes()) {
            return false;
        }
        EnumMap<HtmlStyleEnum, StyleProperty> commonStyle = null;
        for (RichTextNode child : getChildNodes()) {
            // A single child that is not styled, or that refuses extraction, blocks extraction for
            // all children.
            if (!(child instanceof RichTextStyledElement)) {
                return false;
            }
            if (!((RichTextStyledElement) child).canExtractStyles()) {
                return false;
            }
            HtmlStyle childStyle = ((RichTextStyledElement) child).getStyle();
            if (commonStyle == null) {
                commonStyle = childStyle.cloneExtractableProperties();
            } else {
                // The shared map is narrowed to the properties this child has in common with the
                // children before it.
                childStyle.retainCommonStyles(commonStyle);
            }
            // The loop stops as soon as nothing is common anymore.
            if (commonStyle.isEmpty()) {
                return false;
            }
        }
        if (commonStyle != null && !commonStyle.isEmpty()) {
            // The style is added to this element first and then removed from each child; the cast
            // below holds because the loop above checked every child.
            addStyle(commonStyle);
            for (RichTextNode child : getChildNodes()) {
                ((RichTextStyledElement) child).removeStyle(commonStyle);
            }
            return true;
        }
        return false;
    }
    
    protected boolean canExtractStyles() {
        return true;
    }

    /**
     * Print style of the node when rendering complex HTML document like RT field.
     */
    @NotNull
    public String printStyle() {
        if (noStyleCleanup) {
            // With noStyleCleanup set, the raw style attribute is echoed unchanged, and an empty
            // string is returned when it is absent.
            String style = element.getAttribute().style();
            return style == null ? "" : style;
        }
        
        StringBuilder builder = new StringBuilder();
        // The allowed style properties come first and the tag-derived declarations are appended
        // after them; only the first matching tag branch contributes.
        builder.append(element.getStyle().toStringImpl(getAllowedStyles()));
        
        if (element.is().b() || element.is().strong()) {
            builder.append("font-weight:bold;");
        } else if (element.is().i()) {
            builder.append("font-style:italic;");
        } else if (element.is().u()) {
            builder.append("text-decoration:underline;");
        } else if (element.is().strike()) {
            builder.append("text-decoration:line-through;");
        } else if (element.is().font()) {
            printFontStyle(builder);
        } else if (element.is().blockquote()) {
            printBlockquoteStyle(builder);
        }
        return builder.toString();
    }

    private void printFontStyle(@NotNull StringBuilder builder) {
        String color = element.getAttribute().byName("color");
        if (!StringUtils.isEmptyTrimmed(color)) {
            builder.append("color:" + color + ";");
        }
        String face = element.getAttribute().byName("face");
        if (!StringUtils.isEmptyTrimmed(face)) {
            // Quotes are trimmed from the face value, which is then wrapped in single quotes.
            builder.append("font-family:'" + FontFamilyProperty.trimQuotes(face) + "';");
        }
        String size = element.getAttribute().byName("size");
        if (!StringUtils.isEmptyTrimmed(size)) {
            try {
                int sizeInt = Integer.parseInt(size);
                // The size is clamped into the table index range: 9 becomes 7 and gives 36pt, -2
                // becomes 0 and gives 8pt, and 3 gives 10pt. A value that is not an integer adds
                // no font-size.
                sizeInt = Math.max(0, Math.min(FONT_TAG_SIZES.length - 1, sizeInt));
                int sizeInPoints = FONT_TAG_SIZES[sizeInt];
                builder.append("font-size:" + sizeInPoints + "pt;");
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Appends a left margin of 40px unless the element already has a left margin of exactly 40px.
     */
    private void printBlockquoteStyle(@NotNull StringBuilder builder) {
        LengthProperty marginLeft = element.getStyle().getMarginLeft();
        Double length = marginLeft.getLength();
        if (!marginLeft.isDefined() || length == null || length != 40.0 || marginLeft.getUnit() != Unit.PX) {
            builder.append("margin-left:40px;");
        }
    }
    
    /**
     * Removes this node from its parent if it has {@code display:none} style.
     * 
     * @returns true if item has been removed
     */
    protected boolean removeAsInvisible() {
        // removeFromParent throws IllegalStateException when this element has no parent.
        if (isInvisible()) {
            removeFromParent();
            return true;
        }
        return false;
    }
    
    private boolean isInvisible() {
        HtmlStyle style = getStyle();
        if (!style.isSomePropertyDefinedFast()) {
            return false;
        }
        // Only display:none counts as invisible; other display values keep the element.
        if (style.getDisplay().getState() == Display.NONE) {
            return true;
        }
        return false;
    }

}
