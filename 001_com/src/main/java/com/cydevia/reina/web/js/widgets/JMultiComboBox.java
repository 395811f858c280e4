/*
 * Keeps a multi-selection over the inherited combo items by drawing a checkbox beside each item
 * that has non-null data, and shows the chosen texts, comma-joined, in the combo textbox. Checkbox
 * clicks go through changeCallback into handleCheckboxChange, which rebuilds selectedItems from
 * checkbox state. Programmatic selection goes the other way: setSelectedValues or an item click
 * fills selectedItems, then updateCheckboxes pushes that state into the checkboxes. The
 * ignoreChekboxChange flag keeps the second path from feeding back into the first.
 */
package com.cydevia.reina.web.js.widgets;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JavaScript implementation of multi-Combo box
 * 
 * 
 */
public class JMultiComboBox extends JComboBox<String> {
	/**
	 * Maps an item's data value to its checkbox, so items with the same value share one checkbox;
	 * insertion order follows first render.
	 */
	private LinkedHashMap<String, JSCheckBox> itemCheckBoxes = new LinkedHashMap<String, JSCheckBox>();
	private List<ComboBoxItem<String>> selectedItems = new ArrayList<ComboBoxItem<String>>();

	/**
	 * A leading item whose data is null counts as the "all" entry: it gets no checkbox and its
	 * text is shown when nothing is selected.
	 */
	private ComboBoxItem<String> allItem = null;

	// set while the checkboxes are updated programmatically
	private boolean ignoreChekboxChange;
	/**
	 * Skips the rebuild while updateCheckboxes is setting checkboxes, but still notifies the
	 * external listener on every checkbox change.
	 */
	private IJSCallback changeCallback = new IJSCallback() {
		public void callBack() {
			if (!ignoreChekboxChange) {
				handleCheckboxChange();
			}
			if (itemsChangedCallback != null) {
				itemsChangedCallback.callBack();
			}
		}
	};
	@Nullable
	private IJSCallback itemsChangedCallback;

	public JMultiComboBox(List<ComboBoxItem<String>> items, int width,
			boolean editable, boolean editValueMode) {
		super(null, items, width, editable, editValueMode);
		// Only the first item is checked for null data, so a null-data item in any other position
		// never becomes allItem.
		if (!items.isEmpty() && items.get(0).getData() == null) {
			allItem = items.get(0);
		}
	}

	public void setItemsChangedCallback(@Nullable IJSCallback itemsChangedCallback) {
		this.itemsChangedCallback = itemsChangedCallback;
	}

	protected void handleCheckboxChange() {
		// Rebuilds in getItems order, not click order; with items [All, a, b], checking b and then
		// a yields [a, b] and the text "A, B".
		selectedItems.clear();
		List<? extends Item<String>> items = getItems();
		for (Item<String> next : items) {
			ComboBoxItem<String> item = (ComboBoxItem<String>) next;
			String value = item.getData();
			if (value != null) {
				JSCheckBox checkBox = itemCheckBoxes.get(value);
				if (checkBox != null && checkBox.isChecked()) {
					selectedItems.add(item);
				}
			}
		}

		updateComboText();
	}

	private void updateComboText() {
		String result = "";
		// With no selection and no allItem, the text falls back to the empty string.
		if (!selectedItems.isEmpty()) {
			Iterator<ComboBoxItem<String>> iterator = selectedItems.iterator();
			while (iterator.hasNext()) {
				ComboBoxItem<String> item = iterator.next();
				result = result + item.getText();
				if (iterator.hasNext()) {
					result = result + ", ";
				}
			}
		} else if (allItem != null) {
			result = allItem.getText();
		}

		// strip line breaks from the displayed text
		result = result.replace("\n", "");

		textbox.setValue(result);
		setTooltip(result);
	}

	/**
	 * These no-op overrides keep the base combo from overwriting the textbox, which is driven only
	 * by updateComboText.
	 */
	@Override
	protected void updateAfterSelect(ComboBoxItem<String> selectedItem,
			int textWidth) {
		// nothing
	}

	@Override
	public void setValue(String value) {
		// nothing
	}

	@Override
	protected void renderItemIcon(IHTMLJsBuilder builder,
			ComboBoxItem<String> item) {
		if (item.getData() == null) {
			return;
		}

		// The checkbox is created once, on first render, with its checked state taken from
		// isSelected; later renders reuse the cached instance.
		JSCheckBox checkBox = itemCheckBoxes.get(item.getData());
		if (checkBox == null) {
			checkBox = new JSCheckBox(null, isSelected(item), false);
			// Cancels event bubbling on the checkbox and registers it as a child, so it is managed
			// with the widget's own children.
			checkBox.setCancelBubble(true);
			itemCheckBoxes.put(item.getData(), checkBox);
			registerChild(checkBox);
			checkBox.setValueChangedCallback(changeCallback);
		}
		checkBox.render(builder);
	}

	@Override
	protected void handleTextboxChange() {
		// nothing
	}

	@Override
	protected void handleItemClick(ComboBoxItem<String> item) {
		// A plain item click replaces the whole selection with that single item; clicking the
		// null-data "all" item clears it.
		selectedItems.clear();
		if (item.getData() != null) {
			selectedItems.add(item);
		}
		updateCheckboxes();
	}

	/**
	 * sets <code>selected</code> property for checkboxes according to
	 * selectedItems
	 */
	public void updateCheckboxes() {
		try {
			// The flag is reset in finally, so an exception from setChecked cannot leave checkbox
			// changes permanently ignored.
			ignoreChekboxChange = true;

			Collection<String> selectedValues = getSelectedValues();
			Set<String> values = itemCheckBoxes.keySet();
			for (String value : values) {
				JSCheckBox checkBox = itemCheckBoxes.get(value);
				if (checkBox != null) {
					checkBox.setChecked(selectedValues.contains(value));
				}
			}
		} finally {
			ignoreChekboxChange = false;
		}
		updateComboText();
	}

	protected boolean isSelected(ComboBoxItem<String> item) {
		return selectedItems.contains(item);
	}

	@NotNull
	public Collection<String> getSelectedValues() {
		// Returns a new list in selectedItems order; an empty selection gives an empty list, not
		// null.
		Collection<String> values = new ArrayList<String>();
		Iterator<ComboBoxItem<String>> iterator = selectedItems.iterator();
		while (iterator.hasNext()) {
			ComboBoxItem<String> item = iterator.next();
			values.add(item.getData());
		}
		return values;
	}

	public void setSelectedValues(Collection<String> values) {
		selectedItems.clear();
		for (Item<String> next : getItems()) {
			ComboBoxItem<String> item = (ComboBoxItem<String>) next;
			// Matches on item data via contains, so a values entry with no matching item is
			// ignored, and a null entry can select the "all" item.
			if (values.contains(item.getData())) {
				selectedItems.add(item);
			}
		}

		updateCheckboxes();
	}
}
