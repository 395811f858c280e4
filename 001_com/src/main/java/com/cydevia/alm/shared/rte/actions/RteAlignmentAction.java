/*
 * Applies a text alignment to a selection in the rich-text body by wrapping the selected content
 * in a new div that carries the alignment style, and reports whether every selected leaf already
 * has that alignment. The constructor widens the caller's range within the body's text and stores
 * the result, so both isToggled and execute work on the widened range, while the superclass
 * receives the original range. isToggled walks up from each leaf through its ancestors until one
 * has an explicit alignment, caching each element's answer in a map shared across all leaves.
 */
package com.cydevia.alm.shared.rte.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.actions.AbstractFormattingAction;
import com.cydevia.alm.shared.rt.actions.PartAlignmentAction;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextDiv;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Puts the given element and all its children into the relevant block-element and assigns / removes the style for
 * the deepest derived block-element
 */
public class RteAlignmentAction extends AbstractFormattingAction {
    private final TextAlign align;
	private final HtmlRange range;
    private final HtmlElement body;

    public RteAlignmentAction(HtmlRange range, @NotNull HtmlElement body, @NotNull TextAlign align) {
        super(new ImmutableStrictList<HtmlRange>(range), ImmutableStrictList.EMPTY);
		// The range is widened against a range over the whole body contents, so execute wraps the
		// widened range rather than the caller's exact selection.
		this.range = ListUtils.expandSelectionRangeInText(range, HtmlRange.createForNodeContents(body));
        this.body = body;
        this.align = align;
    }

    @Override
    public boolean isToggled() {
        // Per-element cache, so ancestors shared by many leaves are evaluated once; null answers
        // are cached too, and containsKey tells them apart from a missing entry.
        Map<HtmlNode, Boolean> elementStates = new HashMap<HtmlNode, Boolean>();
        Iterable<HtmlNode> leafs = HtmlUtils.getAllLeafs(range, CellUtils.CELL_CONTAINER_SELECTOR);
        for (HtmlNode leaf : leafs) {
            // Text leaves carry no style of their own, so the search starts at their parent
            // element.
            leaf = leaf.isElement() ? leaf : leaf.getParent();
            boolean isToggled = false;
            HtmlElement element = (HtmlElement)leaf;
            // Climbs until the first ancestor with an explicit alignment decides; if the parent
            // chain ends first, isToggled stays false.
            while (element != null) {
                Boolean state;
                if (elementStates.containsKey(element)) {
                    state = elementStates.get(element);
                } else {
                    state = isToggled(element);
                    elementStates.put(element, state);
                }
                if (state != null) {
                    isToggled = state;
                    break;
                }
                element = element.getParent();
            }
            // One leaf without the alignment makes the whole action not toggled; a selection with
            // no leaves returns true.
            if(!isToggled) {
                return false;
            }
        }
        return true;
    }
    
    private Boolean isToggled(HtmlElement element) {
        // The body itself counts as left aligned, so with align LEFT a leaf whose ancestors set no
        // alignment resolves to true at the body, and with align CENTER it resolves to false.
        TextAlign state = element == body ? TextAlign.LEFT : element.getStyle().getTextAlign().getState();
        if (state == null) {
            // Null means no explicit alignment on this element and tells the caller to keep
            // climbing.
            return null;
        }
		else if (state == align) {
            return true;
        }
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        final HtmlElement wrapper = body.createNewElement().<HtmlElement>div();
        wrapper.getStyle().getTextAlign().setState(align);
        // Only the styles allowed for a rich-text div are written to the wrapper element.
        wrapper.getStyle().writeToElement(RichTextDiv.DIV_ALLOWED_STYLES);

        range.execute().surroundContents(wrapper);
        // Runs after surroundContents, so the recursive style clearing reaches the content that
        // was just moved into the wrapper.
        PartAlignmentAction.clearStyleRecursively(wrapper);

        //set selection
        setSelection(selectContentAnAddFakeTextInEmptyElement(wrapper));

    }

}
