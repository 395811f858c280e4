/*
 * Moves block content that a paragraph may not hold (xl, tables, divs, headings, rules, pre blocks
 * and nested paragraphs) out of a paragraph element. Each pass finds a matching descendant, moves
 * everything after it into a shallow clone of the paragraph, detaches and records the block, then
 * repeats on the clone. The result interleaves extracted blocks and the trailing paragraphs in the
 * order they follow each other, while the original element keeps only what preceded the first
 * block. Divs without a valid work-item id are dissolved into paragraphs that inherit their styles
 * instead of being kept whole.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeCreator;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextDiv;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextText;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvalidParagraphChildrenExtractor {

    /**
     * Shared by every recursive call and returned as is by extract, so a second extract call
     * appends to the same list.
     */
    @NotNull
    private final StrictList<HtmlElement> extractedElements = new StrictListImpl<>();
    @NotNull
    private final HtmlElement element;

    public InvalidParagraphChildrenExtractor(@NotNull HtmlElement element) {
        this.element = element;
    }

    @NotNull
    public StrictList<HtmlElement> extract() {
        extractFromElement(this.element);
        return extractedElements;
    }

    private void extractFromElement(@NotNull HtmlElement element) {
        // search for invalid content

        final HtmlElement elementToExtract = findElementToExtract(element);
        if (elementToExtract == null) {
            return;
        }

        // extract content after invalid elements to new paragraph

        final HtmlElement newParagraph = extractContentAfterToNewParagraph(element, elementToExtract);

        // remove invalid element from paragraph and store it

        elementToExtract.removeFromParent();
        // Divs whose id is not a valid work-item id are unwrapped into a paragraph; every other
        // block is kept whole.
        if (elementToExtract.is().div() && !DocumentWorkItemElementIdHandler.isValid(elementToExtract.getId())) {
            extractDiv(elementToExtract);
        } else {
            extractedElements.add(elementToExtract);
        }

        // recursively analyze the leftovers

        if (hasSomeContent(newParagraph)) {
            extractedElements.add(newParagraph);
            extractFromElement(newParagraph);
            cleanExtractedParagraph(newParagraph);
            if (!hasSomeContent(newParagraph)) {
                extractedElements.remove(newParagraph);
            }
        }
    }

    private boolean hasSomeContent(@NotNull HtmlElement paragraph) {
        // A paragraph whose only child is the workaround text node counts as empty.
        return paragraph.hasChildNodes() && (paragraph.getChildCount() != 1 || !RichTextText.isHtmlWorkaroundText(paragraph.getChild(0)));
    }

    private void extractDiv(@NotNull HtmlElement elementToExtract) {

        // Cleanup style attributes in div.

        elementToExtract.getStyle().cleanUp(RichTextDiv.DIV_ALLOWED_STYLES);

        // Use <p> as first nested element.

        copyStyleToSubDivsOrParagraphs(elementToExtract);
        // The new paragraph takes the div's children and its style attribute, after the styles
        // were reduced to those a div may carry.
        HtmlElement paragraph = elementToExtract.createNewElement().p();
        paragraph.getChildNodes().addAll(elementToExtract.getChildNodes().toArrayList());
        paragraph.setStyle(elementToExtract.getAttribute().style());
        // Added before recursing so blocks found inside the former div come after this paragraph.
        extractedElements.add(paragraph);
        extractFromElement(paragraph);

        // A paragraph left with only whitespace after extraction is discarded.
        if (HtmlUtils.isEmptyOrOnlyWhitespaceNode(paragraph)) {
            extractedElements.remove(paragraph);
        }
    }

    private void copyStyleToSubDivsOrParagraphs(@NotNull HtmlElement originalDiv) {
        // Each div or p found receives the outer div's styles, limited to the styles its own kind
        // may carry.
        for (HtmlElement divOrP : HtmlUtils.findNonRecursiveDescendant(originalDiv, new HtmlNodeSelectorTag(HtmlTag.div, HtmlTag.p))) {
            if (divOrP.is().p()) {
                // A rich text node is created only to learn which styles this paragraph allows.
                RichTextNode rtNode = new RichTextNodeCreator().createNode(divOrP, new RichTextNodeFactory(null));
                if (rtNode instanceof RichTextStyledElement) {
                    EnumSet<HtmlStyleEnum> allowedStyles = ((RichTextStyledElement) rtNode).getAllowedStyles();
                    divOrP.getStyle().mergePropertiesWith(originalDiv.getStyle(), allowedStyles); // inherit styles
                    divOrP.getStyle().writeToElement(allowedStyles); // update element from merged styles
                }
            } else { // div
                divOrP.getStyle().mergePropertiesWith(originalDiv.getStyle(), RichTextDiv.DIV_ALLOWED_STYLES); // inherit styles
                divOrP.getStyle().writeToElement(RichTextDiv.DIV_ALLOWED_STYLES); // update element from merged styles
            }
        }
    }

    @Nullable
    private HtmlElement findElementToExtract(@NotNull HtmlElement element) {
        return (HtmlElement) element.findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                HtmlTagDetector is = node.is();
                return is.xl()
                    || is.table()
                    || is.div()
                    || is.hx()
                    || is.hr()
                    || is.pre()
                    || (is.p() && element != node);
            }
        });
    }

    @NotNull
    private HtmlElement extractContentAfterToNewParagraph(@NotNull HtmlElement element, @NotNull HtmlElement elementToExtract) {
        // The shallow clone keeps tag and attributes but no children; clearing the id keeps two
        // elements from sharing one.
        HtmlElement newParagraph = (HtmlElement) element.cloneNode(false);
        newParagraph.setId(null);
        // Extracting the contents from just after the block to the end of the element removes them
        // from the original paragraph.
        final HtmlRange range = HtmlRange.after(elementToExtract).endOf(element);
        newParagraph.getChildNodes().addAll(range.execute().extractContents());
        return newParagraph;
    }

    private void cleanExtractedParagraph(@NotNull HtmlElement newParagraph) {
        // Cleanup runs for every paragraph that has child nodes.
        if (newParagraph.hasChildNodes()) {
            // Wrapping the paragraph in rich-text nodes lets their cleanUp run over its children.
            RichTextFragment fragment = new RichTextFragment(new RichTextNodeFactory(newParagraph), new SimpleRichTextChildNodesProxy(newParagraph));
            fragment.cleanUp();
        }
    }
}
