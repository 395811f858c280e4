/*
 * Single-value combo editor for a parameter whose options come from its own key-to-label map.
 * loadItems refills the combo from that map with change handling suppressed, then selects the
 * stored value. It adds a not-selected entry when the value is empty or may be empty, and an
 * undefined entry when the stored key is not among the options. updateModel writes the choice back
 * as a one-element list, or as null.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditor;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SingleCustomEnumUi extends AbstractSingleEnumUi<CustomEnumParameterImpl, CustomEnumParameterEditor> {
    public SingleCustomEnumUi(@NotNull CustomEnumParameterEditor editor) {
        super(editor);
    }
    
    @Override
    @NotNull
    protected SharedCombo createCombo(){
    	return super.createCombo().setPrompt("");
    }

    @Override
    public boolean updateModel() {
        SharedItem selectedItem = combo.getSelectedItem();
        // No selection and the not-selected entry both clear the value to null. A selected item
        // that is not a SimpleEnumItem leaves the model unchanged and returns false.
        if (selectedItem == null || selectedItem == notSelectedItem) {
            parameter.values = null;
            return true;
        } else if (selectedItem instanceof SimpleEnumItem) {
            parameter.values = new StrictListImpl<String>(((SimpleEnumItem)selectedItem).getId());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void updateUi() {
        loadItems();
    }

    private void updateUiImpl() {
        if (parameter.isEmptyValue()) {
            addNotSelectedItem();
            combo.selectByIndex(0);
        } else {
            if (parameter.allowNoValue) {
                addNotSelectedItem();
            }
            String currentValue = parameter.values.get(0);
            SharedItem item = createItem(currentValue);
            // A stored key that is missing from the map yields a SimpleEnumItem with a null label.
            // That item is then added as an undefined entry, so the stored value still appears in
            // the combo.
            if (combo.containsItem(item)) {
                combo.select(item);
            } else {
                addAndSelectUndefinedItem(item);
            }
        }
    }
    
    @Override
    public void showProgressIndicator(boolean show) {
        if (show) {
            try {
                // Setting ignoreChange keeps the combo's change handling from reacting to the
                // loading placeholder being put in and selected.
                ignoreChange = true;
                combo.setItems(ParameterEditor.createLoadingItem(context));
                combo.selectByIndex(0);
            } finally {
                ignoreChange = false;
            }
        } else {
            // Hiding the indicator rebuilds the real items from the map, which replaces the
            // loading entry.
            loadItems();
        }
    }

    @Override
    protected void loadItems() {
        try {
            ignoreChange = true;
            combo.setEnabled(!editor.isInheritedParameter());
            StrictList<SharedItem> items = new StrictListImpl<SharedItem>();
            for (Map.Entry<String, String> entry : parameter.enumerations.entrySet()) {
                items.add(new SimpleEnumItem(entry.getKey(), entry.getValue()));
            }
            combo.setItems(items);
            combo.select(null);
            updateUiImpl();
        } finally {
            ignoreChange = false;
        }
    }

    private @NotNull SharedItem createItem(@NotNull String id) {
        String label = parameter.enumerations.get(id);
        return new SimpleEnumItem(id, label);
    }
}
