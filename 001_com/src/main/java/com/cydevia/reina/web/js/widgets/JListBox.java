package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * JavaScript implementation of ListBox<br>
 * 
 * 
 */
public class JListBox<T> extends HTMLJsContainerWidget {

	/**
	 * JListBoxItem extends JComboBoxItem with tooltip, click handler and
	 * deletable flag
	 * 
	 */
	public static class ListBoxItem<T> extends JComboBox.Item<T> {
		private String value;

		private IJSEventHandler onClick;

		private T data;

		private String style = "";

		private String tooltip;

		public boolean isRemovable;

		public String getStyle() {
			return style;
		}

		/**
		 * No Style version
		 * 
		 * @param text
		 * @param value
		 * @param icon
		 * @param tooltip
		 * @param removable
		 * @param data
		 * @param onClick
		 */
		public ListBoxItem(String text, String value, String icon,
				String tooltip, boolean removable, T data,
				IJSEventHandler onClick) {
			this(text, value, icon, tooltip, removable, data, onClick,
					"");
		}

		/**
		 * default constructor
		 * 
		 * @param text
		 * @param value
		 * @param icon
		 * @param tooltip
		 * @param removable
		 * @param data
		 * @param onClick
		 * @param style
		 */
		public ListBoxItem(String text, String value, String icon,
				String tooltip, boolean removable, T data,
				IJSEventHandler onClick, String style) {
			super(text, icon);
			this.value = value;
			this.style = style;
			this.tooltip = tooltip;
			this.isRemovable = removable;
			this.data = data;
			this.onClick = onClick;
		}

		/**
		 * get tooltip
		 * 
		 * @return tooltip
		 */
		public String getTooltip() {
			return tooltip;
		}

		/**
		 * get value
		 * 
		 * @return value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * get on Click handler
		 * 
		 * @return
		 */
		public IJSEventHandler getOnClickHandler() {
			return onClick;
		}

		/**
		 * get data
		 * 
		 * @return data
		 */
		public T getData() {
			return data;
		}

		public String toString() {
			// This throws when data is null.
			return getData().toString();
		}
	}

	private List<ListBoxItem<T>> items;

	private HTMLContainer container;

	private ListBoxItem<T> selectedItem;

	protected HTMLContainer selectedContainer;

	String styles = "overflow:auto;border:1px solid #7F9DB9;padding:2px;";

	private JListBox<T> anotherBox;

	/**
	 * allow to register callback for selection change
	 */
	public IJSCallback selectCallback;

	/**
	 * Register the callback for add event
	 */
	public IJSCallback addCallback;

	/**
	 * default constructor
	 * 
	 * @param items
	 */
	public JListBox(List<ListBoxItem<T>> items) {
		this.items = items;

		container = new HTMLContainer();
		container.setStyles(styles);

		registerChild(container);
		updateItems();
	}

	/**
	 * set listbox height
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		container.setStyles(styles + ";height:" + height + "px;");
	}

	/**
	 * Rebuilds all item markup from the items list. Item containers are unregistered first so
	 * stale handlers do not pile up. selectCallback fires on every rebuild, so listeners also see
	 * non-click changes such as add, move and sort.
	 */
	private void updateItems() {
		container.unRegisterChildren();
		IHTMLJsBuilder builder = new HTMLBuilder();
		if (items != null) {
			for (final ListBoxItem<T> item : items) {
				this.renderItem(builder, item);
			}
		}
		container.setHTMLContent(builder.toString());

		// scroll to selected item
		if (selectedContainer != null && selectedContainer.getJDOM() != null) {
			// Scrolling is best effort; if the element is not yet in the document or the call
			// throws, the rebuild still completes.
			try {
				selectedContainer.getJDOM().scrollIntoView();
			} catch (Exception e) {
				// nothing
			}
		}

		if (selectCallback != null) {
			selectCallback.callBack();
		}
	}

	/**
	 * returns selected item
	 * 
	 * @return
	 */
	public ListBoxItem<T> getSelectedItem() {
		return selectedItem;
	}

	private boolean locksOn;

