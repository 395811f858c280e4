package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Removes one list level only. Nested lists inside the items are left as they are.
 */
public class NonRecursiveUnList {

    private HtmlElement listElement;
    private boolean wrapToParagraph;

    /**
     * @param listElement    - This list element will be replaced by its content.
     * @param wrapToParagraph - true to wrap list items into paragraphs, false to wrap them into divs
     */
    public NonRecursiveUnList(@NotNull HtmlElement listElement, boolean wrapToParagraph) {
        this.listElement = listElement;
        this.wrapToParagraph = wrapToParagraph;
    }

    /**
     * @return The top-level elements that replaced the children of the listElement
     *         passed to the constructor, with list items replaced by their wrappers.
     */
    public StrictList<HtmlNode> execute() {
        StrictList<HtmlNode> topLeveleElements = new StrictListImpl<HtmlNode>();

        // The range covers the spliced-in former children in the parent, and both offsets are
        // inclusive in the loop below.
        HtmlRange content = HtmlUtils.replaceByContent(listElement);

        HtmlNode parent = content.getStart().getContainer();
        int startOffset = content.getStart().getOffset();
        int endOffset = content.getEnd().getOffset();

        for (int i = startOffset; i <= endOffset; i++) {
            HtmlNode child = parent.getChild(i);
            // Each list item becomes a p or div that takes its content. Other nodes pass through
            // unchanged and are cast with asElement, so a text node directly in the list would
            // fail there.
            if (child.is().li()) {
                HtmlElement newTopLevelWrapper;
                if (wrapToParagraph) {
                    newTopLevelWrapper = child.createNewElement().p();
                } else {
                    newTopLevelWrapper = child.createNewElement().div();
                }
                topLeveleElements.add(newTopLevelWrapper);
                HtmlUtils.replaceByAnother(newTopLevelWrapper, child);
                if (!wrapToParagraph) {
                    // div wrappers end with a line break
                    newTopLevelWrapper.appendChild((HtmlNode) newTopLevelWrapper.createNewElement().br());
                }
            } else {
                topLeveleElements.add(child.asElement());
            }
        }
        return topLeveleElements;
    }

}
