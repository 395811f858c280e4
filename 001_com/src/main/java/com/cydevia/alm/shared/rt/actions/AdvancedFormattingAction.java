/*
 * Formatting action that can also report, for a given event context, which rich-text parts it
 * removes and which parts it creates.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public interface AdvancedFormattingAction extends FormattingAction {

    @NotNull
    ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForRemove(@NotNull CommonEventContextWithParts context);

    @NotNull
    ReadOnlyStrictList<? extends CommonRichTextPart> getCreatedParts(@NotNull CommonEventContextWithParts context);

}
