/*
 * Applies or changes one kind of inline formatting on a range, with the element-specific rules
 * supplied by an ElementProcessor. process wraps the range in a new element from the processor and
 * strips relevant formatting from everything inside it. It then splits relevant ancestors, up to
 * the enclosing cell container, so the wrapper is no longer inside them. Finally the processor
 * applies the value to the wrapper and the resulting content is selected. The wrapper is kept in a
 * field shared by these steps, so they must run in this order.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.actions.AbstractFormattingAction;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlRangeFormattingUpdater<T> {
    public interface ElementProcessor<T> {
        boolean isRelevant(@NotNull HtmlElement element);
        
        @NotNull
        HtmlElement updateElement(@NotNull HtmlElement element, @Nullable T value);
        
        @NotNull
        HtmlElement create(@NotNull HtmlTagSelector<HtmlElement> selector);
    }
    
    @NotNull
    private final ElementProcessor<T> processor;
    /**
     * Set by createSurrounder and read by every later step of process.
     */
    private HtmlElement surrounder;
    
    public HtmlRangeFormattingUpdater(@NotNull ElementProcessor<T> processor) {
        this.processor = processor;
    }
    
    @NotNull
    public HtmlRange process(@NotNull HtmlRange range) {
        return process(range, null);
    }
    
    @NotNull
    public HtmlRange process(@NotNull HtmlRange range, @Nullable T value) {
        createSurrounder(range);
        removeFormattingInChildren(surrounder);
        removeFormattingInParents();
        return AbstractFormattingAction.selectContentAnAddFakeTextInEmptyElement(processor.updateElement(surrounder, value));
    }
    
    private void createSurrounder(@NotNull HtmlRange range) {
        surrounder = processor.create(range.getStart().getContainer().createNewElement());
        range.execute().surroundContents(surrounder);
    }
    
    @Nullable
    private HtmlElement getRelevantRoot() {
        HtmlElement relevant = null;
        HtmlNode cellContainer = surrounder.findAncestor(CellUtils.CELL_SELECTOR);
        for (HtmlElement parent = surrounder.getParent();; parent = parent.getParent()) {
            if (parent == null || parent == cellContainer) {
                break;
            }
            if (processor.isRelevant(parent)) {
                relevant = parent;
            }
        }
        return relevant;
    }
    
    @NotNull
    private static HtmlElement getParent(@NotNull HtmlElement element) {
        return ObjectUtils.notNull(element.getParent());
    }
    
    private void removeFormattingInChildren(@NotNull HtmlElement element) {
        // Depth-first: the descendants of each child element are stripped before the child itself.
        for (HtmlNode node : element.getChildNodes().toArrayList()) {
            if (node.isElement()) {
                HtmlElement currentElement = node.asElement();
                removeFormattingInChildren(currentElement);
                removeFormatting(currentElement);
            }
        }
    }
    
    private void removeFormattingInParents() {
        HtmlElement topRelevantElement = getRelevantRoot();
        if (topRelevantElement == null) {
            return;
        }
        HtmlElement firstUnsplittableContainer = topRelevantElement.getParent();
        // Each pass splits the current parent around the chain and strips the piece holding it.
        // The loop ends once the chain's parent is the parent of the outermost relevant element.
        for (HtmlElement nextChild = surrounder; nextChild != null && nextChild.getParent() != firstUnsplittableContainer;) {
            nextChild = splitParent(nextChild);
            nextChild = removeFormatting(nextChild);
        }
    }
    
    @NotNull
    private static HtmlElement splitParent(@NotNull HtmlElement child) {
        HtmlElement parent = getParent(child);
        int index = parent.getIndexOfChild(child);
        StrictList<HtmlElement> newClones = HtmlUtils.splitElement(parent, new StrictListImpl<Integer>(index, index + 1));
        HtmlElement thirdCopy = newClones.get(1);
        if (parent.isEmpty()) {
            parent.removeFromParent();
        }
        if (thirdCopy.isEmpty()) {
            thirdCopy.removeFromParent();
        }
        return getParent(child);
    }
    
    @NotNull
    private HtmlElement removeFormatting(@NotNull HtmlElement element) {
        return processor.isRelevant(element) ? processor.updateElement(element, null) : element;
    }
    
}
