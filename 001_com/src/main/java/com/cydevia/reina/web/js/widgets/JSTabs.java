/*
 * Holds an ordered list of JSTab children and renders them in one div between a front slot and a
 * trailing slot for extra HTML. render writes the container, the front slot, each tab (registering
 * it as a child) and the trailing slot, keeping the generated ids; later calls resolve those
 * elements lazily by id. addTab, removeTab and the HTML setters update the live DOM when the
 * container exists, and otherwise only change state used by the next render. setActiveTab
 * deactivates the previous tab, activates the new one and then runs the selection callback.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide simple tab support. Instances of {@link JSTab} are registered inside
 * this container. The active tab has to be set manually.
 * 
 */
public class JSTabs extends HTMLJsContainerWidget {

	public interface CSS extends CssResource {

		String CssBottom();

		String Css();

		String Alter();

		String AlterFront();

		String WorkbenchTabs();

		String WorkbenchTabsWide();

	}

	protected interface CssBundle extends ClientBundle {

		@Source("JSTabs.css")
		CSS css();

	}

	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private static CssBundle CSSB;

	private JSTab activeTab;
	private DivElement container;
	private List<JSTab> tabs = new ArrayList<JSTab>();
	private String containerId;
	/**
	 * Read by JSTab's click handler to decide whether a click activates that tab.
	 */
	protected boolean autoSelect;
	private boolean bottom;
	private String alterHTML;
	private String alterContainerId;
	private DivElement alterContent;
	private IHTMLJsWidget extWidget;

	/**
	 * Alternative option
	 */
	public String alterFrontHTML;
	private DivElement alterFrontContent;
	private String alterFrontContainerId;
	private String alterStyle;
	private IJSCallback selectionCallback;

	/**
	 * @param autoSelect
	 *            whether automaticly activate clicked tab
	 * @param bottom
	 */
	public JSTabs(boolean autoSelect, boolean bottom) {
		super();
		this.autoSelect = autoSelect;
		this.bottom = bottom;
	}

	/**
	 * Appends the tab's element directly when already rendered; a tab that was never rendered is
	 * rendered and registered first.
	 */
	public void addTab(JSTab tab) {
		tabs.add(tab);
		tab.setParent(this);
		// Without a rendered container the tab is only stored and appears on the next render.
		if (getContainer() != null) {
			Element tabElement = tab.getJDOM();
			// A tab with no element yet is registered, rendered into a detached div, and its first
			// element is moved into the container.
			if (tabElement == null) {
				registerChild(tab);
				IHTMLJsBuilder builder = new HTMLBuilder();
				tab.render(builder);
				DivElement holder = Document.get().createDivElement();
				holder.setInnerHTML(builder.toString());
				tabElement = holder.getFirstChildElement();
			}
			container.appendChild(tabElement);
		}
	}

	public void removeTab(JSTab tab) {
		tabs.remove(tab);

		if (getContainer() != null) {
			NodeList<Node> childNodes = container.getChildNodes();
			Node jdom = tab.getJDOM();
			// The node is removed only if it is a direct child of the container; the list entry is
			// removed either way.
			for (int i = 0; i < childNodes.getLength(); i++) {
				if (childNodes.getItem(i) == jdom) {
					try {
						JSUtil.removeChild(tab.getJDOM());
					} catch (JavaScriptException e) {

					}
					return;
				}
			}

		}
	}

	public void removeAllTabs() {
		if (getContainer() != null) {
			// Clearing innerHTML drops every tab element at once; activeTab is left as it was.
			container.setInnerHTML(""); // NON-NLS-1$
		}
		tabs.clear();
	}

	public boolean setActiveTab(String id) {
		for (JSTab tab : tabs) {
			// Matches the first tab with an equal id; returns false and changes nothing when none
			// matches.
			if (id.equals(tab.getId())) {
				setActiveTab(tab);
				return true;
			}
		}
		return false;
	}

	public void setSelectionCallback(IJSCallback selectionCallback) {
		this.selectionCallback = selectionCallback;
	}

