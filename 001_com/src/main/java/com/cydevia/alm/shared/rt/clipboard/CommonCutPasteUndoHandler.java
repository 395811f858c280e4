/*
 * Tells a prepare transaction which parts a cut or paste will change or remove, choosing by
 * selection type and, for part selections, by how far the range covers each part.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.NodeCompareResult;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.RichTextSelectionBase;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;

import org.jetbrains.annotations.NotNull;

public class CommonCutPasteUndoHandler {

	@NotNull
	private CommonPrepareCommandTransaction transaction;

	public CommonCutPasteUndoHandler(@NotNull CommonPrepareCommandTransaction transaction) {
		this.transaction = transaction;
	}

	public void notifyUndoStack(@NotNull RichTextSelectionBase selection) {
		if (selection instanceof SelectionOfParts) {
			notifyUndoStackForParts((SelectionOfParts) selection);
		} else if (selection instanceof SelectionInsideEditablePart) {
			// A selection inside one editable part only changes that part.
			transaction.partForChange(((SelectionInsideEditablePart) selection).getPart());
		} else {
			// Any other selection type is rejected.
			throw new IllegalStateException("Unexpected selection: " + selection);
		}
	}

	public void notifyUndoStackForParts(@NotNull SelectionOfParts selection) {
		final HtmlRange range = selection.getRange();
		final CommonRichTextPart startPart = selection.getStartPart();
		final CommonRichTextPart endPart = selection.getEndPart();
		selection.visitSelectedParts(new PartVisitor<CommonRichTextPart>() {
			@Override
			public boolean visit(@NotNull CommonRichTextPart part) {
				// Start and end parts are removed only when the range wholly contains their
				// element; a partly covered edge part is kept and recorded as changed. For
				// example, a range from the middle of the first part to the end of the third
				// removes the second part and changes the first. It removes the third only if that
				// part's element lies inside the range.
				if (part == startPart || part == endPart) {
					HtmlElement partElement = part.getElement();
					if (range.analyze().compareNode(partElement) == NodeCompareResult.NODE_INSIDE) {
						transaction.partForRemove(part);
					} else {
						transaction.partForChange(part);
					}
				} else {
					// Parts other than the start and end parts are always removed.
					transaction.partForRemove(part);
				}
				return true;
			}
		});
	}

}
