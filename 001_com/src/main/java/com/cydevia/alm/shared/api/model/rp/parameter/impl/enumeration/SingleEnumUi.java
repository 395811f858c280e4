/*
 * Single-value combo editor whose options are fetched from the server. loadItems shows a loading
 * entry and sends the parameter's request. If the combo is still attached and the parameter
 * accepts the answer, the answer is held and turned into combo items. updateUi reuses the held
 * request while parameter.isCompatible accepts it and otherwise loads again, then selects the
 * stored value and adds or removes the not-selected entry as allowNoValue requires.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.model.eo.EnumOptionReference;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditor;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleEnumUi extends AbstractSingleEnumUi<EnumParameterImpl, EnumParameterEditor> {
	@Nullable
	private SharedEnumOptionsRequest request;

    public SingleEnumUi(@NotNull EnumParameterEditor editor) {
        super(editor);
	}

    @Override
    protected void loadItems() {
    	showProgressIndicator(true);

    	context.service().universalService().initialize(parameter.createRequest(), new RPCCallback<SharedEnumOptionsRequest>() {
			@Override
			public void callback(SharedEnumOptionsRequest result) {
				if (!combo.isStillAttached()) {
					return;
				}
				itemsLoaded(result);
			}
		});
	}

	private void itemsLoaded(@NotNull SharedEnumOptionsRequest result) {
		if (!parameter.isCompatible(result)) {
			return;
		}
		request = result;
		try {
			ignoreChange = true;
	        StrictListImpl<SharedItem> items = new StrictListImpl<SharedItem>(result.result());
			// Example: a required parameter that has a value gets no not-selected entry, while one
			// with allowNoValue or with no value gets that entry at index 0.
			if (parameter.allowNoValue || parameter.isEmptyValue()) {
	        	notSelectedItem = editor.createNewNotSelectedItem();
				items.add(0, notSelectedItem);
			} else {
				notSelectedItem = null;
			}
	        combo.setItems(items.toImmutable());
	        // The request that was just stored passed isCompatible, so updateUi goes on to select
	        // the value rather than loading again.
	        updateUi();
		} finally {
			ignoreChange = false;
		}
	}

    @Override
	public void updateUi() {
		try {
			ignoreChange = true;
			combo.setEnabled(!editor.isInheritedParameter());
			if (!parameter.isCompatible(request)) {
				loadItems();
			} else {
				// With a single entry, that entry is selected whatever the stored value is.
				if (combo.getItems().size() == 1) {
					combo.selectByIndex(0);
				} else {
					updateUiImpl();
				}
			}
		} finally {
			ignoreChange = false;
		}
	}

	private void updateUiImpl() {
		if (parameter.isEmptyValue()) {
			if (notSelectedItem == null) {
				addNotSelectedItem();
			}
			combo.selectByIndex(0);
		} else {
			if (parameter.allowNoValue && notSelectedItem == null) {
				addNotSelectedItem();
			} else if (!parameter.allowNoValue && notSelectedItem != null) {
				removeNotSelectedItem();
			}
			String currentValue = parameter.values.get(0);
            // The stored id serves as both the reference id and the label. If no combo entry
            // matches this item, it is added as an undefined entry so the value still shows.
            SharedEnumOptionItem item = new SharedEnumOptionItem(new EnumOptionReference(currentValue, parameter.getEnumerationReference()), currentValue);
			if (combo.containsItem(item)) {
				combo.select(item);
			} else {
				addAndSelectUndefinedItem(item);
			}
		}
	}

    @Override
    public boolean updateModel() {
        SharedItem selectedItem = combo.getSelectedItem();
        if (selectedItem == null || selectedItem == notSelectedItem) {
            parameter.values = null;
            return true;
        } else if (selectedItem instanceof SharedEnumOptionItem) {
            SharedEnumOptionItem item = (SharedEnumOptionItem)selectedItem;
            parameter.values = new StrictListImpl<String>(item.getReference().id());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showProgressIndicator(boolean show) {
        if (show) {
            try {
                ignoreChange = true;
                combo.setItems(ParameterEditor.createLoadingItem(context));
                combo.selectByIndex(0);
            } finally {
                ignoreChange = false;
            }
        } else if (request != null) {
        	// Rebuilds the combo from the held answer, which replaces the loading entry; before
        	// any answer has arrived, nothing is restored.
        	itemsLoaded(request);
        }
    }
}
