/*
 * Records a caret or range boundary inside a document body by the body's top-level child that
 * holds it, so the point can be found again after the body's children shift or are re-rendered.
 * The constructor stores that child's index and id, the ids of its neighbours, and a path inside
 * the child (HtmlRangePointStateImpl). A point placed directly on the body goes to
 * DocumentHtmlRangePointStateForBody instead. Restoring searches the new body for the same child,
 * first by its id and then by its neighbours' ids, and replays the inner path in the child chosen.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentHtmlRangePointState implements HtmlRangePointState {

	private DocumentHtmlRangePointStateForBody stateForBody;
	private int index;
	private HtmlRangePointStateImpl subState;
	private String elementBeforeId;
	private String elementId;
	private String elementAfterId;

	/**
	 * With a null point no state is stored, and getRestoredPoint then returns null.
	 */
	public DocumentHtmlRangePointState(@NotNull HtmlNode body, @Nullable HtmlRangePoint point) {
		if (point != null) {
			if (point.getContainer() == body) {
				this.stateForBody = new DocumentHtmlRangePointStateForBody(body, point.getOffset());
			} else {
				this.initialize(body, point);
			}
		}
	}

	/**
	 * Climbs from the point's container to the ancestor whose parent is the body, so the point
	 * must lie inside the body. The neighbour ids stay null at the first or last child.
	 */
	private void initialize(@NotNull HtmlNode body, @NotNull HtmlRangePoint point) {
		HtmlNode container = point.getContainer();
		while (container.getParent() != body) {
			container = container.getParent();
		}
		this.index = body.getIndexOfChild(container);
		this.subState = new HtmlRangePointStateImpl(container, point);
		this.elementId = ObjectUtils.notNull(container.getId());
		if (this.index > 0) {
			this.elementBeforeId = ObjectUtils.notNull(body.getChild(this.index - 1).getId());
		}
		if (this.index + 1 < body.getChildCount()) {
			this.elementAfterId = ObjectUtils.notNull(body.getChild(this.index + 1).getId());
		}
	}

	@Override
	@Nullable
	public HtmlRangePoint getRestoredPoint(@NotNull HtmlElement body) {
		// The constructor sets exactly one of the two states, or neither.
		if (this.stateForBody != null) {
			return this.stateForBody.getRestoredPoint(body);
		}
		if (this.subState != null) {
			return new Restorer(body).getRestoredPoint();
		}
		return null;
	}

	/**
	 * Picks the top-level child of a given body to restore into; the child count is read once,
	 * when this object is built.
	 */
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
			// Looks for the child with the recorded id, first at the old index and then one step
			// after and one step before, up to 49 steps each way; for example, index 5 tries 5, 6,
			// 4, 7, 3 and so on.
			if (DocumentHtmlRangePointState.this.elementId != null) {
				HtmlElement element = tryElementAt(DocumentHtmlRangePointState.this.index);
				if (element != null) {
					return DocumentHtmlRangePointState.this.subState.getRestoredPoint(element);
				}
				for (int delta = 1; delta < 50; delta++) {
					element = tryElementAt(DocumentHtmlRangePointState.this.index + delta);
					if (element != null) {
						return DocumentHtmlRangePointState.this.subState.getRestoredPoint(element);
					}
					element = tryElementAt(DocumentHtmlRangePointState.this.index + (-delta));
					if (element != null) {
						return DocumentHtmlRangePointState.this.subState.getRestoredPoint(element);
					}
				}
			}
			// Reached when no child in the searched range carries the recorded id.
			return tryElementsBeforeAndAfter();
		}

		@Nullable
		private HtmlElement tryElementAt(int index) {
			// Indices outside the body are skipped, so the search can run past either end.
			if (index >= 0 && index < this.bodyChildCount) {
				if (DocumentHtmlRangePointState.this.elementId.equals(this.body.getChild(index).getId())) {
					return (HtmlElement) this.body.getChild(index);
				}
			}
			return null;
		}

		@Nullable
		private HtmlRangePoint tryElementsBeforeAndAfter() {
			HtmlElement element = tryElementsBeforeAndAfterAt(DocumentHtmlRangePointState.this.index);
			if (element != null) {
				return DocumentHtmlRangePointState.this.subState.getRestoredPoint(element);
			}
			for (int delta = 1; delta < 50; delta++) {
				element = tryElementsBeforeAndAfterAt(DocumentHtmlRangePointState.this.index + delta);
				if (element != null) {
					return DocumentHtmlRangePointState.this.subState.getRestoredPoint(element);
				}
				element = tryElementsBeforeAndAfterAt(DocumentHtmlRangePointState.this.index + (-delta));
				if (element != null) {
					return DocumentHtmlRangePointState.this.subState.getRestoredPoint(element);
				}
			}
			// When neither the id nor the neighbours match, falls back to the child at the old
			// index, clamped to the last child; an empty body gives null.
			if (this.bodyChildCount == 0) {
				return null;
			}
			element = (HtmlElement) this.body.getChild(Math.min(DocumentHtmlRangePointState.this.index, this.bodyChildCount - 1));
			return DocumentHtmlRangePointState.this.subState.getRestoredPoint(element);
		}

		@Nullable
		private HtmlElement tryElementsBeforeAndAfterAt(int index) {
			// Accepts index when its left neighbour has the recorded before-id or its right
			// neighbour has the after-id. If index lies just past an end, the matching neighbour
			// itself is returned: with 3 children and index 3, a before-id match at child 2 yields
			// child 2.
			int indexBefore = index - 1;
			if (indexBefore >= 0 && indexBefore < this.bodyChildCount && DocumentHtmlRangePointState.this.elementBeforeId != null) {
				if (DocumentHtmlRangePointState.this.elementBeforeId.equals(this.body.getChild(indexBefore).getId())) {
					if (index < this.bodyChildCount) {
						return (HtmlElement) this.body.getChild(index);
					}
					return (HtmlElement) this.body.getChild(indexBefore);
				}
			}
			int indexAfter = index + 1;
			if (indexAfter >= 0 && indexAfter < this.bodyChildCount && DocumentHtmlRangePointState.this.elementAfterId != null) {
				if (DocumentHtmlRangePointState.this.elementAfterId.equals(this.body.getChild(indexAfter).getId())) {
					if (index >= 0) {
						return (HtmlElement) this.body.getChild(index);
					}
					return (HtmlElement) this.body.getChild(indexAfter);
				}
			}
			return null;
		}

	}

}
