/*
 * Renders one table row of a multi-selector list, showing the item's label, struck through when it
 * is flagged removed. The row also carries an icon action that drops the item or toggles its
 * removed flag in the shared JSListEditorModel and fires the matching model event. The row and
 * label cell are found later by the ids the builder returned during render, so render must run
 * before getJDOM or the label lookup in setVisibleControl. In explicit mode the row renders both a
 * plus and a minus icon instead of one. The CSS bundle is created lazily and is also used by
 * RowStateExplicit.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import org.jetbrains.annotations.Nullable;

public class RowState extends HTMLJsContainerWidget implements IRowState {
	private static CssBundle CSSB;

	public static final CSS css() {
		// The bundle is created and injected on the first call only; later calls reuse it.
		if (CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private static final String SHORT_CLASS_NAME = "cydevia-MultiSelector-RowState-Cell";

	private TableRowElement row;

	private String elementId;

	private String labelId;

	private JIconAction iconAction;

	private JIconAction plusAction;

	private JSListEditorModel model;

	private IJSListItem data;

	/**
	 * Kept so that icons created after setVisibleControl start with the same visibility.
	 */
	private boolean visibleControl = true;

	private boolean explicitMode;

	public RowState(JSListEditorModel model, IJSListItem data) {
		this.model = model;
		this.data = data;
	}

	public void setVisibleControl(boolean visible) {
		visibleControl = visible;
		if (iconAction != null) {
			iconAction.setVisible(visible);
		}
		if (plusAction != null) {
			plusAction.setVisible(visible);
		}
		// Only rows whose data is a JSPlan add or drop the label cell's class.
		if (data instanceof JSPlan) {
			Element label = getLabelElement();
			if (label != null) {
				if (visible) {
					label.setClassName(SHORT_CLASS_NAME);
				} else {
					label.setClassName(null);
				}
			}
		}
	}

	/**
	 * Each call creates a new action and overwrites iconAction, so in explicit mode the field ends
	 * up holding the minus icon while plusAction holds the plus icon. In the click handler, an
	 * added item is dropped from the list. In explicit mode the plus icon clears the removed flag
	 * and the minus icon sets it. Otherwise the removed flag is toggled.
	 */
	public JIconAction getControl(final boolean isRemoved) {
		IJSEventHandler action = new IJSEventHandler() {
			public void handleEvent(Event event, Node target) {
				// stop propagation, so that the parent of this element does not detect a click on the row
				JSUtil.stopEventPropagation(event);
				if (data.isAdded()) {
					model.getData().remove(data);
					model.fireElementRemoved(data);
				} else if (explicitMode) {
					data.setRemoved(!isRemoved);
					model.fireElementChanged(data);
				} else if (data.isRemoved()) {
					data.setRemoved(false);
					model.fireElementChanged(data);
				} else {
					data.setRemoved(true);
					model.fireElementChanged(data);
				}
			}
		};
		// A removed row shows a plus icon with the "add" tooltip; any other row shows a minus icon
		// with the "remove" tooltip.
		iconAction = new JIconAction(getIconUrl(isRemoved), action, css().Icon(), isRemoved ? Localization.getString("definition.add") : Localization.getString("definition.remove"),
				true);
		iconAction.setVisible(visibleControl);
		registerChild(iconAction);
		return iconAction;
	}

	private String getIconUrl(boolean isRemoved) {
		if (isRemoved) {
			return "/cydevia/ria/images/control/tablePlus.png";
		}
		return "/cydevia/ria/images/control/tableMinus.png";
	}

	public Element getJDOM() {
		if (row == null) {
			// The row is looked up by id once and then cached.
			row = (TableRowElement) Document.get().getElementById(elementId);
		}
		return row;
	}

	public void render(IHTMLJsBuilder builder) {
		// The ids returned here are what getJDOM and getLabelElement use later to find the row and
		// the label cell.
		elementId = builder.appendElementStart("tr", null, null, null, true, null);
		labelId = builder.appendElementStart("td", null, null, null, true, null);

		String cssClass = css().TextNormal();
		if (data != null && data.isRemoved()) {
			cssClass = css().TextCross();
		}
		builder.appendElementStart("span", cssClass.toString(), null, getTooltip(data, builder), false, null);
		JSRendererFactory.getInstance().render(builder, data, true, true);
		builder.appendElementEnd("span");
		builder.appendElementEnd("td");

		builder.appendElementStart("td", null, null, null, false, null);
		if (explicitMode) {
			plusAction = getControl(true);
			plusAction.render(builder);
			getControl(false).render(builder);
		} else {
			// Outside explicit mode a single icon is rendered, chosen by the item's current
			// removed flag.
			getControl(data != null && data.isRemoved()).render(builder);
		}
		builder.appendElementEnd("td");

		builder.appendElementEnd("tr");
	}

	private String getTooltip(IJSListItem listItem, IHTMLJsBuilder builder) {
		String tooltip = JSRendererFactory.getInstance().getTooltip(listItem);
		if (tooltip != null) {
			// The tooltip is escaped for attribute use; a null result means the span gets no title
			// attribute.
			return "title=\"" + builder.escapeForAttribute(tooltip) + "\"";
		}
		return null;
	}

	@Nullable
	private Element getLabelElement() {
		if (labelId != null) {
			Element e = getJDOM();
			// Only direct children of the row are searched, matching the td whose id equals
			// labelId.
			for (int i = 0; i < e.getChildCount(); i++) {
				Node n = e.getChild(i);
				if (n instanceof Element && labelId.equals(((Element) n).getAttribute("id"))) {
					return (Element) n;
				}
			}
			return null;
		}
		return null;

	}

	/**
	 * Takes effect only if called before render, since render reads it.
	 */
	public void turnOnExplicitMode() {
		explicitMode = true;
	}

	public interface CSS extends CssResource {
		String Icon();

		String IconLight();

		String TextNormal();

		String TextCross();

		String Cell();
	}

	protected interface CssBundle extends ClientBundle {
		@Source({"RowState.css" })
		CSS css();
	}
}
