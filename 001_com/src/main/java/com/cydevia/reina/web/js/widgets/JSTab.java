/*
 * Builds one tab as nested divs and switches its look between active and inactive, in top and
 * bottom variants. render writes an outer div carrying the click handler, an inner container with
 * optional icon and text divs, and an end div, keeping each generated id; later updates find those
 * elements lazily by id. A click asks the owning JSTabs to activate this tab when its autoSelect
 * is set, then notifies this tab's listeners. setActive, setVisible and setIcon touch the DOM only
 * when the value actually changes and the element exists.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single tab of {@link JSTabs}.
 * 
 */
public class JSTab extends HTMLJsContainerWidget {

	public interface CSS extends CssResource {

		String NonActiveEndDiv();

		String IconDiv();

		String ActiveEndDivBottom();

		String NonActiveBottom();

		String NonActiveTextDiv();

		String NonActiveEndDivBottom();

		String ActiveTextDiv();

		String Basic();

		String NonActive();

		String ActiveBottom();

		String Active();

		String ActiveGray();

		String ActiveEndDiv();

	}

	protected interface CssBundle extends ClientBundle {

		@Source("JSTab.css")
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

	public interface Listener {

		public void tabClicked();

	}

	private DivElement container;
	private String id;
	private String value;
	private String iconDivId;
	private DivElement iconDiv;
	private DivElement textDiv;
	private DivElement endDiv;
	private DivElement mainContainer;
	private JSTabs tabs;
	private List<Listener> listeners = new ArrayList<Listener>();
	private boolean active;
	private String containerId;
	private String mainContainerId;
	private String icon;
	private String textDivId;
	private String endDivId;
	private boolean bottom;
	private boolean visible = true;
	private ArrayList<HandlerReference> handlerReferences;
	private String tooltip;

