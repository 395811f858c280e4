/*
 * Models a table cell that must sit under a tr and keeps id, title, contenteditable, rowspan and
 * colspan plus a fixed style set. cleanUp takes invalid span attributes out of the allowed set
 * before the base clean-up runs. processChildren gives an empty or whitespace-only cell one
 * zero-width space text. renderContent writes only "testStepKey:" ids and valid spans onto the tag
 * before the base content.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class RichTextTableCell extends RichTextStruct {

    private static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES//
            = EnumSet.of(HtmlStyleEnum.FONT_WEIGHT, HtmlStyleEnum.FONT_STYLE, //
                    HtmlStyleEnum.TEXT_DECORATION, HtmlStyleEnum.FONT_SIZE, HtmlStyleEnum.COLOR, //
                    HtmlStyleEnum.BACKGROUND_COLOR, HtmlStyleEnum.LINE_HEIGHT, HtmlStyleEnum.TEXT_ALIGN, HtmlStyleEnum.VERTICAL_ALIGN, //
                    HtmlStyleEnum.WIDTH, HtmlStyleEnum.HEIGHT, HtmlStyleEnum.BORDER,  //
                    HtmlStyleEnum.BORDER_TOP, HtmlStyleEnum.BORDER_BOTTOM, HtmlStyleEnum.BORDER_RIGHT, HtmlStyleEnum.BORDER_LEFT, //
                    HtmlStyleEnum.PADDING);

    /**
     * This is the full set minus FONT_WEIGHT, FONT_STYLE, TEXT_DECORATION and COLOR, so clearing
     * formatting keeps size, alignment, background, dimensions and borders.
     */
    private static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES_AFTER_CLEAR_FORMATTING = //
            EnumSet.of(HtmlStyleEnum.FONT_SIZE, HtmlStyleEnum.BACKGROUND_COLOR, HtmlStyleEnum.LINE_HEIGHT, //
                    HtmlStyleEnum.TEXT_ALIGN, HtmlStyleEnum.VERTICAL_ALIGN, //
                    HtmlStyleEnum.WIDTH, HtmlStyleEnum.HEIGHT, HtmlStyleEnum.BORDER,  //
                    HtmlStyleEnum.BORDER_TOP, HtmlStyleEnum.BORDER_BOTTOM, HtmlStyleEnum.BORDER_RIGHT, HtmlStyleEnum.BORDER_LEFT, //
                    HtmlStyleEnum.PADDING);

    public RichTextTableCell(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        // Passes tr as the only required parent and null for required children; the static set
        // declared below is initialized before any constructor runs.
        super(element, factory, requriedParenTags, null);

        allowedAttributes.add("id");
        allowedAttributes.add("title");
        allowedAttributes.add("contenteditable");
        allowedAttributes.add("rowspan");
        allowedAttributes.add("colspan");
    }

    @Override
    public @NotNull EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return ALLOWED_STYLES;
    }

    @Override
    public boolean removeFormatting() {
        element.getStyle().writeToElement(ALLOWED_STYLES_AFTER_CLEAR_FORMATTING);
        return true;
    }

    private static StrictHashSet<HtmlTag> requriedParenTags = new StrictHashSet<>(HtmlTag.tr);

    @Override
    public void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        // An invalid span is removed from allowedAttributes before super.cleanUp() runs:
        // colspan="0" or colspan="x" is removed, while colspan="2" stays allowed.
        if (!RichTextTableCell.isValidSpanValue(element.getAttribute().byName("colspan"))) {
            allowedAttributes.remove("colspan");
        }
        if (!RichTextTableCell.isValidSpanValue(element.getAttribute().byName("rowspan"))) {
            allowedAttributes.remove("rowspan");
        }
        super.cleanUp();
    }

    @Override
    protected void cleanUpStyleAndAttributes() {
        // Both conversions come first, so whatever they write into the element is in place when
        // the base step runs.
        convertAlignToStyle(element);
        convertVerticalAlignToStyle(element);
        super.cleanUpStyleAndAttributes();
    }

    @Override
    protected void processChildren() {
        boolean needSpecialAddWorkaround = HtmlUtils.isEmptyOrContainsOnlyWhiteSpaceNodes(element);
        if (!needSpecialAddWorkaround) {
            super.processChildren();
        } else {
            StrictList<RichTextNode> childNodes = getChildNodes();
            // A lone text holding exactly one zero-width space came from an earlier pass and is
            // kept, so repeated runs leave the cell unchanged.
            if (childNodes.size() == 1) {//it can be existing workaround text
                RichTextNode child = childNodes.get(0);
                if (child instanceof RichTextText && "\u200b".equals(((RichTextText) child).getText())) {
                    //OK - nothing to do
                    return;
                }
            }
            // Any other content, for example a single whitespace text, is replaced by one new text
            // node holding a zero-width space.
            childNodes.clear();
            childNodes.add(new RichTextText(element.createNewTextNode("\u200b")));
        }
    }

    @Override
    protected void renderContent(@NotNull HtmlContentBuilder contentBuilder, @NotNull RichTextRenderingContext context,
            @NotNull HtmlTagBuilder tagBuilder) {
        String id = element.getId();
        // Only ids with the "testStepKey:" prefix are rendered; any other id is left out of the
        // output.
        if (id.startsWith("testStepKey:")) {
            tagBuilder.attributes().id(id);
        }
        String colspan = element.getAttribute().byName("colspan");
        if (isValidSpanValue(colspan)) {
            tagBuilder.attributes().colspan(colspan);
        }
        String rowspan = element.getAttribute().byName("rowspan");
        if (isValidSpanValue(rowspan)) {
            tagBuilder.attributes().rowspan(rowspan);
        }
        super.renderContent(contentBuilder, context, tagBuilder);
    }

    /**
     * True only for values that Integer.parseInt accepts and that are above zero: "2" passes,
     * while "0", "-2" and " 2 " fail. The last fails because parseInt does not trim, and its
     * exception is caught.
     */
    private static boolean isValidSpanValue(String value) {
        if (!StringUtils.isEmptyTrimmed(value)) {
            try {
                int result = Integer.parseInt(value);
                if (result > 0) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
