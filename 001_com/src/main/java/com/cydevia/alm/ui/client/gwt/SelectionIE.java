/*
 * Wraps Internet Explorer's legacy document.selection object so GWT code can read the selection's
 * type, clear it, create TextRange objects from it and paste HTML at it. TextRange also uses get
 * to build ranges around single nodes.
 */
package com.cydevia.alm.ui.client.gwt;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;

public final class SelectionIE extends JavaScriptObject {

	public enum Type {
		None,
		Text,
		Control
	}

	protected SelectionIE() {
		super();
	}

	public static native SelectionIE get(Document document) /*-{
		return document.selection;
	}-*/;

	/**
	 * Any type string other than "Text" or "Control", including a missing one, maps to None.
	 */
	public Type getType() {
		String sType = getTypeImpl();
		if ("Text".equals(sType)) {
			return Type.Text;
		}
		if ("Control".equals(sType)) {
			return Type.Control;
		}
		return Type.None;
	}

	private native String getTypeImpl() /*-{
		return this.type;
	}-*/;

	public native void clear() /*-{
		this.clear();
	}-*/;

	public native TextRange createRange() /*-{
		return this.createRange();
	}-*/;

	public native void insertNode(Node node, Document doc) /*-{
		var textRange = this.createRange();
		textRange.collapse();
		textRange.pasteHTML(node.outerHTML);
	}-*/;

	public native void surroundContents(Node node, Document doc) /*-{
		var textRange = this.createRange();
		textRange.pasteHTML(node.outerHTML);
	}-*/;

}
