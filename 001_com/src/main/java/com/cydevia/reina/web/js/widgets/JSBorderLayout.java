/*
 * Renders the cells of a border layout, giving each cell the DOM id made of the layout id plus its
 * position. The left, middle and right cells each get an inner full-size div. sizeChanged later
 * finds those cells by id and sets the inner divs' pixel height to the parent's height minus the
 * top and bottom cells' heights and an optional fixed correction. Found cell elements are cached
 * by position, and the cache is cleared on each layout and on unregistered.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.IHTMLCompositeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * JavaScript implementation of BorderLayout
 */
public class JSBorderLayout extends BorderLayout implements IJSLayout {

	private Map<String, Element> childDOMObjects = new HashMap<String, Element>();
	/**
	 * Extra pixels taken off the computed middle-row height; it is 0 with the two-argument
	 * constructor.
	 */
	private int verticalPaddingFix;

	/**
	 * simple constructor
	 * @param className
	 * @param style
	 */
	public JSBorderLayout(String className, String style) {
		super(className, style);
	}

	/**
	 * constructor with fix for setting more correct height
	 * @param className
	 * @param style
	 * @param verticalPaddingFix
	 */
	public JSBorderLayout(String className, String style, int verticalPaddingFix) {
		super(className, style);
		this.verticalPaddingFix = verticalPaddingFix;
	}

	protected void renderChildCell(IHTMLBuilder builder, IHTMLWidget child,
			Object layoutData, int colspan) {
		String params = "";
		// A colSpan attribute is written only for spans above 1; a span of 1 or less leaves params
		// empty.
		if (colspan > 1) {
			params = new StringBuilder("colSpan = \"").append(colspan).append(
					"\"").toString();
		}
		Data myData = (Data) layoutData;
		// This id must match the one getChildDOMObject builds in the same way, or sizeChanged will
		// not find the cell.
		String childId = new StringBuilder(String.valueOf(id)).append(myData.position)
				.toString();
		boolean isVerticalCell = "left".equals(myData.position)
				|| "middle".equals(myData.position)
				|| "right".equals(myData.position);
		String cellStyle = new StringBuilder("vertical-align:top;").append(
				isVerticalCell ? "height:100%;" : "").append(
				(myData.style != null) ? myData.style : "")
				.toString();
		builder.appendElementStart("td", myData.className, cellStyle,
				new StringBuilder(params).append(" vAling=\"top\"").append(
						" id=\"").append(childId).append("\"").toString());
		// The wrapping div is the element whose height sizeChanged sets, so it must stay the
		// cell's first child.
		if (isVerticalCell) {
			builder.appendElementStart("div", null,
					"width:100%;height:100%;overflow:hidden;", null);
		}
		child.render(builder);
		if (isVerticalCell) {
			builder.appendElementEnd("div");
		}
		builder.appendElementEnd("td");
	}

	@Override
	public String layout(IHTMLBuilder builder, IHTMLWidget[] children,
			IHTMLCompositeLayout.IData[] layoutData) {
		// Clears the cache because re-laying out produces new cell elements with the same ids.
		childDOMObjects.clear();
		return super.layout(builder, children, layoutData);
	}

	private Element getChildDOMObject(String position) {
		Element result = childDOMObjects.get(position);
		if (result == null) {
			result = Document.get().getElementById(
					new StringBuilder(String.valueOf(id)).append(position).toString());

			// Misses are not cached, so a position that is not rendered yet is looked up again on
			// the next call.
			if (result == null) {
				return null;
			}
			childDOMObjects.put(position, result);
		}
		return result;
	}

	public void sizeChanged() {
		Element top = getChildDOMObject("top");
		Element left = getChildDOMObject("left");
		Element middle = getChildDOMObject("middle");
		Element right = getChildDOMObject("right");
		Element bottom = getChildDOMObject("bottom");
		// Returns early when the parent's dimensions are unavailable, leaving the heights
		// unchanged.
		JSUtil.Dimension dimensions = JSUtil.getDimensionsOfParent(id, false);
		if (dimensions == null) {
			return;
		}
		int mheight = dimensions.height;
		if (top != null) {
			mheight -= top.getOffsetHeight();
		}
		if (bottom != null) {
			mheight -= bottom.getOffsetHeight();
		}
		// Worked example: parent 600, top 50, bottom 30, fix 4 gives 516 px for each vertical
		// cell. A negative result is clamped to 0.
		mheight -= verticalPaddingFix;
		if (mheight < 0) {
			mheight = 0;
		}

		if (left != null) {
			((Element) left.getFirstChild()).getStyle().setHeight(mheight,
					Style.Unit.PX);
		}
		if (middle != null) {
			((Element) middle.getFirstChild()).getStyle().setHeight(mheight,
					Style.Unit.PX);
		}
		if (right != null) {
			((Element) right.getFirstChild()).getStyle().setHeight(mheight,
					Style.Unit.PX);
		}
	}

	/**
	 * Drops the cached elements so that no references to removed DOM nodes are kept.
	 */
	public void unregistered() {
		childDOMObjects.clear();
	}
}
