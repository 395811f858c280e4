package com.cydevia.alm.ui.client.gwt;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.shared.html.selection.NodeCompareResult;

/**
 * Range of the Rangy library ($wnd.rangy), the DOM Range API working the same in all browsers.
 */
public final class RangyRange extends JavaScriptObject {

	/**
	 * Chooses the nodes {@link RangyRange#getNodes(Filter)} returns.
	 */
	public interface Filter {
		boolean filter(Node node);
	}

	/**
	 * Overlay types cannot be created in Java; instances come only from native code such as create
	 * or cloneRange.
	 */
	protected RangyRange() {
		super();
	}

	/**
	 * New collapsed range at the start of the document.
	 */
	public static native RangyRange create(Document document) /*-{
		return $wnd.rangy.createRange(document);
	}-*/;

	public native Node getStartContainer() /*-{
		return this.startContainer;
	}-*/;

	/**
	 * Per DOM Range, the offset counts children in an element container and characters in a text
	 * node.
	 */
	public native int getStartOffset() /*-{
		return this.startOffset;
	}-*/;

	public native Node getEndContainer() /*-{
		return this.endContainer;
	}-*/;

	public native int getEndOffset() /*-{
		return this.endOffset;
	}-*/;

	public native Node getCommonAncestorContainer() /*-{
		return this.commonAncestorContainer;
	}-*/;

	public native boolean isCollapsed() /*-{
		return this.collapsed;
	}-*/;

	public native void setStart(Node node, int offset) /*-{
		this.setStart(node, offset);
	}-*/;

	public native void setEnd(Node node, int offset) /*-{
		this.setEnd(node, offset);
	}-*/;

	public native void setStartBefore(Node node) /*-{
		this.setStartBefore(node);
	}-*/;

	public native void setStartAfter(Node node) /*-{
		this.setStartAfter(node);
	}-*/;

	public native void setEndBefore(Node node) /*-{
		this.setEndBefore(node);
	}-*/;

	public native void setEndAfter(Node node) /*-{
		this.setEndAfter(node);
	}-*/;

	/**
	 * True collapses to the start point and false to the end point.
	 */
	public native void collapse(boolean toStart) /*-{
		this.collapse(toStart);
	}-*/;

	/**
	 * Collapses the range to the point just before the node.
	 */
	public native void collapseBefore(Node node) /*-{
		this.collapseBefore(node);
	}-*/;

	/**
	 * Collapses the range to the point just after the node.
	 */
	public native void collapseAfter(Node node) /*-{
		this.collapseAfter(node);
	}-*/;

	public native void selectNodeContents(Node node) /*-{
		this.selectNodeContents(node);
	}-*/;

	/**
	 * The node is inserted at the range's start point.
	 */
	public native void insertNode(Node node) /*-{
		this.insertNode(node);
	}-*/;

	/**
	 * Per DOM Range, this throws when the range only partly selects a non-text node.
	 */
	public native void surroundContents(Node node) /*-{
		this.surroundContents(node);
	}-*/;

	public native Node cloneContents() /*-{
		return this.cloneContents();
	}-*/;

	/**
	 * Unlike cloneContents, this removes the content from the document.
	 */
	public native Node extractContents() /*-{
		return this.extractContents();
	}-*/;

	/**
	 * The clone is independent; moving one range later does not move the other.
	 */
	public native RangyRange cloneRange() /*-{
		return this.cloneRange();
	}-*/;

	/**
	 * Replaces the range's content with the given HTML, parsed in the range's context.
	 */
	public native void insertHTML(String html) /*-{
		this.deleteContents();
		var fragment = this.createContextualFragment(html);
		this.insertNode(fragment);
	}-*/;

	/**
	 * Where the node lies against the range.
	 */
	public NodeCompareResult compareNode(Node node) {
		// Maps the library's numeric result onto NodeCompareResult.
		return NodeCompareResult.get(compareNodeImpl(node));
	}

	private native int compareNodeImpl(Node node) /*-{
		return this.compareNode(node);
	}-*/;

	/**
	 * The nodes in the range that the filter accepts.
	 */
	public native JsArray<Node> getNodes(Filter filter) /*-{
		return this.getNodes(null, function(node) {
			return filter.@com.cydevia.alm.ui.client.gwt.RangyRange.Filter::filter(Lcom/google/gwt/dom/client/Node;)(node);
		});
	}-*/;
}
