/*
 * Ties a two-item direction combo to one SortingFieldImpl at a time. The constructor builds
 * ascending and descending items, a combo that starts disabled and a horizontal panel holding a
 * localized label and the combo. handleSelection records the current field, enables the combo only
 * for a non-null field and selects the item matching its direction. A user change in the combo
 * writes the direction back through setDescending, which also swaps the field's icon if its widget
 * exists.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This encapsulates component that allows user to choose sort order of field.
 */
public final class SortingFieldDirectionUi
{
    public static final String COMBO_CLASS_NAME = "cydevia-rpe-SortingParameterEditor-sortDirectionCombo";

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedItemImpl ascendingItem;

    @NotNull
    private final SharedItemImpl descendingItem;

    @NotNull
    private final SharedCombo<SharedItem> combo;

    @NotNull
    private final SharedPanel panel;

    /**
     * Field currently being edited; while it is null, combo changes are ignored by
     * handleChangeInCombo.
     */
    private SortingFieldImpl selected;

    public SortingFieldDirectionUi(@NotNull final UiContext context)
    {
        this.context = context;
        // These two instances must exist before setUpCombo puts them in the combo, because
        // handleChangeInCombo and handleSelection compare against them by identity.
        this.ascendingItem = createComboItem(false);
        this.descendingItem = createComboItem(true);
        this.combo = context.create().input().combo();
        this.panel = context.create().composite().horizontalPanel();

        setUpCombo();
        setUpPanel();
    }

    private @NotNull SharedItemImpl createComboItem(final boolean isDescending)
    {
        return new SharedItemImpl<>(SortingFieldImpl.getDirectionLabel(context.localization(), isDescending)).setIcon(SortingFieldImpl.getIconUrl(isDescending));
    }

    private void setUpCombo()
    {
        // The combo is disabled until handleSelection receives a non-null field.
        this.combo.setEnabled(false).emptySelectionIsProhibited()
            .setItems(new ImmutableStrictList<SharedItemImpl>(ascendingItem, descendingItem))
            .addStyleName(COMBO_CLASS_NAME).addSelectionChangedHandler(new SharedEventHandler()
            {
                @Override
                public void handle(@Nullable SharedEvent event)
                {
                    handleChangeInCombo();
                }
            });
    }

    private void handleChangeInCombo()
    {
        if (selected == null)
        {
            return;
        }
        // Uses an identity test against descendingItem, so any other selection, including the
        // ascending item, sets descending to false.
        selected.setDescending(descendingItem == this.combo.getSelectedItem());
    }

    private void setUpPanel()
    {
        this.panel.addStyleName("cydevia-rpe-SortingParameterEditor-sortDirectionPanel");
        // The label text is the localized "sortDirection" string with a colon appended.
        this.panel.add(this.context.create().simple().label(this.context.localization().getString("dialog.customizeVisibleColumns.label.sortDirection")+":")
                .setStylePrimaryName("cydevia-rpe-SortingParameterEditor-sortDirectionLabel"));
        this.panel.add(this.combo);
    }

    public @NotNull SharedWidget getWidget()
    {
        return panel;
    }

    public void handleSelection(@Nullable final SortingFieldImpl field)
    {
        // Assigned before select() is called, so if the selection-changed handler fires, it acts
        // on the new field and writes back the direction that field already has.
        this.selected = field;

        combo.setEnabled(field != null);
        // With a null field the disabled combo is reset to the ascending item.
        combo.select(field != null && field.descending() ? descendingItem : ascendingItem);
    }
}
