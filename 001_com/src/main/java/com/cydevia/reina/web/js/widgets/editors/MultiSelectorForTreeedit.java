/*
 * A multi-value list editor shown as a combo box whose dropdown items carry check boxes. Checking
 * or unchecking an item edits the model's list in place through its added and removed flags,
 * rather than rebuilding the list. convertAllowedValues builds the dropdown items, and the inner
 * combo lazily creates one check box per item. checkboxChanged applies each click to the model and
 * fires a data change. The text box always shows the comma-joined labels of the items not flagged
 * removed, recomputed by updateValue. createModel must run before render, because it creates both
 * the model and the combo.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiSelectorForTreeedit extends JSSingleEditor<List<IJSListItem>> {
	/**
	 * One check box per item data, created on the first render of that item and reused afterwards.
	 * Lookups rely on the item's equals and hashCode, and dataChanged2 walks these keys to resync
	 * the checked states.
	 */
	private HashMap<IJSListItem, JSCheckBox> itemCheckBoxes;

	/**
	 * Holds the change callback of each check box, stored under the same key as in itemCheckBoxes
	 * when the check box is created.
	 */
	private HashMap<IJSListItem, IJSCallback> itemChangeCallbacks;

	/**
	 * Combo box whose items are rendered with check boxes and whose text shows the checked items.
	 */
	private class MyComboBox extends JComboBox<IJSListItem> {
		private MyComboBox(String name, List<? extends JComboBox.Item<IJSListItem>> items, int width, boolean editable, boolean editValueMode) {
			super(name, items, width, editable, editValueMode);
		}

		@Override
		protected void renderItemIcon(IHTMLJsBuilder builder, final JComboBox.ComboBoxItem<IJSListItem> item) {
			// Items without data, such as a data-less special item, get no check box.
			if (item.getData() == null) {
				return;
			}
			JSCheckBox checkBox = itemCheckBoxes.get(item.getData());
			if (checkBox == null) {
				// The initial checked state comes from the model via isSelected; afterwards it is
				// kept in sync by checkboxChanged and dataChanged2.
				checkBox = new JSCheckBox(null, isSelected(item.getData()), false);
				checkBox.setCancelBubble(true);
				itemCheckBoxes.put(item.getData(), checkBox);
				registerChild(checkBox);

				IJSCallback callback = new IJSCallback() {
					public void callBack() {
						checkboxChanged(item.getData());
					}
				};
				itemChangeCallbacks.put(item.getData(), callback);
				checkBox.setValueChangedCallback(callback);
			}
			checkBox.render(builder);
		}

		/**
		 * Writes straight to the text box, because setValue below is overridden to do nothing;
		 * updateValue uses this to show the checked labels.
		 */
		protected void mySetValue(String value) {
			textbox.setValue(value);
		}

		@Override
		protected void handleTextboxChange() {
			// typed text is ignored
		}

		@Override
		protected void updateAfterSelect(ComboBoxItem<IJSListItem> selectedItem, int width) {
			// the text box keeps showing the checked items instead of the selected one
		}

		@Override
		public void setValue(String value) {
			// ignored
		}

		@Override
		protected void handleItemClick(final ComboBoxItem<IJSListItem> item) {
			// just select on click
			select(getItemIndex(item));
		}
	};

	private MyComboBox comboBox;

	/**
	 * Set while checkboxChanged fires its own data change, so that dataChanged2 skips resyncing
	 * for a change this editor has already applied.
	 */
	private boolean ignoreNextDataChanged;

	/** Item always listed first in the dropdown */
	protected JComboBox.ComboBoxItem<IJSListItem> specialItemStart;

	/**
	 * Item order is the special item, then current values that match neither the special item nor
	 * any allowed value, then the allowed values. For example, data [A, X] with allowed values [A,
	 * B] gives [special, X, A, B]. When there are no allowed values, only the special item is
	 * listed.
	 */
	private List<JComboBox.ComboBoxItem<IJSListItem>> convertAllowedValues() {
		IAllowedValues allowedValues = model.getAllowedValues();
		List<JComboBox.ComboBoxItem<IJSListItem>> result = new ArrayList<JComboBox.ComboBoxItem<IJSListItem>>();
		if (specialItemStart != null) {
			result.add(specialItemStart);
		}
		if (allowedValues != null) {
			// current values first
			for (IJSListItem dataElement : model.getData()) {
				if (dataElement == null) {
					continue;
				}
				boolean found = false;
				if (specialItemStart != null) {
					found = dataElement.equals(specialItemStart.getData());
				}
				if (!found) {
					if (allowedValues.get() != null) {
						for (Object allowedElement : allowedValues.get()) {
							if (allowedElement instanceof IJSListItem) {
								// myEquals ignores the added and removed flags, so a current value
								// flagged added still matches its allowed counterpart.
								if (myEquals(dataElement, (IJSListItem) allowedElement)) {
									found = true;
									break;
								}
							}
						}
					}
				}

				if (!found) {
					/*
					 * Current value is missing from the allowed values, so it is listed anyway to stay visible and to be possible to uncheck it
					 */
					IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(dataElement);
					result.add(new JComboBox.ComboBoxItem<IJSListItem>(renderer.getLabel(dataElement), null, renderer.getIconUrl(dataElement), renderer.getTooltip(dataElement),
							dataElement, null));
				}
			}

			// Each allowed value is appended only when handleAllowedValuesLoader returns false.
			if (!handleAllowedValuesLoader(allowedValues, result)) {
				for (IJSUIValue element : allowedValues.get()) {
					IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(element);
					result.add(new JComboBox.ComboBoxItem<IJSListItem>(renderer.getLabel(element), null, renderer.getIconUrl(element), renderer.getTooltip(element),
							(IJSListItem) element, null));
				}
			}

		}
		return result;
	}

	protected void createCombo() {
		itemCheckBoxes = new HashMap<IJSListItem, JSCheckBox>();
		itemChangeCallbacks = new HashMap<IJSListItem, IJSCallback>();

		// Built with width -1 and as non-editable; typed text is ignored by MyComboBox anyway.
		comboBox = new MyComboBox("", convertAllowedValues(), -1, false, false);
		comboBox.addListener(new JComboBox.Listener() {
			public void selectionChanged() {
			}

			public void openChanged() {
				openChanged2();
			}

		});
		// Must come after comboBox is assigned, because updateValue returns early while comboBox
		// is null.
		updateValue();
		registerChild(comboBox);
	}

	@Override
	protected boolean isOpened() {
		if (comboBox != null) {
			if (comboBox.isOpened()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares two items ignoring their added and removed flags.
	 */
	private boolean myEquals(IJSListItem modelItem, IJSListItem otherItem) {
		if (modelItem == null || otherItem == null) {
			return false;
		}
		boolean oldAdded = otherItem.isAdded();
		boolean oldRemoved = otherItem.isRemoved();
		try {
			otherItem.setAdded(modelItem.isAdded());
			otherItem.setRemoved(modelItem.isRemoved());
			return modelItem.equals(otherItem);
		} finally {
			otherItem.setAdded(oldAdded);
			otherItem.setRemoved(oldRemoved);
		}
	}

	/**
	 * Outcomes: when checking an entry flagged removed, the flag is cleared. When unchecking, an
	 * entry flagged added is dropped from the list, and a stored entry is flagged removed. When no
	 * entry matches and the box is checked, a clone flagged added is appended. When no entry
	 * matches and the box is unchecked, nothing changes.
	 */
	private void checkboxChanged(IJSListItem data) {
		JSCheckBox checkBox = itemCheckBoxes.get(data);
		if (checkBox != null) {
			boolean checked = checkBox.isChecked();
			boolean found = false;
			boolean wasChange = false;
			// The loop does not stop at the first match, so every equal entry gets the same
			// treatment.
			for (Iterator<IJSListItem> iterator = model.getData().iterator(); iterator.hasNext();) {
				IJSListItem item = iterator.next();
				/*
				 * Added and removed flags are ignored when comparing; they are used differently here
				 */
				if (myEquals(item, data)) {
					found = true;
					if (checked) {
						// it was previously unchecked, so remove the removed flag
						if (item.isRemoved()) {
							item.setRemoved(false);
							wasChange = true;
						}
					} else {
						// it was previously checked
						if (item.isAdded()) {
							// the item is newly added, so it can be deleted
							iterator.remove();
							wasChange = true;
						} else {
							// set as removed, don't delete
							item.setRemoved(true);
							wasChange = true;
						}
					}
				}
			}
			if (!found) {
				// the item is not in the list at all
				if (checked) {
					// and it should be checked now => add it as an added item
					IJSListItem clone = (IJSListItem) data.myClone();
					clone.setAdded(true);
					model.getData().add(clone);
					wasChange = true;
				}
			}
			if (wasChange) {
				// The label is refreshed directly because the flag below suppresses dataChanged2
				// for this event.
				updateValue();
				ignoreNextDataChanged = true;
				try {
					model.fireDataChanged();
				} finally {
					ignoreNextDataChanged = false;
				}
			}
		}
	}

	protected boolean isSelected(IJSListItem data) {
		if (model != null && model.getData() != null) {
			for (IJSListItem item : model.getData()) {
				// Entries flagged removed count as unchecked.
				if (myEquals(item, data) && !item.isRemoved()) {
					return true;
				}
			}
		}
		return false;
	}

	public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd,
			boolean canRemove, boolean required) {
		// model must be assigned before createCombo, since convertAllowedValues and updateValue
		// read it.
		model = new JSListEditorModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
		addModelListener();
		createCombo();
		return model;
	}

	public void render(IHTMLJsBuilder builder) {
		renderContainerStart(builder);
		// Read-only mode shows the plain rendered list with no combo or check boxes.
		if (model.isReadOnly()) {
			JSRendererFactory.getInstance().render(builder, model.getData(), false, true);
		} else {
			comboBox.render(builder);
		}
		renderContainerEnd(builder);
	}

	@Override
	protected void dataChanged2() {
		if (ignoreNextDataChanged) {
			return;
		}
		super.dataChanged2();
		if (itemCheckBoxes != null) {
			for (IJSListItem item : itemCheckBoxes.keySet()) {
				JSCheckBox checkBox = itemCheckBoxes.get(item);
				checkBox.setChecked(isSelected(item));
			}
		}
		updateValue();
	}

	protected void updateValue() {
		if (comboBox == null || model == null) {
			return;
		}
		// For example, data [A, B(removed), C] gives "A, C", which is also set as the container
		// title.
		String label = "";
		boolean first = true;
		for (IJSListItem item : model.getData()) {
			if (item != null && !item.isRemoved()) {
				if (first) {
					first = false;
				} else {
					label += ", ";
				}
				label += JSRendererFactory.getInstance().getLabel(item);
			}
		}
		comboBox.mySetValue(label);
		if (getContainer() != null) {
			getContainer().setTitle(label);
		}
	}

	@Override
	protected void allowedValuesChanged2() {
		if (comboBox != null) {
			// Rebuilds the dropdown; check boxes already in itemCheckBoxes are reused for equal
			// item data.
			comboBox.setItems(convertAllowedValues());
		}
	}

	@Override
	public String validate() {
		// This editor never reports a validation error.
		return null;
	}
}
