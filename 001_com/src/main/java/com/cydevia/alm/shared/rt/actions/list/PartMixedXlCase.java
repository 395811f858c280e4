package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Case which handles switch list type for selection containing mixed UL and OL lists in DLE
 */
class PartMixedXlCase extends MixedXlCase implements PartListCase {

    private CommonSelectionWithParts selection;

    public PartMixedXlCase(@NotNull CommonSelectionWithParts selection) {
        this.selection = selection;
    }

    @NotNull
    @Override
    public CommonCommand createCommand(boolean ordered) {
        // The flag is inverted, so a request for ordered passes false to the switcher, and the
        // other way round.
        return ListTypeSwitcher.createDleCommand(ObjectUtils.notNull(selection.getRange()), !ordered);
    }

}
