/*
 * Places the caret inside a heading part. The start goes to the first title node, and the end goes
 * to the end of the content range shrunk to its content; the part's cleanUp runs first in both
 * cases. A cursor in the middle is returned unchanged, and the mover turns these points into
 * ranges on the event context. The editable area is the element's absolute box narrowed by 14 at
 * the top and at the bottom.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.PartCursorMover;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class HeadingPartSelectionHelper extends WorkItemOrHeadingSelectionHelper {
	
	@NotNull
	private final HeadingPart part;
	
	protected HeadingPartSelectionHelper(final @NotNull HeadingPart part) {
		super(part);
		this.part = part;
	}
	
	@NotNull
	@Override
	public PartCursorFixer fixCursor() {
		return new PartCursorFixer() {
			
			@NotNull
			@Override
			public HtmlRangePoint atStart() {
				// cleanUp runs before the first title node is looked up, so the point is computed
				// on the part as it stands after cleanup.
				part.cleanUp();
				return HtmlUtils.fixCursorPosition(ObjectUtils.notNull(part.getFirstTitleNode()), true);
			}
			
			@NotNull
			@Override
			public HtmlRangePoint inTheMiddle(final @NotNull HtmlRangePoint cursor) {
				return cursor;
			}
			
			@NotNull
			@Override
			public HtmlRangePoint atEnd() {
				part.cleanUp();
				return getContentRange().shrinkBoundariesToContent(true, false).getEnd();
			}
			
		};
	}
	
	@NotNull
	@Override
	public PartCursorMover moveCursor(final @NotNull CommonEventContextWithParts eventContext) {
		return new PartCursorMover() {
			
			@Override
			public void toStart() {
				// Each move builds a new fixer, so cleanUp runs again before the range is set.
				eventContext.setHtmlRange(fixCursor().atStart().toRange());
			}
			
			@Override
			public void toEnd() {
				eventContext.setHtmlRange(fixCursor().atEnd().toRange());
			}
			
		};
	}
	
	@Override
	protected int getEditableAreaAbsoluteTop() {
		// Example: an element with absolute top 200 gives an editable top of 214; the bottom is
		// pulled in by 14 in the same way.
		return ((InternalHtmlElement) part.getElement()).getAbsoluteTop() + 14;
	}
	
	@Override
	protected int getEditableAreaAbsoluteBottom() {
		return ((InternalHtmlElement) part.getElement()).getAbsoluteBottom() - 14;
	}
	
}
