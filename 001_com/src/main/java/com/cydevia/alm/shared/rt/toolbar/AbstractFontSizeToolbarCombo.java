/*
 * Wraps a font-size combo that is created on the first request for its widget and filled with the
 * items FontSizeAction supplies. A user's choice is turned back into a size and passed to the
 * subclass's select. update pushes the action's current size into the combo under a guard flag, so
 * that selecting the item in code does not call select again.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.actions.FontSizeAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFontSizeToolbarCombo {

    public static final String DEBUG_ID = "cydevia-RTE-toolbar-fontSize-id";

    private SharedCombo<SharedItem> combo;
    /**
     * True only while update selects an item itself; the selection handler returns early in that
     * case.
     */
    private boolean ignoreSelect;

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (null == combo) {
            combo = (SharedCombo<SharedItem>) context.create().input().combo()
                    .setPrompt("")
                    .neverShowFilter()
                    .neverFocusOnClose()
                    .setStylePrimaryName("cydevia-dle-toolbar-FontSize-combo");
            combo.addStyleName("cydevia-dle-toolbar-combo");
            combo.ensureDebugId(DEBUG_ID).setEnabled(false);
            combo.setItems(FontSizeAction.getAllItems());
            combo.addSelectionChangedHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    if (ignoreSelect) {
                        return;
                    }
                    SharedItem selectedItem = combo.getSelectedItem();
                    // With no item selected there is no size to apply, so the handler does
                    // nothing.
                    if (selectedItem != null) {
                        select(FontSizeAction.getValue(selectedItem));
                    }
                }

            });
        }
        return combo;
    }

    public boolean handleShortcut(@NotNull SharedEvent event) {
        return false;
    }

    protected void update(@NotNull GenericFormattingAction<Integer> action) {
        combo.close();
        combo.setEnabled(action.isEnabled());
        SharedItem uptodateItem = FontSizeAction.getItem(action.getValue());
        // The finally block clears the flag even if combo.select throws; a flag left set would
        // make the handler ignore every later user choice.
        try {
            ignoreSelect = true;
            combo.select(uptodateItem);
        } finally {
            ignoreSelect = false;
        }
    }

    protected abstract void select(@Nullable Integer value);

}
