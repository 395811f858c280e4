/*
 * Renders a clickable button as a one-row table with an optional icon cell and a label cell. When
 * a middle-mouse URL is set, the table is wrapped in an anchor, and a new-window click opens that
 * URL instead of running the handler. The constructor registers click, mouseover and mouseout
 * handlers, plus mouseup under IE8. render passes the returned references to the builder with the
 * outer element. Element ids from render are resolved lazily by the getters. State setters store
 * the value and touch the DOM only when the value changed and the element exists. Subclasses
 * override the protected Style* methods to change CSS classes.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.IJSTestable;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JButton extends HTMLJsWidget implements IJSTestable {

	/**
	 * GWT bundle whose CSS interface is generated from JButton.css.
	 */
	protected interface CssBundle extends ClientBundle {
		@Source("JButton.css")
		CSS css();
	}

	public static interface CSS extends CssResource {
		String Toggle();

		String CssDisabled();

		String IconDisabled();

		String Icon();

		String Label();

		String Css();

		String IconNormal();

		String IconNormalDisabled();

		String IconWider();

		String LinkNoFocus();
	}

	/**
	 * Shared by all buttons. It is created and injected on the first css() call and reused
	 * afterwards.
	 */
	private static CssBundle CSSB;

	public static CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	protected String buttonId;
	protected TableElement button;
	protected String labelTdId;
	protected TableCellElement labelTd;
	protected String iconTdId;
	protected TableCellElement iconTd;
	protected String label;
	protected IJSEventHandler clickHandler;
	protected boolean disabled;
	protected String cssClass;
	protected String iconUrl;
	protected String iconId;
	protected ImageElement icon;
	protected boolean visible = true;
	protected boolean toggle;
	/**
	 * Never null, because setTooltip maps null to "". render always writes it escaped as a title
	 * attribute.
	 */
	protected String tooltip = "";
	protected String parametres = "";

	protected HandlerReference handlerReference;
	private String labelClass;
	private String iconStyle;
	private boolean iconWider = false;
	private HandlerReference handlerOverReference;
	private HandlerReference handlerOutReference;
	private HandlerReference handleMiddleMouseReference;
	private String middleMouseUrl;
	private Integer ie8MouseButton;
	private String linkId;
	private AnchorElement link;
	private String debugId;

	public JButton(String aLabel, String anIconUrl, String aTooltip,
			final IJSEventHandler aClickHandler, boolean aDisabled,
			String aCssClass, final String aMiddleMouseUrl) {
		this.middleMouseUrl = aMiddleMouseUrl;
		// An empty label is stored as null. render then writes no label text or label class, and
		// the icon cell gets right padding.
		this.label = aLabel != null
				&& aLabel.isEmpty()
						? null
						: aLabel;
		this.clickHandler = aClickHandler;
		this.disabled = aDisabled;
		// A null class is replaced by the bundle's default Css class here.
		setCssClass(aCssClass);
		this.iconUrl = anIconUrl;
		if (aTooltip != null) {
			tooltip = aTooltip;
		}
		if (aClickHandler != null) {
			if (middleMouseUrl != null) {
				// shouldOpenNewWindow returns a Boolean. With true, the URL opens in a new window;
				// with false, the normal handler runs; with null, nothing happens. Both the true
				// and false branches stop propagation, and so does a click on a disabled button.
				handlerReference = registerEventHandler("click",
						new IJSEventHandler() {
							@Override
							public void handleEvent(Event anEvent, Node aTarget) {
								if (!isDisabled()) {
									int button = anEvent.getButton();
									if (CydeviaGWTUtil.isIE8()
											&& getIE8MouseButton() != null) {
										button = getIE8MouseButton();
									}
									Boolean shouldOpenNewWindow = JSUtil
											.shouldOpenNewWindow(anEvent,
													button);
									if (shouldOpenNewWindow != null) {
										if (shouldOpenNewWindow) {
											JSUtil.stopEventPropagation(anEvent);
											JSUtil.openInNewWindow(
													middleMouseUrl, null);
										} else {
											aClickHandler.handleEvent(anEvent,
													aTarget);
											// Resets the class after a click so any hover class is
											// cleared. A toggled button is skipped because its
											// toggle class must stay.
											if (!isToggle()
													&& getButton() != null) {
												getButton()
														.setClassName(cssClass);
											}
											JSUtil.stopEventPropagation(anEvent);
										}
									}
								} else {
									JSUtil.stopEventPropagation(anEvent);
								}
							}
						}, false);
				// in IE8 getButton returns 0 when middle click
				if (CydeviaGWTUtil.isIE8()) {
					// The button reported at mouseup is stored so the click handler can use it in
					// place of the 0 that IE8 reports.
					handleMiddleMouseReference = registerEventHandler(
							"mouseup", new IJSEventHandler() {
								@Override
								public void handleEvent(Event anEvent,
										Node aTarget) {
									if (!isDisabled()) {
										ie8MouseButton = anEvent.getButton();
									}
								}
							}, false);
				}

			} else {
				// Without a middle-mouse URL, clicks on a disabled button are ignored, and
				// propagation is left untouched in both cases.
				handlerReference = registerEventHandler("click",
						new IJSEventHandler() {

							@Override
							public void handleEvent(Event anEvent, Node aTarget) {
								if (!isDisabled()) {
									aClickHandler.handleEvent(anEvent, aTarget);

									if (!isToggle() && getButton() != null) {
										getButton().setClassName(cssClass);
									}
								}
							}
						}, false);
			}
		}

		// StyleCssOver returns null in this class, so a hover class is set only when a subclass
		// overrides it.
		handlerOverReference = registerEventHandler("mouseover",
				new IJSEventHandler() {

					@Override
					public void handleEvent(Event anEvent, Node aTarget) {
						TableElement buttonElement = getButton();
						if (buttonElement != null && !isToggle()
								&& !isDisabled()
								&& StyleCssOver() != null) {
							buttonElement.setClassName(StyleCssOver());
						}
					}

				}, false);

		// Restores the base class on mouseout unless the button is toggled or disabled.
		handlerOutReference = registerEventHandler("mouseout",
				new IJSEventHandler() {

					@Override
					public void handleEvent(Event anEvent, Node aTarget) {
						TableElement buttonElement = getButton();
						if (buttonElement != null && !isToggle()
								&& !isDisabled()) {
							buttonElement.setClassName(cssClass);
						}
					}

				}, false);
	}

	public JButton(String aLabel, String anIconUrl, String aTooltip,
			final IJSEventHandler aClickHandler, boolean aDisabled,
			String aCssClass) {
		this(aLabel, anIconUrl, aTooltip, aClickHandler, aDisabled, aCssClass,
				null);
	}

	public Integer getIE8MouseButton() {
		return ie8MouseButton;
	}

	@Override
	public Element getJDOM() {
		return getButton();
	}

	protected TableElement getButton() {
		if (button == null) {
			button = (TableElement) Document.get().getElementById(buttonId);
		}
		return button;
	}

	protected AnchorElement getLink() {
		// An anchor exists only when render ran with a middle-mouse URL. Otherwise linkId stays
		// null and no lookup is made.
		if (link == null && linkId != null) {
			link = (AnchorElement) Document.get().getElementById(linkId);
		}
		return link;
	}

	private ImageElement getIcon() {
		if (icon == null) {
			icon = (ImageElement) Document.get().getElementById(iconId);
		}
		return icon;
	}

	/**
	 * Only resolves the rendered button element; no focus is set.
	 */
	public void focus() {
		getButton();
	}

	@Override
	public void setVisible(boolean visible) {
		// XOR is true only when the value flips. Example: setting true on a visible button leaves
		// the DOM untouched.
		boolean change = this.visible ^ visible;
		this.visible = visible;
		if (change && getButton() != null) {
			JSUtil.showTable(getButton(), visible);
		}
	}

	public void setEnabled(boolean enabled) {
		setDisabled(!enabled);
	}

	public void setDisabled(boolean disabled) {
		boolean change = this.disabled ^ disabled;
		this.disabled = disabled;
		// TODO move this to css
		if (change && getButton() != null) {
			if (disabled) {
				// Same color that render writes inline for a disabled button.
				button.getStyle().setColor("#C9D1D7");
			} else {
				button.getStyle().setColor("");
			}
		}
		if (change && getIcon() != null) {
			if (disabled) {
				getIcon().setClassName(StyleIconDisabled());
			} else {
				getIcon().setClassName(StyleIcon());
			}
		}

	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setCssClass(String cssClass) {
		if (cssClass == null) {
			cssClass = StyleCss();
		}
		this.cssClass = cssClass;
		if (getButton() != null) {
			button.setClassName(cssClass);
		}
	}

	public void setToggle(boolean toggle) {
		// A toggled button shows the toggle class instead of cssClass. Untoggling restores
		// cssClass.
		boolean change = this.toggle ^ toggle;
		this.toggle = toggle;
		if (change && getButton() != null) {
			if (toggle) {
				getButton().setClassName(StyleToggle());
			} else {
				getButton().setClassName(cssClass);
			}
		}
	}

	public boolean isToggle() {
		return toggle;
	}

	public void setIconUrl(String anIconUrl) {
		// When init data exists, the build id is added to the URL. The change test and the DOM
		// update both use this extended URL.
		InitData initData = Workbench.getInstance().getInitData();
		if (initData != null) {
			anIconUrl = JSSharedUtil.addBuildIdToUrl(anIconUrl,
					initData.buildID);
		}
		boolean change = !JSSharedUtil.areEqual(iconUrl, anIconUrl);
		iconUrl = anIconUrl;
		if (change && getIcon() != null) {
			getIcon().setSrc(iconUrl);
		}
	}

	public void setLabel(String aLabel) {
		boolean change = !JSSharedUtil.areEqual(label, aLabel);
		this.label = aLabel;
		if (change && getLabelTd() != null) {
			// The label is escaped before it is written as inner HTML.
			getLabelTd().setInnerHTML(HTMLBuilder.escape2(aLabel));
		}
	}

	public void setMiddleMouseUrl(String url) {
		middleMouseUrl = url;
		AnchorElement link = getLink();
		if (link != null) {
			// Only updates an existing anchor. A button rendered without a URL gets no anchor
			// until it is rendered again with one.
			link.setHref(url);
		}
	}

	private TableCellElement getLabelTd() {
		if (labelTd == null) {
			labelTd = (TableCellElement) Document.get().getElementById(
					labelTdId);
		}
		return labelTd;
	}

	private TableCellElement getIconTd() {
		if (iconTd == null) {
			iconTd = (TableCellElement) Document.get().getElementById(
					iconTdId);
		}
		return iconTd;
	}

	public void setTooltip(String aTooltip) {
		if (aTooltip == null) {
			aTooltip = "";
		}
		boolean change = !JSSharedUtil.areEqual(tooltip, aTooltip);
		tooltip = aTooltip;
		// render writes the same title on both cells, so both are updated.
		if (change && getIconTd() != null) {
			getIconTd().setTitle(aTooltip);
		}
		if (change && getLabelTd() != null) {
			getLabelTd().setTitle(aTooltip);
		}
	}

	@Override
	public void render(IHTMLJsBuilder builder) {

		// Builds the inline style. Example: disabled and hidden give
		// "color:#C9D1D7;display:none;", then the border-collapse rule and
		// getAdditionalButtonStyle are appended.
		String style = "";
		if (disabled) {
			style = "color:#C9D1D7;";
		}
		if (!visible) {
			style += "display:none;";
		}

		// The toggle class takes precedence over cssClass while the button is toggled.
		String className = toggle
				? StyleToggle()
				: cssClass != null
						? cssClass
						: null;
		// Cached elements from the previous render are cleared before new ids are assigned.
		// iconTd, icon and labelTd are cleared further down.
		button = null;
		// Entries are null where no handler was registered, for example the mouseup handler
		// outside IE8.
		List<HandlerReference> handlers = Arrays.asList(handlerReference,
				handlerOutReference, handlerOverReference,
				handleMiddleMouseReference);
		// With a URL, the handlers go on the anchor and the table gets none. Otherwise the table
		// itself carries the handlers.
		if (middleMouseUrl != null) {
			linkId = builder.appendElementStart("a", css().LinkNoFocus(), null,
					"href=\"" + SafeHtmlUtils.htmlEscape(middleMouseUrl) + "\"", true, handlers);
			buttonId = builder
					.appendTable("0",
							"0",
							className,
							style + "border-collapse:separate;"
									+ getAdditionalButtonStyle(),
									true,
									null);
		} else {
			buttonId = builder
					.appendTable("0",
							"0",
							className,
							style + "border-collapse:separate;"
									+ getAdditionalButtonStyle(),
									debugId,
									true,
									handlers);
		}
		builder.appendElementStart("tr", null, null, null);
		// The style variable is reused as the cells' attribute string. Example: empty parametres
		// and tooltip "Save" give valign="middle"  title="Save".
		style = "valign=\"middle\" " + parametres
				+ " title=\"" + SafeHtmlUtils.htmlEscape(tooltip)
				+ "\"";

		if (iconUrl != null) {
			iconTd = null;
			// The icon cell is 22px wide when iconWider is set and 16px otherwise. Right padding
			// is added only when there is no label.
			iconTdId = builder.appendElementStart("td", null,
					"padding-left:6px;text-align:right;width:"
							+ (iconWider
									? 22
									: 16)
							+ "px;vertical-align:middle;"
							+ (label == null
									? "padding-right:6px;"
									: ""),
									style,
									true, null);
			String iconClassName = disabled
					? StyleIconDisabled().toString()
							: StyleIcon().toString();
			// The wider icon class replaces the disabled or normal class, even when the button is
			// disabled.
			if (iconWider) {
				iconClassName = StyleIconWider();
			}
			icon = null;
			iconId = builder.appendImage(iconUrl, iconClassName,
					iconStyle, null, true, null);
			builder.appendElementEnd("td");
		}
		labelTd = null;
		// Overridable hook. The label cell gets the same attribute string as the icon cell.
		labelTdId = renderLabelContainer(builder, style);
		if (label != null) {
			builder.appendText(label);
		}
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		builder.appendElementEnd("table");
		// Closes the anchor that was opened before the table.
		if (middleMouseUrl != null) {
			builder.appendHTML("</a>");
		}
	}

	/**
	 * Hook for subclasses. The result is appended to the table's inline style.
	 */
	protected String getAdditionalButtonStyle() {
		return "";
	}

	public void setIconWider(boolean iconWider) {
		this.iconWider = iconWider;
	}

	/**
	 * The label class is written only when there is a label. An iconless, labelless cell has no
	 * class.
	 */
	protected String renderLabelContainer(IHTMLJsBuilder builder, String style) {
		return builder.appendElementStart("td", label != null
				? getLabelClass().toString()
				: null, null, style, true, null);
	}

	/**
	 * setLabelClass's value wins, and the bundle's Label class is the default.
	 */
	protected String getLabelClass() {
		return labelClass != null
				? labelClass
				: StyleLabel();
	}

	public void setLabelClass(String css) {
		labelClass = css;
		if (getLabelTd() != null) {
			labelTd.setClassName(labelClass);
		}
	}

	public void setParamaters(String string) {
		parametres = string;
	}

	public void setIconStyle(String iconStyle) {
		this.iconStyle = iconStyle;
	}

	protected String StyleCss() {
		return css().Css();
	}

	/**
	 * Null means no hover class. The mouseover handler checks for null.
	 */
	protected String StyleCssOver() {
		return null;
	}

	protected String StyleToggle() {
		return css().Toggle();
	}

	protected String StyleCssDisabled() {
		return css().CssDisabled();
	}

	protected String StyleIconDisabled() {
		return css().IconDisabled();
	}

	protected String StyleIcon() {
		return css().Icon();
	}

	protected String StyleLabel() {
		return css().Label();
	}

	protected String StyleIconNormal() {
		return css().IconNormal();
	}

	protected String StyleIconNormalDisabled() {
		return css().IconNormalDisabled();
	}

	protected String StyleIconWider() {
		return css().IconWider();
	}

	/**
	 * Stored only, and used at the next render, in the branch without a middle-mouse URL.
	 */
	@Override
	public void ensureTableDebugId(@NotNull String debugId) {
		this.debugId = debugId;
	}
}