	private void renderItem(IHTMLJsBuilder builder, final ListBoxItem<T> item) {
		// Prepare item container
		final HTMLContainer itemContainer = new HTMLContainer();
		itemContainer.setParams(" onselectstart=\"return false;\" ");
		String style = "height:auto;cursor:default;padding:1px;height:16px;";
		// Selection is matched with equals, so an item that equals the selected one is highlighted
		// too, and the last such match becomes selectedContainer.
		if (selectedItem != null && selectedItem.equals(item)) {
			style = style + "background-color:#FFCC00;";
			selectedContainer = itemContainer;
		}
		if (!item.isRemovable) {
			style += "font-style:italic;";
		}
		itemContainer.setStyles(style);
		this.container.registerChild(itemContainer);

		// handle select on click
		IJSEventHandler handler = new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node target) {
				// The previous highlight is cleared directly in the DOM rather than by
				// re-rendering, so the other items keep their elements and handlers.
				if (selectedContainer != null) {
					selectedContainer.getJDOM().getStyle()
							.clearBackgroundColor();
				}
				selectedItem = item;
				selectedContainer = itemContainer;
				// Selecting here clears the paired box, so only one of the two boxes holds a
				// selection at a time.
				if (anotherBox != null) {
					anotherBox.removeSelection();
				}
				itemContainer.getJDOM().getStyle().setBackgroundColor("#FFCC00");

				if (item.getOnClickHandler() != null) {
					item.getOnClickHandler().handleEvent(event, target);
				}
				if (selectCallback != null) {
					selectCallback.callBack();
				}
			}
		};
		itemContainer.setClickHandler(handler);
		// double click handler ( for multiple boxes )
		if (anotherBox != null) {
			itemContainer.addHandlerReference("dblclick",
					new IJSEventHandler() {

						@Override
						public void handleEvent(Event event, Node target) {
							selectedItem = item;
							selectedContainer = itemContainer;
							if (anotherBox != null) {
								anotherBox.removeSelection();
							}
							moveSelectedToAnother();
						}
					}, false);
		}

		IHTMLJsBuilder b = new HTMLBuilder();

		// With locks on, the lock icon shows on hover and stays visible while the item is locked.
		if (locksOn) {
			final JIconAction lock = new JIconAction(getLockImage(item), null,
					null, getLockTooltip(item.getData()), false);
			lock.setVisible(isItemLocked(item.getData()));
			itemContainer.addHandlerReference("mouseover",
					new IJSEventHandler() {

						@Override
						public void handleEvent(Event event, Node target) {
							lock.setVisible(true);
						}
					}, false);
			itemContainer.addHandlerReference("mouseout", new IJSEventHandler() {

				@Override
				public void handleEvent(Event event, Node target) {
					// On mouse out the icon hides only when the item is not locked.
					if (!isItemLocked(item.getData())) {
						lock.setVisible(false);
					}
				}
			}, false);
			lock.setStyle("float:right;");
			lock.setClickHandler(new IJSEventHandler() {

				@Override
				public void handleEvent(Event event, Node target) {
					handleClickOnLock(item.getData());
					// After the lock click, the icon and tooltip are recomputed so they match the
					// new lock state.
					lock.setSrc(getLockImage(item));
					lock.setTitle(getLockTooltip(item.getData()));
				}
			});
			itemContainer.registerChild(lock);

			lock.render(b);
		}

		b.appendText(item.getText());

		itemContainer.setHTMLContent(b.toString());

		itemContainer.render(builder);
	}

	protected String getLockImage(ListBoxItem<T> item) {
		return isItemLocked(item.getData()) ? "/cydevia/ria/images/actions/lock.png"
				: "/cydevia/ria/images/actions/lock_open.png";
	}

	protected String getLockTooltip(T data) {
		return "";
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		this.container.render(builder);
	}

	/**
	 * adds new item
	 * 
	 * @param item
	 */
	public void add(ListBoxItem<T> item) {
		// A null item is not added but still clears the selection, because selectedItem is set to
		// null.
		if (item != null) {
			items.add(item);
		}
		selectedItem = item;
		if (addCallback != null) {
			addCallback.callBack();
		}
		updateItems();
	}

	/**
	 * Register a second JListBox. This will enable transport between two
	 * listboxes
	 * 
	 * @param anotherBox
	 */
	public void registerSecondList(JListBox<T> anotherBox) {
		this.anotherBox = anotherBox;
	}

	/**
	 * Clear Selection. This is designated for the multiple selection
	 */
	public void removeSelection() {
		this.selectedItem = null;
		this.updateItems();
	}

	/**
	 * Move the selected Item to another boxes
	 */
	public void moveSelectedToAnother() {
		// Non-removable items never move. anotherBox must be registered, otherwise this throws.
		if (getSelectedItem() == null || !getSelectedItem().isRemovable) {
			return;
		}
		// The target box adds and selects the item, and its own rebuild clears this box's
		// selection only through its click handlers, not here.
		anotherBox.add(getSelectedItem());
		this.items.remove(getSelectedItem());
		selectedItem = null;
		selectedContainer = null;
		this.updateItems();
		anotherBox.updateItems();
	}

	/**
	 * Moves the selected item one position up.
	 */
	public void moveUp() {
		if (getSelectedItem() == null) {
			return;
		}
		int indexOf = this.items.indexOf(getSelectedItem());
		// The first item stays in place; an item missing from the list gives index -1 and also
		// returns.
		if (indexOf - 1 < 0) {
			return;
		}
		Collections.swap(items, indexOf, indexOf - 1);
		this.updateItems();
	}

	/**
	 * Move the selected item down.
	 */
	public void moveDown() {
		if (getSelectedItem() == null) {
			return;
		}
		int indexOf = this.items.indexOf(getSelectedItem());
		// The last item stays in place. Index -1 is not caught here, so swap would fail if the
		// item is missing.
		if (indexOf >= this.items.size() - 1) {
			return;
		}
		Collections.swap(items, indexOf, indexOf + 1);
		this.updateItems();
	}

	/**
	 * sets items in the List box and updates them
	 * 
	 * @param items
	 */
	public void setItems(List<ListBoxItem<T>> items) {
		this.items = items;
		selectedItem = null;
		selectedContainer = null;
		this.updateItems();
	}

	/**
	 * returns items from the List
	 * 
	 * @return
	 */
	public List<ListBoxItem<T>> getItems() {
		return items;
	}

	/**
	 * Sort the items array - comparing them by there Text
	 */
	public void sortItems() {
		Collections.sort(items, new Comparator<ListBoxItem<T>>() {

			public int compare(ListBoxItem<T> element1,
					ListBoxItem<T> element2) {
				// The order is case sensitive because String.compareTo is used, and a null text
				// throws.
				return (element1.getText().compareTo(element2.getText()));
			}

		});

		this.updateItems();
	}

	protected boolean isItemLocked(T data) {
		return false;
	}

	protected void handleClickOnLock(T data) {
	}

	public void turnOnLocks() {
		this.locksOn = true;
	}

	public void turnOffLocks() {
		this.locksOn = false;
	}
}