	public void setActiveTab(JSTab tab) {
		// The previous tab is switched off first so only the new one keeps the active classes; the
		// callback runs on every call, even when the same tab is chosen again.
		if (activeTab != null) {
			activeTab.setActive(false);
		}
		this.activeTab = tab;
		activeTab.setActive(true);

		if (selectionCallback != null)
			selectionCallback.callBack();

	}

	/**
	 * Define alternative html for tabs section. Html data are located on right
	 * hand side of the EndDiv (HTML_content->TabComponent->tabs->alterDiv)
	 */
	public void setAlternativeHTML(String HTML) {
		this.alterHTML = HTML;
		// Stored for later renders and written at once if the trailing slot is already in the
		// page.
		if (getAlterContent() != null) {
			getAlterContent().setInnerHTML(HTML);
		}
	}

	/**
	 * Define alternative html for tabs section. Html data are located on left
	 * hand side of the tab Component (HTML_content->TabComponent->alterFrontDiv
	 * ->tabs->)
	 */
	public void setAlternativeFrontHTML(String HTML) {
		this.alterFrontHTML = HTML;
		if (getAlterFrontContent() != null) {
			getAlterFrontContent().setInnerHTML(HTML);
		}
	}

	public JSTab getActiveTab() {
		return activeTab;
	}

	@Override
	public Element getJDOM() {
		return getContainer();
	}

	private DivElement getContainer() {
		if (container == null) {
			container = (DivElement) Document.get().getElementById(containerId);
		}
		return container;
	}

	private DivElement getAlterContent() {
		if (alterContent == null) {
			alterContent = (DivElement) Document.get().getElementById(alterContainerId);
		}
		return alterContent;
	}

	private DivElement getAlterFrontContent() {
		if (alterFrontContent == null) {
			alterFrontContent = (DivElement) Document.get().getElementById(alterFrontContainerId);
		}
		return alterFrontContent;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// Cached elements are dropped because this render issues new ids.
		container = null;
		alterContent = null;
		alterFrontContent = null;

		containerId = builder.appendElementStart("div", getCSSClass(), (visible ? null : "display:none;"), null, true, null); // NON-NLS-1$

		alterFrontContainerId = builder.appendElementStart("div", css().AlterFront(), null, null, true, null); // NON-NLS-1$
		if (alterFrontHTML != null) {
			builder.appendHTML(alterFrontHTML);
		}
		builder.appendElementEnd("div"); // NON-NLS-1$

		for (JSTab tab : tabs) {
			registerChild(tab);
			tab.render(builder);
		}

		// alterStyle is read only here, so setAlterStyle takes effect on the next render.
		alterContainerId = builder.appendElementStart("div", css().Alter(), (alterStyle != null ? alterStyle : null), null, true, null); // NON-NLS-1$
		if (alterHTML != null) {
			builder.appendHTML(alterHTML);
		}
		builder.appendElementEnd("div"); // NON-NLS-1$

		builder.appendElementEnd("div"); // NON-NLS-1$
	}

	protected String getCSSClass() {
		return ((bottom == true) ? css().CssBottom() : css().Css());
	}

	/**
	 * Changes only the live element; render still uses getCSSClass, so the next render brings back
	 * the default class.
	 */
	public void setCssCalss(String cssClass) {
		if (getContainer() != null) {
			getContainer().setClassName(cssClass);
		}
	}

	/**
	 * Set style for also alternative div.
	 * 
	 * @param style
	 */
	public void setAlterStyle(String style) {
		this.alterStyle = style;
	}

	@Override
	public void setVisible(boolean visible) {
		// Showing clears the inline display instead of forcing a value; hiding sets display:none.
		super.setVisible(visible);
		if (getJDOM() != null) {
			if (visible == true) {
				getJDOM().getStyle().clearDisplay();
			} else {
				getJDOM().getStyle().setDisplay(Style.Display.NONE);
			}
		}
	}
}
