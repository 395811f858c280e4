/*
 * Drives the toolbar's style drop-down and the keyboard shortcuts for normal text and three
 * heading styles. getUiProxy builds the combo lazily and fills it with every style item from
 * CommonStyleAction. It scans those items once to pick the shortcut targets, so it must run before
 * update, which uses the combo directly. A user selection or a shortcut turns the chosen item into
 * a command executed on the model's command stack with focus. update mirrors the current style
 * back into the combo with isListening off, so that this programmatic selection issues no command.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.dle.actions.CommonStyleAction;
import com.cydevia.alm.shared.dle.actions.StyleComboItem;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedCombo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StyleToolbarCombo implements RichTextToolbarItem<CommonEventContextWithParts>
{
    public static final String DEBUG_ID = "cydevia-toolbar-style-combo-id";
    /**
     * Created on the first getUiProxy call and reused afterwards.
     */
    private SharedCombo<StyleComboItem> combo;
    private final CommonModel model;
    /**
     * Gate for the selection handler; it is false only while update changes the combo's items and
     * selection.
     */
    private boolean isListening;
    private StyleComboItem styleNormalItem;
    private StyleComboItem styleHeading1Item;
    private StyleComboItem styleHeading2Item;
    private StyleComboItem styleHeading3Item;
    /**
     * The full style list as first loaded; update rebuilds from it, so at most one extra item is
     * ever appended.
     */
    private ImmutableStrictList<StyleComboItem> originalItems;

    public StyleToolbarCombo(@NotNull CommonModel model)
    {
        this.model = model;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context)
    {
        if (combo == null) {
            combo = context.create().input().combo().setStylePrimaryName("cydevia-toolbar-Style-combo");
            combo.emptySelectionIsProhibited().neverFocusOnClose().neverShowFilter();
            combo.addStyleName("cydevia-dle-toolbar-combo");
            combo.ensureDebugId(DEBUG_ID).setEnabled(false);

            originalItems = CommonStyleAction.getAllItems(model);
            combo.setItems(originalItems);
            fillStylesForShortcuts();

            combo.addSelectionChangedHandler(new SharedEventHandler()
            {

                @Override
                public void handle(@Nullable SharedEvent event)
                {
                    if (isListening) {
                        final StyleComboItem selectedItem = combo.getSelectedItem();
                        if (selectedItem != null) {
                            model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>()
                            {
                                @Override
                                public void run(@NotNull CommonEventContextWithParts context)
                                {
                                    model.getCommandStack().executeCommand(createCommand(selectedItem));
                                }
                            });
                        }
                    }
                }

            });

        }
        // Set on every call, including those that reuse the existing combo.
        isListening = true;

        return combo;
    }
    
    private void fillStylesForShortcuts()
    {
        // Level 2 maps to heading 1, 3 to heading 2 and 4 to heading 3, and other levels get no
        // shortcut. For items [normal, level 2, level 3, level 4, level 5] the loop stops at index
        // 3 once all four slots are filled. A later item of the same kind replaces an earlier one
        // only while the loop is still running.
        for (int i = 0; i < originalItems.size(); i++) {
            if (originalItems.get(i).isNormal()) {
                styleNormalItem = originalItems.get(i);
            } else {
                switch (originalItems.get(i).getLevel()) {
                case 2:
                    styleHeading1Item = originalItems.get(i);
                    break;
                case 3:
                    styleHeading2Item = originalItems.get(i);
                    break;
                case 4:
                    styleHeading3Item = originalItems.get(i);
                    break;
                }
            }
            if (styleNormalItem != null && styleHeading1Item != null && styleHeading2Item != null && styleHeading3Item != null) {
                break;
            }
        }
    }

    @Override
    public void update(@NotNull CommonEventContextWithParts eventContext)
    {
        // Any open drop-down is closed before its items may be replaced.
        combo.close();

        CommonStyleAction styleAction = new CommonStyleAction(model, eventContext);
        combo.setEnabled(styleAction.isEnabled());

        StyleComboItem uptodateItem = styleAction.getSelectedItem();
        try {
            isListening = false;
            // With no current style, the original list is restored, dropping any appended item,
            // and the first entry is selected.
            if (uptodateItem == null) {
                combo.setItems(originalItems);

                combo.selectByIndex(0);
            } else {
                if (!combo.containsItem(uptodateItem)) {
                    // The copy is made from originalItems, not from the combo's current items, so
                    // an earlier extra entry is replaced rather than kept: with originals [A, B],
                    // an earlier extra X and a new style Y, the combo becomes [A, B, Y].
                    StrictListImpl<StyleComboItem> newItems = new StrictListImpl<StyleComboItem>(originalItems);
                    newItems.add(uptodateItem);
                    combo.setItems(newItems.toImmutable());
                }
                combo.select(uptodateItem);
            }
        } finally {
            // Listening is restored even if setting the items or selecting throws.
            isListening = true;
        }
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event)
    {
        // Shortcuts are tested in this order. A match is consumed and reported as handled even
        // when its style item was never found, in which case changeStyle does nothing.
        if (Shortcuts.styleNormal.is(event)) {
            event.preventDefault();
            changeStyle(styleNormalItem);
            return true;
        }

        if (Shortcuts.styleHeading1.is(event)) {
            event.preventDefault();
            changeStyle(styleHeading1Item);
            return true;
        }

        if (Shortcuts.styleHeading2.is(event)) {
            event.preventDefault();
            changeStyle(styleHeading2Item);
            return true;
        }

        if (Shortcuts.styleHeading3.is(event)) {
            event.preventDefault();
            changeStyle(styleHeading3Item);
            return true;
        }
        return false;
    }
    
    private void changeStyle(@Nullable StyleComboItem itemFromShortcut)
    {
        // The command is skipped when the item is missing or already selected, so a repeated
        // shortcut adds nothing to the command stack.
        if (itemFromShortcut != null && !itemFromShortcut.equals(combo.getSelectedItem())) {
            model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>()
            {
                @Override
                public void run(@NotNull CommonEventContextWithParts context)
                {
                    model.getCommandStack().executeCommand(createCommand(itemFromShortcut));
                }
            });
        }
    }

    @NotNull
    private CommonCommand createCommand(StyleComboItem selectedItem)
    {
        return CommonStyleAction.createCommand(model, selectedItem);
    }

}
