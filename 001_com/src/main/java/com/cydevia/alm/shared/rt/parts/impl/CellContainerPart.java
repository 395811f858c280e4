/*
 * Base for parts whose element holds cells. Appended nodes go into the last cell, and each
 * subclass locates that cell inside a rich-text node built fresh from the element on each append.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;

public abstract class CellContainerPart extends NormalPart {

	public CellContainerPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator, boolean editable) {
		super(element, idGenerator, editable);
	}

	/**
	 * The factory is rooted at the same element it builds for. The cast assumes the result is an
	 * element node.
	 */
	protected RichTextElement createRichTextCellContainer(HtmlElement elementToRender) {
		RichTextNodeFactory nodeFactory = new RichTextNodeFactory(elementToRender);
		RichTextElement cellContainer = (RichTextElement) nodeFactory.createFor(elementToRender);
		return cellContainer;
	}

	@Override
	public void append(@NotNull StrictList<RichTextNode> nodes) {
		// Clean-up runs once before the last cell is looked up and again after the insert, so both
		// the lookup and the result work on a cleaned tree.
		cleanUp();
		getLastCell().getChildNodes().addAll(nodes);
		cleanUp();
	}

	@NotNull
	private RichTextElement getLastCell() {
		return getLastCell(createRichTextCellContainer(element));
	}

	@NotNull
	protected abstract RichTextElement getLastCell(@NotNull RichTextElement cellContainer);
}
