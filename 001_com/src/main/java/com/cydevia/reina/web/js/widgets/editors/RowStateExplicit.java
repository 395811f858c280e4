/*
 * Renders one multi-selector row in explicit add/remove mode. The label cell holds a minus icon
 * and the item's label. A second cell holds a plus icon and, for items absent from the model's old
 * data, a delete icon. Minus and plus set the removed and added flags so that only one is on, then
 * fire an element change. Delete drops the item from the list and fires an element removal. Each
 * icon is created once per row and reused. An icon whose flag is already set when it is created is
 * drawn in the light style, which does not update later because the icon is cached.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableRowElement;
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

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RowStateExplicit extends HTMLJsContainerWidget implements IRowState {
	private static final String SHORT_CLASS_NAME = "cydevia-MultiSelector-RowState-Cell";
	private TableRowElement row;
	private String elementId;
	private String labelId;
	private JIconAction iconActionRemove;
	private JIconAction iconActionAdd;
	private JIconAction iconActionDelete;
	private JSListEditorModel model;
	private IJSListItem data;
	/**
	 * Remembered so that icons created later by render start with this visibility.
	 */
	private boolean visibleControl = true;

	public RowStateExplicit(JSListEditorModel model, IJSListItem data) {
		this.model = model;
		this.data = data;
	}

	public void setVisibleControl(boolean visible) {
		this.visibleControl = visible;
		if (this.iconActionRemove != null) {
			this.iconActionRemove.setVisible(visible);
		}
		if (this.iconActionAdd != null) {
			this.iconActionAdd.setVisible(visible);
		}
		if (this.iconActionDelete != null) {
			this.iconActionDelete.setVisible(visible);
		}
		// Only rows whose data is a JSPlan add or drop the label cell's class.
		if (this.data instanceof JSPlan) {
			Element label = this.getLabelElement();
			if (label != null) {
				if (visible) {
					label.setClassName("cydevia-MultiSelector-RowState-Cell");
				} else {
					label.setClassName(null);
				}
			}
		}
	}

	private JIconAction getControlAdd() {
		if (this.iconActionAdd == null) {
			IJSEventHandler action = new IJSEventHandler() {
				public void handleEvent(Event event, Node target) {
					JSUtil.stopEventPropagation(event);
					// Marking the item added also clears removed, so the two flags are never both
					// set by these icons.
					RowStateExplicit.this.data.setRemoved(false);
					RowStateExplicit.this.data.setAdded(true);
					RowStateExplicit.this.model.fireElementChanged(RowStateExplicit.this.data);
				}
			};
			this.iconActionAdd = new JIconAction("/cydevia/ria/images/control/tablePlus.png", action,
					this.data.isAdded() ? RowState.css().IconLight() : RowState.css().Icon(),
					Localization.getString("form.workitem.button.bulkedit.addItems"), true);
			this.iconActionAdd.setVisible(this.visibleControl);
			this.iconActionAdd.setStyle("vertical-align:top;");
			this.registerChild(this.iconActionAdd);
		}

		return this.iconActionAdd;
	}

	private JIconAction getControlRemove() {
		if (this.iconActionRemove == null) {
			IJSEventHandler action = new IJSEventHandler() {
				public void handleEvent(Event event, Node target) {
					JSUtil.stopEventPropagation(event);
					// The reverse of the add icon: the item is flagged removed and its added flag
					// is cleared.
					RowStateExplicit.this.data.setRemoved(true);
					RowStateExplicit.this.data.setAdded(false);
					RowStateExplicit.this.model.fireElementChanged(RowStateExplicit.this.data);
				}
			};
			this.iconActionRemove = new JIconAction("/cydevia/ria/images/control/tableMinus.png", action,
					this.data.isRemoved() ? RowState.css().IconLight() : RowState.css().Icon(),
					Localization.getString("form.workitem.button.bulkedit.removeItems"), true);
			this.iconActionRemove.setStyle("float:right;");
			this.iconActionRemove.setVisible(this.visibleControl);
			this.registerChild(this.iconActionRemove);
		}

		return this.iconActionRemove;
	}

	private JIconAction getControlDelete() {
		if (this.iconActionDelete == null) {
			IJSEventHandler action = new IJSEventHandler() {
				public void handleEvent(Event event, Node target) {
					JSUtil.stopEventPropagation(event);
					// The item is removed from the list through the list's own equality check.
					RowStateExplicit.this.model.getData().remove(RowStateExplicit.this.data);
					RowStateExplicit.this.model.fireElementRemoved(RowStateExplicit.this.data);
				}
			};
			this.iconActionDelete = new JIconAction("/cydevia/ria/images/control/close.png", action, RowState.css().Icon(),
					Localization.getString("form.workitem.button.bulkedit.deleteItems"), true);
			this.iconActionDelete.setVisible(this.visibleControl);
			this.iconActionDelete.setStyle("vertical-align:top;");
			this.registerChild(this.iconActionDelete);
		}

		return this.iconActionDelete;
	}

	private boolean isStoredValue() {
		// The clone has both flags cleared so that it can equal the stored copy in the old data;
		// the row's own data is left untouched. A null old data counts as not stored, so the
		// delete icon is shown.
		IJSListItem cloneData = (IJSListItem) this.data.myClone();
		cloneData.setAdded(false);
		cloneData.setRemoved(false);
		List<IJSListItem> oldData = (List) this.model.getOldData();
		return oldData != null && oldData.contains(cloneData);
	}

	public Element getJDOM() {
		if (this.row == null) {
			this.row = (TableRowElement) Document.get().getElementById(this.elementId);
		}

		return this.row;
	}

	public void render(IHTMLJsBuilder builder) {
		this.elementId = builder.appendElementStart("tr", null, null, null, true, null);
		this.labelId = builder.appendElementStart("td", null, null, null, true, null);
		String cssClass = RowState.css().TextNormal();
		if (this.data.isRemoved()) {
			cssClass = RowState.css().TextCross();
		}

		// The minus icon sits inside the label cell, before the label, and is floated right by its
		// style.
		this.getControlRemove().render(builder);
		builder.appendElementStart("span", cssClass.toString(), null, this.getTooltip(this.data, builder), false, null);
		JSRendererFactory.getInstance().render(builder, this.data, true, true);
		builder.appendElementEnd("span");
		builder.appendElementEnd("td");
		builder.appendElementStart("td", null, "white-space:nowrap;vertical-align:top;", null, false, null);
		this.getControlAdd().render(builder);
		// Values already present in the old data can only be flagged, not deleted.
		if (!this.isStoredValue()) {
			this.getControlDelete().render(builder);
		}

		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
	}

	private String getTooltip(IJSListItem listItem, IHTMLJsBuilder builder) {
		String tooltip = JSRendererFactory.getInstance().getTooltip(listItem);
		// The tooltip is escaped for attribute use; null means the span gets no title attribute.
		return tooltip != null ? "title=\"" + builder.escapeForAttribute(tooltip) + "\"" : null;
	}

	@Nullable
	private Element getLabelElement() {
		if (this.labelId != null) {
			Element e = this.getJDOM();
			// Only direct children of the row are searched for the td whose id equals labelId;
			// null is returned before render.
			for (int i = 0; i < e.getChildCount(); i++) {
				Node n = e.getChild(i);
				if (n instanceof Element && this.labelId.equals(((Element) n).getAttribute("id"))) {
					return (Element) n;
				}
			}
			return null;
		} else {
			return null;
		}
	}
}
