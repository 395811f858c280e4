/*
 * Indents content by wrapping it in a new div with a 40 px left margin. The constructor fixes the
 * range once: a paragraph container is taken whole, anything else has the given selection widened
 * by ListUtils within the container's contents. execute builds the div, surrounds the range with
 * it and returns a selection over the div's content.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextDiv;

import org.jetbrains.annotations.NotNull;

/**
 * Logic for indent formatting.
 * @see AbstractFormattingAction
 */
public class IndentActionImpl {

	@NotNull
	private HtmlElement cellContainer;

	@NotNull
	private HtmlRange range;

	public IndentActionImpl(@NotNull final HtmlRange range, @NotNull final HtmlElement cellContainer) {
		this.cellContainer = cellContainer;
		// A p container is wrapped as a node; for other containers the selection is expanded,
		// bounded by the container's contents.
		this.range = cellContainer.is().p() ? HtmlRange.createForNode(cellContainer) : ListUtils.expandSelectionRangeInText(range, HtmlRange.createForNodeContents(cellContainer));
	}

	@NotNull
	public HtmlRange execute() {
		HtmlElement div = cellContainer.createNewElement().div();
		div.getStyle().getMarginLeft().setValue(40, Unit.PX);
		// Only the styles allowed on rich-text divs are written to the element.
		div.getStyle().writeToElement(RichTextDiv.DIV_ALLOWED_STYLES);
		range.execute().surroundContents(div);
		return AbstractFormattingAction.selectContentAnAddFakeTextInEmptyElement(div);
	}
}
