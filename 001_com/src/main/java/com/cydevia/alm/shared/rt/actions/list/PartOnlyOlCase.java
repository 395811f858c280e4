/*
 * For a selection of one ordered list, asking for an ordered list removes the list. Asking for an
 * unordered list switches the type through ListTypeSwitcher, which needs a non-null selection
 * range.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Case handles selection with selected only one OL list without children
 */
class PartOnlyOlCase extends OnlyOlCase implements PartListCase {

    @NotNull
    private CommonSelectionWithParts selection;

    public PartOnlyOlCase(@NotNull CommonSelectionWithParts selection) {
        this.selection = selection;
    }

    @NotNull
    @Override
    public CommonCommand createCommand(boolean ordered) {
        // Requesting the kind the list already has toggles the list off.
        if (ordered) {
            return PartListOperationImpl.getRemoveListCommand();
        } else {
            return ListTypeSwitcher.createDleCommand(ObjectUtils.notNull(this.selection.getRange()), true);
        }
    }

}
