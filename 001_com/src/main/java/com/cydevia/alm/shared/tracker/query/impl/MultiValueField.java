/*
 * Edits several values as a vertical list of rows, each holding a widget from the shared value
 * editor and a button. Only the last row carries the add icon. Pressing it turns that icon to
 * remove and appends a new row; pressing the button of any earlier row removes that row and
 * notifies the value-changed listener.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiValueField implements HasUiProxy {
	public static final String BUTTON = "cydevia-BubblePanel-MultiValueEditor-Button";
	public static final String PANEL = "cydevia-BubblePanel-MultiValueEditor-Panel";
	public static final String ADD_ICON_URL = "/cydevia/ria/images/control/tablePlus.png";
	public static final String REMOVE_ICON_URL = "/cydevia/ria/images/control/tableMinus.png";
	
	/**
	 * Asked for a widget once for every row that is added.
	 */
	private HasUiProxy valueEditor;
	private List<Row> rows = new ArrayList<MultiValueField.Row>();
	private SharedEventHandler valueChangedListener;
	private SharedPanel panel;
	private UiContext context;
	
	private class Row {
		public SharedWidget<?> widget;
		public SharedButton button;
		public SharedPanel container;
		
		public SharedEventHandler getHandler() {
			return new SharedEventHandler() {
				
				@Override
				public void handle(@Nullable SharedEvent event) {
					// the last row's button adds a new row, any other row's button removes that row
					if(rows.get(rows.size() - 1) == Row.this) {
						changeIcon();
						addNewRow();
					} else {
						removeRow();
						fireValueChanged(event);
					}
				}
			};
		}

		/**
		 * Takes the row off both the panel and the list. The last row never reaches this, because
		 * its button adds a row instead.
		 */
		protected void removeRow() {
			panel.remove(this.container);
			rows.remove(Row.this);
		}

		private void changeIcon() {
			button.setIcon(REMOVE_ICON_URL);
		}
	}
	
	private MultiValueField(){}
	
	public MultiValueField(@NotNull HasUiProxy valueEditor){
		this.valueEditor = valueEditor;
	}
	
	/**
	 * The listener fires only when a row is removed, not when one is added.
	 */
	public void setValueChangedListener(SharedEventHandler valueChangedListener){
		this.valueChangedListener = valueChangedListener;
	}
	
	private void fireValueChanged(@Nullable SharedEvent sourceEvent){
		if(this.valueChangedListener != null){
			this.valueChangedListener.handle(sourceEvent);
		}
	}
	
	/**
	 * The widgets come in display order, including the trailing row.
	 */
	public ImmutableStrictList<SharedWidget<?>> getWidgets(){
		List<SharedWidget<?>> result = new ArrayList<SharedWidget<?>>();
		for(Row row : this.rows){
			result.add(row.widget);
		}
		return new ImmutableStrictList<SharedWidget<?>>(result);
	}

	@Override @NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// The context is stored on the first call only. Later calls return the same panel and
		// ignore the context passed in, and addNewRow relies on both the panel and the context
		// being set here.
		if(panel == null) { 
			this.context = context;
			panel = context.create().composite().verticalPanel().setStylePrimaryName(PANEL);
			addNewRow();
		}
		return panel;
	}

	/**
	 * A new row always gets the add icon; the previous last row has already been switched to
	 * remove by changeIcon.
	 */
	private void addNewRow() {
		Row row = new Row();
		row.container = this.context.create().composite().horizontalPanel();
		row.container.add(row.widget = this.valueEditor.getUiProxy(this.context));
		row.container.add(row.button = this.context.create().button().plain().setIcon(ADD_ICON_URL).setStylePrimaryName(BUTTON));
		row.button.addClickHandler(row.getHandler());
		rows.add(row);
		panel.add(row.container);
	}
}
