/*
 * Lets the user choose which field drives prioritization from a combo box filled with the model's
 * allowed keys. The constructor records the field id in effect at that moment and builds the whole
 * dialog right away, so show can be called next. Pressing OK writes the chosen id back to the
 * model only when it differs from the recorded one. The cancel button has no handler and leaves
 * the model untouched.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationChangeFieldDialog
{
    @NotNull
    private final UiContext context;
    private SharedDialog dialog;
    @NotNull
    private final PrioritizationModel model;
    private SharedCombo comboBox;
    private final String oldPrioritizationFieldId;

    public PrioritizationChangeFieldDialog(UiContext context, @NotNull PrioritizationModel model) {
        this.context = context;
        this.model = model;
        // Captured once: both the preselection and the OK comparison use this snapshot, not the
        // model's value at click time.
        this.oldPrioritizationFieldId = model.getPrioritizationFieldId();
        createDialog();
    }

    private void createDialog() {
        String title = context.localization().getString("prioritization.sidebar.changeField");
        dialog = context.create().composite().dialog().title(title).setWidth(300).setResizeable(false);
        createControlButtons();
        createFieldSelection();
    }

    private void createControlButtons() {
        dialog.addButton(context.localization().getString("definition.ok"), true).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // The handler is registered before createFieldSelection assigns comboBox, hence
                // the guard.
                if (comboBox != null) {
                    // createFieldSelection only ever adds SharedItemImplWithId items, which is
                    // what makes this cast hold.
                    String selectedFieldId = ObjectUtils.notNull((SharedItemImplWithId) comboBox.getSelectedItem()).getId();
                    if (!selectedFieldId.equals(oldPrioritizationFieldId)) {
                        model.setPrioritizationFieldId(selectedFieldId);
                    }
                }
            }
        });
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    private void createFieldSelection() {
        comboBox = context.create().input().combo();
        List<SharedItem> values = new ArrayList<SharedItem>();
        // If the old field id is not among the allowed keys, or the map is empty, the index stays
        // 0 and the first entry, if there is one, is preselected.
        int selectedIndex = 0;
        int i = 0;
        // The entry order of getAllowedKeys sets both the list order and the index counted in i.
        for (Map.Entry<String, String> component : model.getAllowedKeys().entrySet()) {
            String id = component.getKey();
            String label = component.getValue();
            if (id.equals(oldPrioritizationFieldId)) {
                selectedIndex = i;
            }
            values.add(new SharedItemImplWithId(id, label));
            i++;
        }
        ImmutableStrictList<SharedItem> items = new ImmutableStrictList<>(values);

        comboBox.setItems(items);
        comboBox.selectByIndex(selectedIndex);
        dialog.setContent(comboBox);
    }
    
    public void show() {
        dialog.show(null);
    }
}
