package com.cydevia.alm.ui.client.gwt;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Node;

/**
 * Selection of the Rangy library ($wnd.rangy) in a window.
 */
public final class RangySelection extends JavaScriptObject {

	/**
	 * Selection saved with marker elements in the document, so it survives DOM changes around it.
	 */
	public static final class SavedSelection {

		private final JavaScriptObject saved;
		private final Object window;

		/**
		 * Saving happens here, so the markers are in the document as soon as the object exists.
		 */
		public SavedSelection(Object window) {
			this.window = window;
			this.saved = save(window);
		}

		/**
		 * Selects again what was saved; with preserveDirection a backwards selection stays so.
		 */
		public void restoreSelection(boolean preserveDirection) {
			// Either this or removeMarkers should end a saved selection, or the marker elements
			// stay in the document.
			restore(saved, preserveDirection);
		}

		/**
		 * Removes the markers from the document without restoring the selection.
		 */
		public void removeMarkers() {
			removeMarkersImpl(saved);
		}

		public Object getWindow() {
			return window;
		}

		private static native JavaScriptObject save(Object window) /*-{
			return $wnd.rangy.saveSelection(window);
		}-*/;

		private static native void restore(JavaScriptObject saved, boolean preserveDirection) /*-{
			$wnd.rangy.restoreSelection(saved, preserveDirection);
		}-*/;

		private static native void removeMarkersImpl(JavaScriptObject saved) /*-{
			$wnd.rangy.removeMarkers(saved);
		}-*/;
	}

	/**
	 * Overlay type: instances come only from get.
	 */
	protected RangySelection() {
		super();
	}

	/**
	 * The selection of the given window.
	 */
	public static native RangySelection get(Object window) /*-{
		return $wnd.rangy.getSelection(window);
	}-*/;

	public native int getRangeCount() /*-{
		return this.rangeCount;
	}-*/;

	/**
	 * The index runs from 0 to getRangeCount() - 1.
	 */
	public native RangyRange getRangeAt(int index) /*-{
		return this.getRangeAt(index);
	}-*/;

	public native void addRange(RangyRange range) /*-{
		this.addRange(range);
	}-*/;

	public native void removeAllRanges() /*-{
		this.removeAllRanges();
	}-*/;

	/**
	 * Makes the range the only range of the selection.
	 */
	public native void setSingleRange(RangyRange range) /*-{
		this.setSingleRange(range);
	}-*/;

	/**
	 * isCollapsed is read as a property of the selection, not called.
	 */
	public native boolean isCollapsed() /*-{
		return this.isCollapsed;
	}-*/;

	public native Node getAnchorNode() /*-{
		return this.anchorNode;
	}-*/;

	public native int getAnchorOffset() /*-{
		return this.anchorOffset;
	}-*/;

	public native Node getFocusNode() /*-{
		return this.focusNode;
	}-*/;

	public native void collapseToEnd() /*-{
		this.collapseToEnd();
	}-*/;

	public native void deleteFromDocument() /*-{
		this.deleteFromDocument();
	}-*/;

	public native void detach() /*-{
		this.detach();
	}-*/;

	/**
	 * Reads the browser's selection again.
	 */
	public native void refresh() /*-{
		this.refresh();
	}-*/;

	/**
	 * The selected text.
	 */
	public native String toString2() /*-{
		return this.toString();
	}-*/;
}
