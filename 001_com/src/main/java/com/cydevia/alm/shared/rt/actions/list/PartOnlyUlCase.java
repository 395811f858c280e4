/*
 * For a selection of one unordered list, asking for an unordered list removes the list. Asking for
 * an ordered list switches the type through ListTypeSwitcher, which needs a non-null selection
 * range.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Case handles selection with selected only one UL list without children
 */
class PartOnlyUlCase extends OnlyUlCase implements PartListCase {

    @NotNull
    private CommonSelectionWithParts selection;

    public PartOnlyUlCase(@NotNull CommonSelectionWithParts selection) {
        this.selection = selection;
    }

    @NotNull
    @Override
    public CommonCommand createCommand(boolean ordered) {
        // Requesting the kind the list already has toggles the list off.
        if (ordered) {
            return ListTypeSwitcher.createDleCommand(ObjectUtils.notNull(this.selection.getRange()), false);
        } else {
            return PartListOperationImpl.getRemoveListCommand();
        }
    }

}
