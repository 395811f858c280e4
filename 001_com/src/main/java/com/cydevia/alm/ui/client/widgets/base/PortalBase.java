/*
 * Builds the portal frame: a full-size NavigationSplitLayout with a SideArea docked west and a
 * right widget added as the center. The provider's stored splitter position sets the initial and
 * reopening width of the side area. The callback set here receives the new width whenever a drag
 * changes it. The side area starts hidden, with zero width and splitter, until
 * showNavigationPanel(true). A static helper sizes a filler panel to fill the height left over in
 * a vertical panel.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.basic.BasePanel;
import com.cydevia.reina.web.js.util.JSUtil;

public class PortalBase extends BasePanel {

	private static final String HEIGHT_FIX = "heightFix";

	private NavigationSplitLayout splitPanel;
	public SideArea sideArea;
	private IPortalBaseProvider provider;
	private IPortalBaseProvider.ICallback<Integer> splitterCallback;

	public PortalBase(IPortalBaseProvider provider) {
		this.provider = provider;
		splitPanel = new NavigationSplitLayout(NavigationSplitLayout.EXPANDED_SPLITTER_WIDTH, this);
		splitPanel.setWidth("100%");
		splitPanel.setHeight("100%");
		add(splitPanel);

		sideArea = new SideArea(this);
		splitPanel.insert(sideArea, DockLayoutPanel.Direction.WEST, provider.getSplitterPosition(), null);

		// The provider-based width given above is overridden at once; showNavigationPanel(true)
		// later brings it back.
		showNavigationPanel(false);

	}

	public void recalculateHeight() {
		sideArea.recalculateHeight();
	}

	/**
	 * NavigationSplitter.rememberPosition calls this callback with the new width in pixels when a
	 * drag changes it.
	 */
	public void setSplitterPositionCallback(IPortalBaseProvider.ICallback<Integer> callback) {
		this.splitterCallback = callback;
	}

	public IPortalBaseProvider.ICallback<Integer> getSplitterCallback() {
		return splitterCallback;
	}

	public void setRightWidget(Widget widget) {
		// add without a direction makes the widget the dock's center, filling the space the west
		// widget and splitter leave. The layout is forced right away.
		splitPanel.add(widget);
		splitPanel.forceLayout();
	}

	public IPortalBaseProvider getProvider() {
		return provider;
	}

	public void setNavigator(Widget navigatorWidget) {
		navigatorWidget.setStylePrimaryName(JSUtil.isMSIE ? "cydevia-NavigatorContainerIE" : "cydevia-NavigatorContainer");
		sideArea.setNavigator(navigatorWidget);
	}

	public void setProjectSelectorWidget(Widget projectSelectorWidget) {
		sideArea.setProjectSelectorWidget(projectSelectorWidget);
	}

	public void setRequestRunning(boolean requestRunning) {
		sideArea.setRequestRunning(requestRunning);
	}

	/**
	 * On MSIE it sums the heights of the table rows that do not hold the filler, found by the id
	 * on the first element of each row's first cell, and gives the filler the parent's height
	 * minus that sum, never less than 0. The filler's scroll offset is then restored. Example: a
	 * parent of 700 with other rows of 150 and 50 gives a filler of 500. Elsewhere the filler
	 * collapses to 0 first, so the measured parent height does not include its old height.
	 */
	public static void recalculateHeigth(VerticalPanel sideVPanel, SimplePanel heightFix) {
		if (JSUtil.isMSIE) {
			int scroll = heightFix.getElement().getScrollTop();
			heightFix.setHeight("1000px");
			heightFix.getElement().setId(HEIGHT_FIX);
			NodeList<Node> rows = sideVPanel.getElement().getFirstChild().getChildNodes();
			int heightAfter = 0;
			for (int i = 0; i < rows.getLength(); i++) {
				Node node = rows.getItem(i);
				Element currentElement = Element.as(node.getFirstChild().getFirstChild());
				if (!HEIGHT_FIX.equals(currentElement.getId())) {
					Element current = Element.as(node);
					heightAfter += current.getOffsetHeight();
				}
			}
			int height = sideVPanel.getElement().getParentElement().getOffsetHeight() - heightAfter;
			if (height > 0) {
				heightFix.setHeight(height + "px");
			} else {
				heightFix.setHeight("0px"); 
			}
			heightFix.getElement().setScrollTop(scroll);
		} else {
			heightFix.setHeight("0px");
			heightFix.getElement().setId(HEIGHT_FIX);
			int height = heightFix.getElement().getParentElement().getOffsetHeight();
			if (height > 0) {
				heightFix.setHeight(height + "px");
			} else {
				heightFix.setHeight("0px");
			}
		}
	}

	public void showDarkSplitter(boolean value) {
		NavigationSplitLayout.NavigationSplitter splitter = splitPanel.getSplitter();
		if (splitter != null) {
			splitter.showDarkSplitter(value);
		}
	}

	public NavigationSplitLayout getSplitPanel() {
		return splitPanel;
	}
	
	/**
	 * Hiding sets both the side width and the splitter to 0. Showing restores the remembered
	 * width; when that width is 0 the splitter gets the collapsed width, so the splitter's
	 * mouse-up handling can reopen the panel.
	 */
	public void showNavigationPanel(boolean value) {
		NavigationSplitLayout.NavigationSplitter splitter = splitPanel.getSplitter();
		if (!value) {
			splitter.setAssociatedWidgetSize(0);
			splitPanel.resizeSplitter(0);
		} else {
			int sp = splitter.getRememberedPosition();
			splitter.setAssociatedWidgetSize(sp);
			if (sp==0) {
				splitPanel.resizeSplitter(NavigationSplitLayout.COLLAPSED_SPLITTER_WIDTH);
			} else {
				splitPanel.resizeSplitter(NavigationSplitLayout.EXPANDED_SPLITTER_WIDTH);
			}
		}
	}

}
