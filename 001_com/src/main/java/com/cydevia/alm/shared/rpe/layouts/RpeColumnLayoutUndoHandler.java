/*
 * Provides undo support for parts inside a column layout: empty placeholders are plain divs
 * created from the layout's root element, and each part's undo state records the part's element
 * and the preceding part element.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rt.parts.PartUndoHandler;

import org.jetbrains.annotations.NotNull;

public class RpeColumnLayoutUndoHandler extends PartUndoHandler<RpePart, RpeColumnLayout, RpeColumnLayoutUndoStateImpl> {

	RpeColumnLayoutUndoHandler(@NotNull RpeColumnLayout parts) {
		super(parts);
	}

	@Override
	@NotNull
	protected HtmlElement createEmptyElement() {
		return parts.rootElement.createNewElement().div();
	}

	@Override
	@NotNull
	public RpeColumnLayoutUndoStateImpl createPartUndoState(@NotNull RpePart part) {
		part.getId();
		// The element lookup checks that the part belongs to this layout before its neighbour is
		// read.
		HtmlElement element = this.parts.getElementForPartAndCheck(part);
		HtmlElement previousElement = this.parts.getPreviousPartElement(element);
		return new RpeColumnLayoutUndoStateImpl(previousElement, element, this.parts);
	}

}
