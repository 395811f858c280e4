/*
 * Sets the text alignment of the elements an AlignmentActionHelper supplies and reports whether
 * they already share the requested alignment. isToggled resolves each element's alignment by
 * walking up its ancestors, while execute writes the new value, serialises each style through the
 * rich-text node model, strips alignment from nested descendants and then restores the helper's
 * selection, if any.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeCreator;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PartAlignmentAction extends AbstractFormattingAction {

	@NotNull
	private TextAlign textAlign;
	private AlignmentActionHelper helper;

	/**
	 * A null partForChange becomes an empty part list; otherwise the one part is wrapped in a
	 * single-element list for the base class.
	 */
	public PartAlignmentAction(@NotNull AlignmentActionHelper helper, @NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull TextAlign textAlign, @Nullable CommonRichTextPart partForChange) {
		super(ranges, partForChange == null ? ImmutableStrictList.EMPTY : new ImmutableStrictList<>(new CommonRichTextPart[] { partForChange }));
		this.helper = helper;
		this.textAlign = textAlign;
	}

	/**
	 * Cache filled by getAligment; it lives as long as this action, so repeated lookups through
	 * the same element skip the ancestor walk.
	 */
	private Map<HtmlNode, TextAlign> elementStates = new HashMap<HtmlNode, TextAlign>();

	@NotNull
	private TextAlign getAligment(@NotNull HtmlElement elementForCheck) {
		HtmlElement element = elementForCheck;
		while (element != null) {
			if (elementStates.containsKey(element)) {
				return elementStates.get(element);
			}
			TextAlign state = element.getStyle().getTextAlign().getState();
			if (state != null) {
				elementStates.put(element, state);
				return state;
			} else {
				element = element.getParent();
			}
		}
		return getDefault();
	}

	@NotNull
	private TextAlign getDefault() {
		return TextAlign.LEFT;
	}

	@Override
	public boolean isToggled() {
		TextAlign aligment = null;
		for (HtmlElement parentCell : helper.getElementsForCheck()) {
			TextAlign currentAligment = getAligment(parentCell);
			if (aligment != null && aligment != currentAligment) {
				return false;
			}
			aligment = currentAligment;
		}
		if (aligment == textAlign) {
			return true;
		}
		return false;
	}

	@Override
	public void execute(boolean toggled) {
		// Untoggling does not restore earlier values but resets to LEFT.
		TextAlign value = toggled ? textAlign : getDefault();
		for (HtmlElement parentCell : helper.getElementsForExecute()) {
			parentCell.getStyle().getTextAlign().setState(value);
			writeToElement(parentCell);
			clearStyleRecursively(parentCell);
		}
		HtmlRange rangeForNewSelection = helper.getRangeForNewSelection();
		if (rangeForNewSelection != null) {
			setSelection(rangeForNewSelection);
		}
	}
		
	/**
	 * Styles are written only if the node created for the element is a RichTextStyledElement, and
	 * then limited to its allowed styles; for other elements nothing is written.
	 */
	private static void writeToElement(@NotNull HtmlElement element) {
		RichTextNode rtNode = new RichTextNodeCreator().createNode(element, new RichTextNodeFactory(null));
		if (rtNode instanceof RichTextStyledElement) {
			EnumSet<HtmlStyleEnum> allowedStyles = ((RichTextStyledElement) rtNode).getAllowedStyles();
			element.getStyle().writeToElement(allowedStyles);
		}
	}
	
	/**
	 * Clears alignment on each descendant element and rewrites its style, but skips, without
	 * descending into, nodes for which is().xl(), is().table() or is().p() holds or that
	 * RichTextInlineWidgetElement.is accepts, so those keep their own alignment.
	 */
	public static void clearStyleRecursively(@NotNull HtmlElement element) {
		for (HtmlNode node : element.getChildNodes()) {
			if (node.isElement() && !node.is().xl() && !node.is().table() && !node.is().p() && !RichTextInlineWidgetElement.is(node)) {
				HtmlElement currentElement = (HtmlElement) node;
				currentElement.getStyle().getTextAlign().clear();
				writeToElement(currentElement.asElement());
				clearStyleRecursively(currentElement);
			}
		}
	}
	
}
