/*
 * A table element built on the struct rules. Only thead, tbody, tfoot and tr may be direct
 * children, and any parent is accepted. Cleanup moves rows that sit directly in the table into a
 * tbody, and clearing formatting keeps only layout styles. Rendering writes a filtered id and
 * class, then the style with prefixes used only for PDF output, then the children.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.RichTextRendererOfIterable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RichTextTable extends RichTextStruct {

    /**
     * Styles kept during normal cleanup. Clearing formatting narrows them to the second set, which
     * drops font weight, font style, decoration, colour and page-break-inside.
     */
    public static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES = EnumSet.of(HtmlStyleEnum.FONT_WEIGHT,
            HtmlStyleEnum.FONT_STYLE, HtmlStyleEnum.TEXT_DECORATION, HtmlStyleEnum.COLOR, HtmlStyleEnum.WIDTH,
            HtmlStyleEnum.HEIGHT, HtmlStyleEnum.MARGIN_LEFT, HtmlStyleEnum.MARGIN_RIGHT, HtmlStyleEnum.BORDER,
            HtmlStyleEnum.EMPTY_CELLS, HtmlStyleEnum.BORDER_COLLAPSE, HtmlStyleEnum.PAGE_BREAK_INSIDE);
    private static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES_AFTER_CLEAR_FORMATTING = EnumSet.of(HtmlStyleEnum.WIDTH,
            HtmlStyleEnum.HEIGHT, HtmlStyleEnum.MARGIN_LEFT, HtmlStyleEnum.MARGIN_RIGHT, HtmlStyleEnum.BORDER,
            HtmlStyleEnum.EMPTY_CELLS, HtmlStyleEnum.BORDER_COLLAPSE);
    /**
     * Passed as the child tag set. No parent set is passed, so a table is never dissolved because
     * of its parent.
     */
    private static final StrictHashSet<HtmlTag> requriedChildTags = new StrictHashSet<HtmlTag>(HtmlTag.thead, HtmlTag.tbody, HtmlTag.tfoot, HtmlTag.tr);

    public RichTextTable(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null, requriedChildTags);
        // These attributes survive attribute cleanup in addition to those the base class allows.
        allowedAttributes.add("id");
        allowedAttributes.add("class");
        allowedAttributes.add("contenteditable");
        allowedAttributes.add("last_known_index");
    }

    @Override
    @NotNull
    public EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return ALLOWED_STYLES;
    }

    @Override
    public boolean removeFormatting() {
        // Rewrites the element's style with only the layout properties, and always reports true.
        element.getStyle().writeToElement(ALLOWED_STYLES_AFTER_CLEAR_FORMATTING);
        return true;
    }

    @Override
    public void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        // The struct cleanup runs first, so children outside the allowed child tags are already
        // moved out before rows are gathered.
        super.cleanUp();
        // rows placed directly in the table are moved into a tbody
        moveTrNodesToTBody();
    }

    private void moveTrNodesToTBody() {
        StrictList<RichTextNode> childNodes = getChildNodes();
        RichTextTableBody tbody = null;
        // When several tbody children exist, the last one found is used; if there is none, a new
        // one is created.
        for (RichTextNode child : childNodes) {
            if (child.is().tbody() && child instanceof RichTextTableBody) {
                tbody = (RichTextTableBody) child;
            }
        }
        if (tbody == null) {
            tbody = new RichTextTableBody(element.createNewElement().tbody(),
                    factory);
        }
        ArrayList<RichTextNode> toRemove = new ArrayList<>();
        for (RichTextNode child : childNodes) {
            if (child.is().tr()) {
                toRemove.add(child);
            }
        }
        // Rows are collected first and moved afterwards, so the child list is not changed while it
        // is being iterated.
        for (RichTextNode child : toRemove) {
            child.removeFromParent();
            tbody.getChildNodes().add(child);
        }
        childNodes.add(tbody);
    }

    @Override
    protected void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, @NotNull HtmlTagBuilder tagBuilder) {
        String id = element.getId();
        // Only the ids of table macros and of the test-steps table are rendered; any other id is
        // dropped from the output.
        if (id.startsWith("cydevia_wiki macro name=table") || id.equals("cydevia_teststeps_table")) {
            tagBuilder.attributes().id(id);
        }
        String attribute = element.getAttribute().className();
        // Likewise, only this exact class value is kept.
        if ("cydevia-Document-table".equals(attribute)) {
            tagBuilder.attributes().className(attribute);
        }
        String prefix = ""; // extra style rules put before the printed style
        // For PDF output only, a macro parameter noPageBreak=yes (case-insensitive) adds
        // page-break-inside: avoid, and auto left and right margins add margin:auto. If both
        // apply, the style starts with "page-break-inside: avoid;margin:auto;" followed by the
        // printed style.
        if (context.getRenderTarget().isPdf()) {
            // Parameters are parsed from the id. A null map at either step skips the page-break
            // check.
            Map<String, String> paramsMap = WikiEditHelper.parseParamsFromId(element.getId());
            if (paramsMap != null) {
                paramsMap = new WikiMacro(paramsMap).parseParametersAsNamed();
            }
            if (paramsMap != null) {
                if ("yes".equalsIgnoreCase(paramsMap.get("noPageBreak"))) {
                    prefix = prefix + "page-break-inside: avoid;";
                }
            }

            if (element.getStyle().getMarginLeft().isAuto() && element.getStyle().getMarginRight().isAuto()) {
                prefix = prefix + "margin:auto;";
            }
        }
        tagBuilder.attributes().style(prefix + printStyle());
        if (hasChildNodes()) {
            // Children are rendered inside the table tag through tagBuilder.append().
            new RichTextRendererOfIterable<>(getChildNodes()).render(tagBuilder.append(), context);
        }
    }
}
