/*
 * Wraps an Internet Explorer TextRange so Java code can read its text and bounding box, move its
 * end points and paste HTML. Enum arguments are turned into the string forms the native methods
 * expect, and numeric comparison results are turned back into CompareResult. The setStart and
 * setEnd helpers build a second range around a node through SelectionIE and copy one of that
 * range's end points onto this one.
 */
package com.cydevia.alm.ui.client.gwt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Node;

public final class TextRange extends JavaScriptObject {

	public enum CompareHow {
		START_TO_START,
		START_TO_END,
		END_TO_END,
		END_TO_START
	}

	public enum CompareResult {
		Before,
		Same,
		After;

		/**
		 * Only -1 and 0 are checked, so every other value becomes After, such as the 1 returned
		 * when this end point lies after the other.
		 */
		static CompareResult get(int iResult) {
			switch (iResult) {
			case -1:
				return Before;
			case 0:
				return Same;
			default:
				return After;
			}
		}
	}

	/**
	 * The constant names are lowercase because move, moveStart and moveEnd pass toString()
	 * straight to the native call, so renaming a constant changes the unit string that is sent.
	 */
	public enum MoveUnit {
		character,
		word,
		sentence,
		textedit
	}

	protected TextRange() {
		super();
	}

	/**
	 * String.valueOf lets a null prefix print as "null". The finished line goes to GWT.log, which
	 * writes only in development mode.
	 */
	public void log(String prefix) {
		StringBuilder log = new StringBuilder(String.valueOf(prefix));
		log.append(" Height: ").append(getBoundingHeight());
		log.append(" Left: ").append(getBoundingLeft());
		log.append(" Top: ").append(getBoundingTop());
		log.append(" Width: ").append(getBoundingWidth());
		GWT.log(log.toString(), null);
	}

	/**
	 * Height may differ by up to 3 px and top by up to 2 px, while left and width must match
	 * exactly. For example, heights 18 and 21 pass, but 18 and 22 fail.
	 */
	public boolean hasAlmostSameBoundingRect(TextRange oRange) {
		if (Math.abs(getBoundingHeight() - oRange.getBoundingHeight()) < 4 &&
				getBoundingLeft() == oRange.getBoundingLeft() &&
				Math.abs(getBoundingTop() - oRange.getBoundingTop()) < 3 &&
				getBoundingWidth() == oRange.getBoundingWidth()) {
			return true;
		}
		return false;
	}

	public native int getBoundingHeight() /*-{
		return this.boundingHeight;
	}-*/;

	public native int getBoundingLeft() /*-{
		return this.boundingLeft;
	}-*/;

	public native int getBoundingTop() /*-{
		return this.boundingTop;
	}-*/;

	public native int getBoundingWidth() /*-{
		return this.boundingWidth;
	}-*/;

	public native String getHtmlText() /*-{
		return this.htmlText;
	}-*/;

	public native int getOffsetLeft() /*-{
		return this.offsetLeft;
	}-*/;

	public native int getOffsetTop() /*-{
		return this.offsetTop;
	}-*/;

	public native String getText() /*-{
		return this.text;
	}-*/;

	public native void setText(String text) /*-{
		this.text = text;
	}-*/;

	public native void collapse(boolean start) /*-{
		this.collapse(start);
	}-*/;

	public native String getBookmark() /*-{
		return this.getBookmark();
	}-*/;

	public int move(MoveUnit unit, int iCount) {
		return moveImpl(unit.toString(), iCount);
	}

	private native int moveImpl(String unit, int iCount) /*-{
		return this.move(unit, iCount);
	}-*/;

	public int moveEnd(MoveUnit unit, int iCount) {
		return moveEndImpl(unit.toString(), iCount);
	}

	private native int moveEndImpl(String unit, int iCount) /*-{
		return this.moveEnd(unit, iCount);
	}-*/;

	public int moveStart(MoveUnit unit, int iCount) {
		return moveStartImpl(unit.toString(), iCount);
	}

	private native int moveStartImpl(String unit, int iCount) /*-{
		return this.moveStart(unit, iCount);
	}-*/;

	public native boolean moveToBookmark(String sBookMark) /*-{
		return this.moveToBookmark(sBookMark);
	}-*/;

	public native Node parentElement() /*-{
		return this.parentElement();
	}-*/;

	public native void select() /*-{
		this.select();
	}-*/;

	public native boolean inRange(TextRange oRange) /*-{
		return this.inRange(oRange);
	}-*/;

	public CompareResult compareEndPoints(CompareHow how, TextRange oRange) {
		int iResult = compareEndPointsImpl(getHowStr(how), oRange);
		return CompareResult.get(iResult);
	}

	/**
	 * Maps each constant to the name that IE's compareEndPoints and setEndPoint expect. END_TO_END
	 * is handled by the default branch.
	 */
	private String getHowStr(CompareHow how) {
		String howStr;
		switch (how) {
		case START_TO_START:
			howStr = "StartToStart";
			break;
		case START_TO_END:
			howStr = "StartToEnd";
			break;
		case END_TO_START:
			howStr = "EndToStart";
			break;
		default:
			howStr = "EndToEnd";
			break;
		}
		return howStr;
	}

	private native int compareEndPointsImpl(String how, TextRange range) /*-{
		return this.compareEndPoints(how, range);
	}-*/;

	public native void execCommand(String commandId, boolean showUi, String value) /*-{
		this.execCommand(commandId, showUi, value);
	}-*/;

	public native TextRange duplicate() /*-{
		return this.duplicate();
	}-*/;

	public native void moveToElementText(Node element) /*-{
		this.moveToElementText(element);
	}-*/;

	public native void pasteHTML(final String html) /*-{
		this.pasteHTML(html);
	}-*/;

	public void setEndPoint(CompareHow type, TextRange oRange) {
		setEndPointImp(getHowStr(type), oRange);
	}

	private native void setEndPointImp(String how, TextRange range) /*-{
		this.setEndPoint(how, range);
	}-*/;

	/**
	 * Moves this range's start to the end of the node's range, so the range begins right after the
	 * node's text.
	 */
	public void setStartAfter(Node node) {
		TextRange nodeRange = createNodeRange(node);
		setEndPoint(CompareHow.START_TO_END, nodeRange);
	}

	public void setStartBefore(Node node) {
		TextRange nodeRange = createNodeRange(node);
		setEndPoint(CompareHow.START_TO_START, nodeRange);
	}

	public void setEndAfter(Node node) {
		TextRange nodeRange = createNodeRange(node);
		setEndPoint(CompareHow.END_TO_END, nodeRange);
	}

	/**
	 * Moves this range's end to the start of the node's range, so the range ends just before the
	 * node.
	 */
	public void setEndBefore(Node node) {
		TextRange nodeRange = createNodeRange(node);
		setEndPoint(CompareHow.END_TO_START, nodeRange);
	}

	/**
	 * Starts from the owner document's selection range and repositions it onto the node, so where
	 * the current selection sits does not change the result.
	 */
	protected TextRange createNodeRange(Node node) {
		TextRange nodeRange = SelectionIE.get(node.getOwnerDocument()).createRange();
		nodeRange.moveToElementText(node);
		return nodeRange;
	}
}
