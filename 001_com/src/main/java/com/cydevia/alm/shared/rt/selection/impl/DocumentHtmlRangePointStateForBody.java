/*
 * Records a point whose container is the body itself, as a child offset plus the ids of the
 * children on either side of it. Restoring looks for an offset whose neighbours carry those ids
 * again, searching outward from the old offset, and otherwise clamps the old offset to the new
 * child count.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentHtmlRangePointStateForBody implements HtmlRangePointState {

	private final int offset;
	private final String elementBeforeId;
	private final String elementAfterId;

	public DocumentHtmlRangePointStateForBody(@NotNull HtmlNode body, int offset) {
		this.offset = offset;
		// Offset 0 has no child before it, and an offset equal to the child count has none after
		// it; those ids stay null.
		if (offset > 0) {
			this.elementBeforeId = StringUtils.getNullOrNotEmpty(body.getChild(offset - 1).getId());
		} else {
			this.elementBeforeId = null;
		}
		if (offset < body.getChildCount()) {
			this.elementAfterId = StringUtils.getNullOrNotEmpty(body.getChild(offset).getId());
		} else {
			this.elementAfterId = null;
		}
	}

	@Override
	@Nullable
	public HtmlRangePoint getRestoredPoint(@NotNull HtmlElement body) {
		return new Restorer(body).getRestoredPoint();
	}

	private class Restorer {

		@NotNull
		private final HtmlNode body;
		private final int bodyChildCount;

		public Restorer(@NotNull HtmlNode body) {
			this.body = body;
			this.bodyChildCount = body.getChildCount();
		}

		@Nullable
		public HtmlRangePoint getRestoredPoint() {
			HtmlRangePoint point = tryOffset(DocumentHtmlRangePointStateForBody.this.offset);
			if (point != null) {
				return point;
			}
			// Tries offset+1, offset-1, offset+2 and so on, up to 49 steps each way, before giving
			// up.
			for (int delta = 1; delta < 50; delta++) {
				point = tryOffset(DocumentHtmlRangePointStateForBody.this.offset + delta);
				if (point != null) {
					return point;
				}
				point = tryOffset(DocumentHtmlRangePointStateForBody.this.offset + (-delta));
				if (point != null) {
					return point;
				}
			}
			// Fallback: the old offset, cut down to the body's child count so the point stays
			// valid; for example, offset 7 in a body of 4 children gives 4.
			return new HtmlRangePoint(this.body, Math.min(DocumentHtmlRangePointStateForBody.this.offset, this.bodyChildCount));
		}

		@Nullable
		private HtmlRangePoint tryOffset(int offset) {
			// An offset matches if the child before it still has the before-id or the child at it
			// still has the after-id; offsets outside the body are rejected.
			if (offset > 0 && DocumentHtmlRangePointStateForBody.this.elementBeforeId != null) {
				if (offset - 1 < this.bodyChildCount) {
					if (DocumentHtmlRangePointStateForBody.this.elementBeforeId.equals(this.body.getChild(offset - 1).getId())) {
						return new HtmlRangePoint(this.body, offset);
					}
				}
			}
			if (offset >= 0 && DocumentHtmlRangePointStateForBody.this.elementAfterId != null) {
				if (offset < this.bodyChildCount) {
					if (DocumentHtmlRangePointStateForBody.this.elementAfterId.equals(this.body.getChild(offset).getId())) {
						return new HtmlRangePoint(this.body, offset);
					}
				}
			}
			return null;
		}

	}

}
