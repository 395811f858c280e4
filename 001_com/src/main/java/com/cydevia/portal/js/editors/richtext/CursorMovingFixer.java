/*
 * Corrects arrow-key caret movement around headings for one keydown event. fixCursorMoving acts
 * only for arrow keys when the selection is just a cursor inside exactly one top-level node. It
 * records that node and dispatches by direction. Each handler asks the CursorPositionDetector
 * where the cursor is; on a match it cancels the browser default and lets the CursorMover jump to
 * the neighbouring top-level node. Up and down apply only on IE, right only on IE8, and left on
 * every browser.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Text;
import com.google.gwt.event.dom.client.KeyCodeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.RangyRange;

public class CursorMovingFixer extends CursorDelegate {

	private KeyDownEvent event;
	private CursorPositionDetector detector;
	private CursorMover mover;

	/**
	 * Set by fixCursorMoving before dispatch; the handlers use it as the node the caret moves away
	 * from.
	 */
	private Node node;

	public CursorMovingFixer(JSRichTextEditor editor, KeyDownEvent event) {
		super(editor);

		this.event = event;

		this.detector = editor.getCursorPositionDetector();
		this.mover = editor.getCursorMover();
	}

	protected void fixCursorMoving() {
		int keyCode = event.getNativeKeyCode();

		if (!KeyCodeEvent.isArrow(keyCode) || !helper.isSelectionOnlyCursor() || helper.getSelectedTopLevelNodes().size() != 1) {
			return;
		}

		node = helper.getSelectedTopLevelNodes().get(0);

		switch (keyCode) {

		case KeyCodes.KEY_LEFT:
			fixCursorMovingLeft();
			break;
		case KeyCodes.KEY_RIGHT:
			fixCursorMovingRight();
			break;
		case KeyCodes.KEY_UP:
			fixCursorMovingUp();
			break;
		case KeyCodes.KEY_DOWN:
			fixCursorMovingDown();
			break;
		}
	}

	protected void fixCursorMovingDown() {
		if (
				CydeviaGWTUtil.isIE()
				&& (
					detector.isCursorAtBottomOfHeading()
					|| detector.isCursorAboveHeading()
				)
		) {
			event.preventDefault();

			mover.moveToNextTopLevelNode(node);
		}
	}

	protected void fixCursorMovingLeft() {
		if (
			detector.isCursorAtStartOfHeading()
			|| detector.isCursorRightAfterHeading()
		) {
			event.preventDefault();

			mover.moveToPreviousTopLevelNode(node);
		}
	}

	protected void fixCursorMovingRight() {

		if (
			CydeviaGWTUtil.isIE8()
			&& (
				detector.isCursorAtEndOfHeading()
				|| detector.isCursorRightBeforeHeading()
			)
		) {
			event.preventDefault();

			mover.moveToNextTopLevelNode(node);
		} else if (
				CydeviaGWTUtil.isIE8()
				&& detector.isCursorBeforeLastImageInParagraph()
		) {
			// insert a space after the image and put the cursor behind the image
			event.preventDefault();

			// This is the image found by isCursorBeforeLastImageInParagraph. After the space text
			// node is inserted, collapseAfter on the image places the caret between the image and
			// the new space. setSingleRange then makes that the selection's only range.
			Node nodeNextToCursor = helper.getNodeNextToCursor(false);
			Text textNode = nodeNextToCursor
					.getOwnerDocument().createTextNode(" ");
			nodeNextToCursor.getParentNode().insertAfter(
					textNode, nodeNextToCursor);

			RangyRange range = createRange();
			range.collapseAfter(nodeNextToCursor);

			getSelection().setSingleRange(range);
		}
	}

	protected void fixCursorMovingUp() {
		if (
			CydeviaGWTUtil.isIE()
			&& (
				detector.isCursorAtTopOfHeading()
				|| detector.isCursorBelowHeading()
			)
		) {
			event.preventDefault();

			mover.moveToPreviousTopLevelNode(node);
		}
	}
}
