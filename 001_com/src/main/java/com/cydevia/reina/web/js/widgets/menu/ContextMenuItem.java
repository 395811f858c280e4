/*
 * Clickable context menu row with an icon, a sanitized title, an arrow cell for an optional
 * submenu and a cell of icon actions that show only while the row is hovered. render writes the
 * row as HTML, registers its event handlers and keeps the ids it gets back, so the row and title
 * nodes can be looked up in the document later. Hovering calls over, which asks the parent menu to
 * hide its items, then highlights this row and opens the submenu; out and hide undo this. With a
 * default URL the icon and title are written as links, and clicks reach the handler only for a
 * plain left click.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuItem extends HTMLJsContainerWidget implements IContextMenuItem{

	public interface CSS extends CssResource {
		String Content();
		String ContentLink();
		String Over();
		String ArrowContent();
		String ImgContent();
		String ImgContentLink();
		String Css();
		String ArrowContentMenu();
		String ImgContentImgDisabled();
		String ImgContentImg();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("ContextMenuItem.css")
		CSS css();
	}

	private static CssBundle CSSB;

	/**
	 * Cached row node; render clears it and the next getContainer call looks it up again by
	 * containerId.
	 */
	private TableElement container;
	private ContextSubMenu subMenu;
	protected JIcon icon;
	private String containerId;
	private IJSEventHandler overHandler;
	protected IJSEventHandler onClickHandler;
	public  String title;
	private String titleContainerId;
	private TableCellElement titleContainer;

	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private boolean visible = true;
	public IJSEventHandler handleHandler;
	protected boolean disabled;
	public String toolTip;
	private IContextMenu parentMenu;
	private ArrayList<HandlerReference> handlerRefs;
	/**
	 * Hover state outlives a re-render, so render picks the Over class when the row was
	 * highlighted.
	 */
	private boolean over;
	private List<JIconAction> actions = new ArrayList<JIconAction>();
	public static String SEPARATOR_STYLE = "border-top:1px solid #7F9DB9;";
	private String defaultURL;

	// ie8 hack
	private Integer ie8MouseButton = null;
	private IJSEventHandler mouseUpHandler = null;

	public ContextMenuItem(String title, String image, String toolTip, IJSEventHandler onClickHandler, String defaultURL) {
		this.onClickHandler = onClickHandler;
		this.title = title;
		this.toolTip = toolTip;
		this.defaultURL = defaultURL;

		// The handler runs onClickHandler only for the left button when JSUtil.isNoneMetaKey
		// accepts the event, and then stops propagation; other clicks reach no handler code.
		if (defaultURL != null) {
			handleHandler = new IJSEventHandler() {

				@Override
				public void handleEvent(Event event, Node target) {
					if (!disabled) {
						int button = event.getButton();
						if (CydeviaGWTUtil.isIE8() && ie8MouseButton != null) {
							button = ie8MouseButton;
						}
						if (button == Event.BUTTON_LEFT && JSUtil.isNoneMetaKey(event) && ContextMenuItem.this.onClickHandler != null) {
							ContextMenuItem.this.onClickHandler.handleEvent(event, target);
							JSUtil.stopEventPropagation(event);
						}
					}
				}

			};
		} else {
			// Without a default URL, every click on an enabled item reaches onClickHandler,
			// whatever the button.
			handleHandler = new IJSEventHandler() {

				@Override
				public void handleEvent(Event event, Node target) {
					if(!disabled && ContextMenuItem.this.onClickHandler != null) {
						ContextMenuItem.this.onClickHandler.handleEvent(event, target);
					}
				}

			};
		}

		// Hover updates this item through over() first, then tells the parent menu that this item
		// is active.
		overHandler = new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node target) {
				over();
				if(parentMenu != null){
					parentMenu.itemActivated(ContextMenuItem.this);
				}
			}
		};
		
		mouseUpHandler = new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				ie8MouseButton = event.getButton();
				JSUtil.stopEventPropagation(event);
			}
		};

		icon = new JIcon(image, true);
		icon.setCssClass(css().ImgContentImg());

	}
	
	public ContextMenuItem(String title, String image, String toolTip, IJSEventHandler onClickHandler) {
		this(title, image, toolTip, onClickHandler, null);
	}

	public void setIE8MouseButton(Integer mouseButton) {
		ie8MouseButton = mouseButton;
	}
	
	public String getIconUrl(){
		return this.icon.getUrl();
	}

	@Override
	public void setParentMenu(IContextMenu contextMenu) {
		parentMenu = contextMenu;
	}

	@Override
	public ContextSubMenu getSubMenu() {
		return subMenu;
	}

	
	public void setIconUrl(String url){
		this.icon.setSrc(url);
	}
	
	public void setText(String title){
		// The DOM changes only when the title really changed and the title node exists; otherwise
		// only the field is updated for the next render.
		boolean change = !JSSharedUtil.areEqual(this.title, title);
		this.title = title;
		if(change && getTitleContainer() != null){
			titleContainer.setInnerHTML(sanitizeTitle(title));
		}
	}
	
	public String getDefaultUrl() {
		return this.defaultURL;
	}
	
	public void setSubMenu(ContextSubMenu menu) {
		// The previous submenu is unregistered before the new one is registered, so only one
		// submenu is a child at a time.
		if (this.subMenu != null) {
			unRegisterChild(this.subMenu);
		}
		this.subMenu = menu;
		registerChild(this.subMenu);
		this.subMenu.setOnTop();
	}

	@Override
	public void over() {
		if(this.parentMenu != null){
			// A ContextMenuPopupContainer parent calls hide on every item, this one included,
			// which resets over; over is set afterwards so this item stays highlighted.
			this.parentMenu.disableChilds();
		}
		this.over = true;
		// Before render only the flag changes, and the next render applies it.
		if (getContainer() == null)
			return;

		if (actions != null) {
			for (Object element : actions) {
				JIconAction action = (JIconAction) element;
				action.setVisible(true);
			}
		}

		getContainer().setClassName(css().Over());
		// A disabled item is highlighted but never opens its submenu.
		if (subMenu != null && !disabled) {
			subMenu.setHide(true);
			subMenu.activate(getContainer());
		}

	}

	@Override
	public void out() {
		this.over = false;
		if (getContainer() == null)
			return;

		if (actions != null) {
			for (Object element : actions) {
				JIconAction action = (JIconAction) element;
				action.setVisible(false);
			}
		}

		getContainer().setClassName(css().Css());
		if (subMenu != null) {
			subMenu.disable();
		}
	}

	@Override
	public Element getJDOM() {
		return getContainer();
	}

	private Element getContainer() {
		if (container == null) {
			this.container = (TableElement) Document.get().getElementById(containerId);
		}
		return container;
	}

	private TableCellElement getTitleContainer() {
		if (titleContainer == null) {
			this.titleContainer = (TableCellElement) Document.get().getElementById(titleContainerId);
		}
		return titleContainer;
	}

	@Override
	public void setVisible(boolean visible) {
		// The XOR is true only when the value actually changes, so repeated calls with the same
		// value leave the DOM alone.
		boolean change = this.visible ^ visible;
		this.visible = visible;

		if (change && getContainer() != null) {
			JSUtil.showTable(container, visible);
		}

	}

	

	@Override
	public void render(IHTMLJsBuilder out) {
		// Handlers from an earlier render are unregistered and the cached nodes dropped, so
		// re-rendering does not stack handlers or keep stale elements.
		container = null;
		if (handlerRefs != null) {
			unregisterEventHandlers(handlerRefs);
		}
		handlerRefs = new ArrayList<HandlerReference>();

		handlerRefs.add(registerEventHandler("mouseover", overHandler, false));
		if (onClickHandler != null) {
			handlerRefs.add(registerEventHandler("click", handleHandler, false));
		}

		// Hidden and disabled states go into the inline style, so a re-rendered row shows them
		// without further DOM calls.
		containerId = out.appendElementStart("tr", over ? css().Over() : css().Css(), (visible ? "" : "display:none;")+(disabled ? "color:#C9D1D7" : "" ), null, true,null);
		// The icon counts only if its URL has non-blank text; a URL of "  " gives no icon markup
		// and no 16px width.
		boolean haveIcon = (icon.getUrl() != null && icon.getUrl().trim().length() > 0);
		out.appendHTML("</td>");
		titleContainer = null;
		if (defaultURL != null) {
			if (CydeviaGWTUtil.isIE8()) {
				handlerRefs.add(registerEventHandler("mouseup", mouseUpHandler, false));
			}
			
			// In this layout the handlers sit on the two anchors rather than on the cells, so
			// clicks are handled where the link is.
			out.appendElementStart("td", css().ImgContentLink(), haveIcon ? "width:16px;" : null, handleToolTip(out), false, null);
			out.appendElementStart("a", null, "outline: none;", "href=\"" + out.escapeForAttribute(defaultURL) + "\"", true, handlerRefs);
			if (haveIcon) {
				icon.render(out);
			}
			out.appendHTML("</a>");
			out.appendHTML("</td>");

			out.appendElementStart("td", css().ContentLink(), getStyle(), handleToolTip(out), false, null);
			titleContainerId = out.appendElementStart("a", null, "outline: none;", "href=\"" + out.escapeForAttribute(defaultURL) + "\"", true, handlerRefs);
			out.appendHTML(sanitizeTitle(title));
			out.appendHTML("</a>");
			out.appendHTML("</td>");
		} else {
			out.appendElementStart("td", css().ImgContent(), haveIcon ? "width:16px;" : null, handleToolTip(out), false, handlerRefs);
			if (haveIcon) {
				icon.render(out);
			}
			out.appendHTML("</td>");

			titleContainerId = out.appendElementStart("td", css().Content(), getStyle(), handleToolTip(out), true, handlerRefs);
			out.appendHTML(sanitizeTitle(title));
			out.appendHTML("</td>");	
		}
		
		
		out.appendElementStart("td", subMenu != null ?  css().ArrowContentMenu() : css().ArrowContent() , getStyle() , null, false, handlerRefs);
		
		out.appendHTML("&nbsp;");
		out.appendHTML("</td>");

		// The actions cell is 16 px wide per action; three actions give width:48px.
		out.appendElementStart("td", null, "white-space:nowrap;width:"+(16*actions.size())+"px;" + getStyle(), handleToolTip(out), false, handlerRefs);
		for (Object element : actions) {
			JIconAction action = (JIconAction) element;
			action.render(out);
		}
		out.appendHTML("</td></tr>");

	}

	protected String getStyle(){
		return "";
	}

	/**
	 * Null stays null; other titles go through SimpleHtmlSanitizer before being written as HTML.
	 */
	private static String sanitizeTitle(String title) {
		if (title == null) {
			return null;
		}
		return SimpleHtmlSanitizer.sanitizeHtml(title).asString();
	}
	
	/**
	 * Returns a complete title attribute with the tooltip escaped, or null when there is no
	 * tooltip.
	 */
	private String handleToolTip(IHTMLJsBuilder out) {
		if (toolTip != null) {
			return "title=\"" + out.escapeForAttribute(toolTip) + "\"";
		}
		return null;
	}

	public void setDisabled(boolean disabled) {
		// Only a real change touches the row colour and the icon class; the grey matches the
		// colour render writes for disabled rows.
		boolean change = this.disabled ^ disabled;
		this.disabled = disabled;
		
		if(change && getContainer() != null){
			if(disabled){
				container.getStyle().setColor("#C9D1D7");
			} else {
				container.getStyle().setColor("");
			}
		}
		
		if(change && icon != null){
			if(disabled){
				icon.setCssClass(css().ImgContentImgDisabled());
			} else {
				icon.setCssClass(css().ImgContentImg());
			}
		}
	}

	@Override
	public void hide() {
		// The submenu is hidden and disabled even when this item was not hovered.
		out();
		if (subMenu != null) {
			subMenu.setHide(true);
			subMenu.disable();
		}
	}

	@Override
	public void performAction() {
		// Runs the click handler directly with a null event and target unless disabled.
		if (!disabled && onClickHandler != null) {
			onClickHandler.handleEvent(null, null);
		}
	}

	public void addAction(JIconAction iconAction) {
		registerChild(iconAction);
		// Actions start hidden and are shown only by over().
		iconAction.setVisible(false);
		actions.add(iconAction);
	}

}