	/**
	 * @param id
	 *            - id of tab
	 * @param value
	 *            - title text that will be displayed on the tab
	 * @param icon
	 *            - icon url (may be null)
	 * @param bottom
	 */
	public JSTab(String id, String value, final String icon, boolean bottom) {
		this.id = id;
		this.value = value;
		this.icon = icon;
		this.bottom = bottom;
		this.tabs = null;

		handlerReferences = new ArrayList<HandlerReference>();
		// Registered once here and passed to every render, so each rendered outer div carries the
		// same click handler.
		handlerReferences.add(registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$

					@Override
					public void handleEvent(Event event, Node target) {
						// A tab not yet added to a JSTabs has no parent and ignores clicks
						// entirely, its listeners included.
						if (JSTab.this.tabs != null) {
							if (JSTab.this.tabs.autoSelect == true) {
								JSTab.this.tabs.setActiveTab(JSTab.this);
							}
							fireTabClicked();
						}
					}
				}, false));

	}

	public void setActive(boolean active) {
		// XOR is true only when the flag flips, so repeating the same value leaves the classes
		// alone.
		boolean change = (this.active) ^ (active);
		this.active = active;

		// Before render no container is found and only the flag is stored; render later reads it
		// to pick the initial classes.
		if (change == true && getContainer() != null) {

			if (active == true) {
				// container is not null
				if (bottom == true) {
					getContainer().setClassName(css().ActiveBottom());
					getEndDiv().setClassName(css().ActiveEndDivBottom());

				} else {
					// Top tabs take the active class from getActiveStyle, which subclasses may
					// override; bottom tabs always use the fixed bottom class.
					getContainer().setClassName(getActiveStyle());
					getEndDiv().setClassName(css().ActiveEndDiv());
				}
				getTextDiv().setClassName(css().ActiveTextDiv());

			} else {
				// container is not null
				if (bottom == true) {
					getContainer().setClassName(css().NonActiveBottom());
					getEndDiv().setClassName(css().NonActiveEndDivBottom());
				} else {
					getContainer().setClassName(css().NonActive());
					getEndDiv().setClassName(css().NonActiveEndDiv());
				}
				getTextDiv().setClassName(css().NonActiveTextDiv());
			}
		}
	}

	protected String getActiveStyle() {
		return css().Active();
	}

	public void setParent(JSTabs parent) {
		this.tabs = parent;
	}

	@Override
	public Element getJDOM() {
		return getMainContainer();
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies listeners that the tab was clicked.
	 */
	public void fireTabClicked() {
		for (Listener listener : listeners) {
			listener.tabClicked();
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * Each element getter caches what it finds by id; render and unregistered clear these caches
	 * so the elements are looked up again.
	 */
	private DivElement getMainContainer() {
		if (mainContainer == null) {
			mainContainer = (DivElement) Document.get().getElementById(mainContainerId);
		}
		return mainContainer;
	}

	private DivElement getContainer() {
		if (container == null) {
			container = (DivElement) Document.get().getElementById(containerId);
		}
		return container;
	}

	private DivElement getTextDiv() {
		if (textDiv == null) {
			textDiv = (DivElement) Document.get().getElementById(textDivId);
		}
		return textDiv;
	}

	private DivElement getEndDiv() {
		if (endDiv == null) {
			endDiv = (DivElement) Document.get().getElementById(endDivId);
		}
		return endDiv;
	}

	@Override
	public void setVisible(boolean visible) {
		boolean change = (this.visible) ^ (visible);
		this.visible = visible;
		// Style changes only on a real change and when the element exists; otherwise render
		// applies display:none from the stored flag.
		if (change == true && getMainContainer() != null) {
			getMainContainer().getStyle().setDisplay((visible ? Style.Display.BLOCK : Style.Display.NONE));
		}
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// Cached elements are dropped because the builder hands out new ids for this render.
		mainContainer = null;
		container = null;
		textDiv = null;
		endDiv = null;

		// The outer div gets the stored handlers and, if hidden, an inline display:none; its id is
		// what getJDOM resolves.
		mainContainerId = builder.appendElementStart("div", null, (visible ? null : "display:none;"), getTooltip(builder), true, handlerReferences);

		String containerClass = null;
		String containerClassEnd = null;

		// Same class choice as setActive, so a tab rendered active looks like one activated later.
		// Example: active and bottom give ActiveBottom and ActiveEndDivBottom.
		if (active == true) {
			if (bottom == true) {
				containerClass = css().ActiveBottom();
				containerClassEnd = css().ActiveEndDivBottom();

			} else {
				containerClass = getActiveStyle();
				containerClassEnd = css().ActiveEndDiv();
			}

		} else if (bottom == true) {
			containerClass = css().NonActiveBottom();
			containerClassEnd = css().NonActiveEndDivBottom();

		} else {
			containerClass = css().NonActive();
			containerClassEnd = css().NonActiveEndDiv();
		}

		containerId = builder.appendElementStart("div", containerClass, null, null, true, null); // NON-NLS-1$

		// Without an icon no icon div is written and iconDivId is not updated.
		iconDiv = null;
		if (icon != null) {
			iconDivId = builder.appendElementStart("div", css().IconDiv(), "background:url('" + icon + "')", null, true, null); // NON-NLS-1$
			builder.appendElementEnd("div"); // NON-NLS-1$
		}

		textDivId = builder.appendElementStart("div", (active == true ? css().ActiveTextDiv() : css().NonActiveTextDiv()), null, null, true, null); // NON-NLS-1$
		builder.appendText(value);
		builder.appendElementEnd("div"); // NON-NLS-1$

		builder.appendElementEnd("div"); // NON-NLS-1$
		endDivId = builder.appendElementStart("div", containerClassEnd, null, null, true, null); // NON-NLS-1$
		builder.appendElementEnd("div"); // NON-NLS-1$		
		builder.appendElementEnd("div"); // NON-NLS-1$
	}

	/**
	 * Returns the whole title attribute with the tooltip escaped for attribute use, or null when
	 * none is set.
	 */
	private String getTooltip(IHTMLJsBuilder builder) {
		if (tooltip != null) {
			// The whole attribute text, not just the value, is passed to the builder.
			return "title=\"" + builder.escapeForAttribute(tooltip) + "\"";
		} else {
			return null;
		}
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		// The comparison handles null, so switching between null and a URL counts as a change; the
		// background is updated live only when the icon div exists.
		boolean change = !JSSharedUtil.areStringsEqual(this.icon, icon);
		if (change == true) {
			this.icon = icon;
			if (getIconDiv() != null) {
				getIconDiv().getStyle().setBackgroundImage("url('" + icon + "')"); // NON-NLS-1$
			}
		}
	}

	private DivElement getIconDiv() {
		if (iconDiv == null) {
			iconDiv = (DivElement) Document.get().getElementById(iconDivId);
		}
		return iconDiv;
	}

	@Override
	public void unregistered() {
		container = null;
		iconDiv = null;
		textDiv = null;
		endDiv = null;
		mainContainer = null;
		super.unregistered();
	}

	/**
	 * Read only in render, so a tooltip set afterwards appears on the next render.
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}


}
