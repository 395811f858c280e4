/*
 * Container that writes each child's markup into its own HTMLBuilder as the child is added, then
 * emits the accumulated markup inside one width-styled div on render. Each child is wrapped in an
 * HTMLContainer with the item default class. The children set keeps the unwrapped widgets for
 * iteration.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HTMLFlowPanel extends HTMLJsContainerWidget {

	private HTMLBuilder builder;
	private String width;

	public Set<IHTMLJsWidget> children;

	public HTMLFlowPanel() {
		this("100%");
	}

	public HTMLFlowPanel(String width) {
		// Values containing a percent sign are kept and anything else gets px appended, so "300"
		// becomes "300px" while "100%" stays as is.
		this.width = width.contains("%") ? width : width + "px";
		builder = new HTMLBuilder(this);
		children = new HashSet<IHTMLJsWidget>();
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		builder.appendElementStart("div", null, "width: " + width, null);
		builder.appendHTML(this.builder.toString());
		builder.appendElementEnd("div");
	}

	public void addChild(IHTMLJsWidget widget) {
		HTMLContainer container = new HTMLContainer();
		container.setContent(widget);
		container.setCssClass(HTMLTopicViewItem.css2().defaultClass());
		builder.getParentWidget().registerChild(container);
		// The markup is produced here, at add time; render only copies the accumulated text.
		container.render(builder);
		children.add(widget);
	}

	/**
	 * Clears the registrations, the markup and the children set.
	 */
	public void removeChildren() {
		unRegisterChildren();
		builder.clear();
		children.clear();
	}

	public Collection<IHTMLJsWidget> getChilds() {
		return Collections.unmodifiableCollection(children);
	}

}
