/*
 * Toggles an inline style over the action's ranges: turning it on wraps each range in a new
 * element, turning it off lets subclass code strip the style from elements around the text.
 * isEnabled walks each leaf of each range up to its nearest ancestor with a non-null isToggled
 * answer and needs those answers to agree. isToggled repeats the walk and needs every answer to be
 * true. Both read answers through calculateElementState, whose per-node cache, like the cached
 * isEnabled result, is never cleared here.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base style-based action class
 */
public abstract class NonDeniedStyleBasedAction extends AbstractFormattingAction {

    /**
     * Cache of isToggled answers per node, null answers included, filled lazily; a node changed
     * after its first query keeps its old answer.
     */
    private transient Map<HtmlNode, Boolean> elementStates = new HashMap<HtmlNode, Boolean>();
    /**
     * Cached isEnabled result; null means not yet computed, and once set, even to false, it is
     * returned without walking the ranges again.
     */
    private transient Boolean isEnabled;
    
    /**
     * Constructs style-based action.
     * @param ranges ranges on which action is active.
     * @param partsForChange affected parts.
     */
    public NonDeniedStyleBasedAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull ReadOnlyStrictList<DlePart> partsForChange) {
        super(ranges, partsForChange);
    }

    @Override
    public boolean isEnabled() {
        if (isEnabled != null) {
            return isEnabled;
        }
        
        // First non-null state seen over all leaves, which later leaves must match. A leaf in bold
        // (true) followed by one whose ancestor answers false disables the action; a leaf whose
        // ancestors all answer null is ignored.
        Boolean previousDeterminedResult = null;
        ReadOnlyStrictList<HtmlRange> ranges = getRanges();
        for (HtmlRange range : ranges) {
            for (HtmlNode leaf : HtmlUtils.getAllLeafs(range)) {
                // Text leaves start the walk at their parent, element leaves at themselves; a text
                // leaf without a parent gives null and is skipped.
                if (!leaf.isElement()) {
                    leaf = leaf.getParent();
                }
                HtmlElement element = (HtmlElement) leaf;
                while (element != null) {
                    Boolean state = calculateElementState(element);
                    if (state != null) {
                        if (previousDeterminedResult == null) {
                            previousDeterminedResult = state;
                            // For every leaf the walk stops at the nearest ancestor with a
                            // determined state, as in isToggled.
                            break;
                        }
                        if (state != previousDeterminedResult) {
                            return isEnabled = false;
                        }
                        break;
                    }
                    element = element.getParent();
                }
            }
        }
        // Agreement among the leaves only avoids the veto; the final answer, also cached, comes
        // from the parent class.
        return isEnabled = super.isEnabled();
    }
    
    @Override
    public boolean isToggled() {
        if (!isEnabled()) {
            return false;
        }
        ReadOnlyStrictList<HtmlRange> ranges = getRanges();
        for (HtmlRange range : ranges) {
            for (HtmlNode leaf : HtmlUtils.getAllLeafs(range)) {
                if (!leaf.isElement()) {
                    leaf = leaf.getParent();
                }
                HtmlElement element = (HtmlElement) leaf;
                // A leaf with no ancestor giving a non-null answer stays false and so makes the
                // whole result false.
                boolean isToggled = false;
                while (element != null) {
                    Boolean state = calculateElementState(element);
                    if (state != null) {
                        isToggled = state.booleanValue();
                        break;
                    }
                    element = element.getParent();
                }
                if (!isToggled) {
                    return false;
                }
            }
        }
        // Reached only when every leaf resolved to true; with no ranges the loops do nothing and
        // the result is false.
        return !ranges.isEmpty();
    }

    @Nullable
    private Boolean calculateElementState(HtmlElement element) {
        Boolean state;
        // containsKey is used instead of a null check on get, so a cached null answer is reused
        // rather than recomputed.
        if (elementStates.containsKey(element)) {
            state = elementStates.get(element);
        } else {
            state = isToggled(element);
            elementStates.put(element, state);
        }
        return state;
    }
    
    @Override
    public void execute(boolean toggled) {
        if (!isEnabled()) {
            return;
        }
        if (toggled) {
            executeTrue();
        } else {
            executeFalse();
        }
    }
    
    private void executeFalse() {
        HtmlRange rangeForSelection = null;
        ReadOnlyStrictList<HtmlRange> ranges = getRanges();
        // A single collapsed caret at the end of a styled element is handled by stepping out of
        // that element instead of unwrapping anything.
        HtmlElement parentElement = isSwitchingOffAtTheEndCase(ranges);
        if (parentElement == null) {
            for (int i = 0; i < ranges.size(); i++) {
                HtmlRange currentRange = ranges.get(i);
                // Ranges with both ends in text nodes join the final selection unchanged; other
                // ranges contribute only through processElement results.
                if (currentRange.getStart().getContainer().isText() && currentRange.getEnd().getContainer().isText()) {
                    rangeForSelection = rangeForSelection == null ? currentRange : rangeForSelection.union(currentRange);
                }
                for (HtmlNode leaf : HtmlUtils.getAllLeafs(currentRange)) {
                    // Unlike isEnabled, the walk starts at the leaf's parent even when the leaf is
                    // an element, and climbs until processElement returns a range.
                    HtmlElement element = leaf.getParent();
                    while (element != null) {
                        HtmlRange newRange = processElement(element);
                        if (newRange != null) {
                            rangeForSelection = rangeForSelection == null ? newRange : rangeForSelection.union(newRange);
                            // first element that do not match the criteria 
                            break;
                        }
                        element = element.getParent();
                    }
                }
            }
        } else {
            // special case when style was switched off at the end of selection
            HtmlText spaces = parentElement.createNewTextNode("\u00A0");
            // The no-break space becomes the styled element's next sibling, outside that element,
            // and insert2Zws on it supplies the new selection.
            parentElement.getParent().insertChildAfter(spaces, parentElement);
            rangeForSelection = HtmlUtils.insert2Zws(spaces, false).toRange();
        }
        if (rangeForSelection != null) {
            setSelection(rangeForSelection);
        }
    }
    
    @Nullable
    private HtmlElement isSwitchingOffAtTheEndCase(@NotNull ReadOnlyStrictList<HtmlRange> ranges) {
        if (ranges.size() != 1) {
            return null;
        }
        HtmlRange range = ranges.get(0);
        if (!range.isCollapsed()) {
            return null;
        }
        HtmlNode container = range.getEnd().getContainer();
        // Climbs from the caret's container, itself included, to the nearest element whose
        // isToggled answer is exactly TRUE, calling isToggled directly rather than through the
        // cache.
        while (container != null && (!container.isElement() || !Boolean.TRUE.equals(isToggled(container.asElement())))) {
            container = container.getParent();
        }
        
        // The element qualifies when the end of its content, after shrinking to content, is not
        // after the caret: a caret after the last bold letter qualifies, one between two bold
        // letters does not.
        if (container != null && (!HtmlRange.createForNodeContents(container).shrinkBoundariesToContent(true, true).getEnd().isAfter(range
                .getEnd()))) {
            return container.asElement();
        }
        return null;
        
    }

    private void executeTrue() {
        // Wrappers are gathered so their ancestors are processed only after every range has been
        // wrapped.
        Set<HtmlElement> newElements = new HashSet<HtmlElement>();
        HtmlRange rangeForSelection = null;
        for (HtmlRange currentRange : this.getRanges()) {
            HtmlElement newElement = createNewElement(currentRange.getStart().getContainer());
            currentRange.execute().surroundContents(newElement);
            newElements.add(newElement);
            // Every descendant of the new wrapper passes through processElement before the
            // wrapper's selection range is taken.
            updateElementRecursively(newElement);
            HtmlRange newRange = selectContentAnAddFakeTextInEmptyElement(newElement);
            rangeForSelection = rangeForSelection == null ? newRange : rangeForSelection.union(newRange);
        }
        // Each wrapper's ancestors, up to the root, go through processElement; the ranges it
        // returns are ignored here.
        for (HtmlElement newElement : newElements) {
            HtmlElement element = newElement.getParent();
            while (element != null) {
                processElement(element);
                element = element.getParent();
            }
        }
        if (rangeForSelection != null) {
            setSelection(rangeForSelection);
        }
    }

    private void updateElementRecursively(@NotNull HtmlElement element) {
        StrictList<HtmlNode> childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.size(); i++) {
            HtmlNode node = childNodes.get(i);
            HtmlRange range = processElement(node);
            if (range != null) {
                // The returned range's offset span minus one is added to the index: for offsets 2
                // to 5 it adds 2, and the loop's increment then moves on 3 positions in all.
                i += range.getEnd().getOffset() - range.getStart().getOffset() - 1;
            }
            if (node.isElement()) {
                updateElementRecursively(node.asElement());
            }
        }
    }

    /**
     * Non-null results end the upward walk in executeFalse and join the selection; executeTrue
     * uses them only to skip siblings.
     */
    @Nullable
    protected abstract HtmlRange processElement(@NotNull HtmlNode element);
    
    /**
     * Create new element.
     * @return new element.
     */
    protected abstract HtmlElement createNewElement(@NotNull HtmlNode sample);

    /**
     * Check whether style applies to element.
     * @param element element.
     * @return true if style applies.
     */
    protected abstract Boolean isToggled(@NotNull HtmlElement element);

}
