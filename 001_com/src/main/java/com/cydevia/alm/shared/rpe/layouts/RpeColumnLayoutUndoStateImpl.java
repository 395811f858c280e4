/*
 * Stores undo state for a part inside a column layout, remembering the column through a Reference
 * instead of the container element, so the parent is looked up again in the current layout after
 * undo or redo.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.PartUndoState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeColumnLayoutUndoStateImpl extends PartUndoState<RpeColumnLayout> {
	private final RpeColumnLayoutColumn.Reference reference;

	RpeColumnLayoutUndoStateImpl(@Nullable HtmlElement previousElement, @NotNull HtmlElement currentElement, @NotNull RpeColumnLayout parts) {
		super(previousElement, currentElement);
		// Construction fails with IllegalStateException when the element does not lie in any
		// column.
		this.reference = parts.getColumnReference(currentElement);
		if (this.reference == null) {
			throw new IllegalStateException("getColumnReference == null for currentElement.getId(); " + currentElement.getId());
		}
	}

	@Override
	@Nullable
	public HtmlElement findCurrentElement(@NotNull RpeColumnLayout parts) {
		HtmlElement parent = this.getParent(parts);
		// An empty column returns null at once, without searching for the element.
		if (parent.getChildCount() == 0) {
			return null;
		} else {
			return this.findElement(parent, this.endElementId, this.currentElementIndex);
		}
	}

	@Override
	@NotNull
	public HtmlElement getParent(@NotNull RpeColumnLayout parts) {
		return this.reference.get(parts).container;
	}
}
