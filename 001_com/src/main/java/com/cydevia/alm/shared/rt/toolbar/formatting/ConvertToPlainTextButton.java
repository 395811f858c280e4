/*
 * Remove-formatting popup button that converts text to plain text. Given a list of editable parts,
 * it returns a ConvertToPlainTextCommand over that list and ignores the event context.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.commands.ConvertToPlainTextCommand;

import org.jetbrains.annotations.NotNull;

public class ConvertToPlainTextButton extends RemoveFormattingToolbarPopupButton {
    public ConvertToPlainTextButton(@NotNull CommonModel model) {
        super(model, "/cydevia/ria/images/dle/convert_to_plain_text.png",
                model.getUiContext().localization().getString("richtext.toolbar.convertToPlainText.tooltip"),
                "cydevia-DLE-toolbar-convert-to-plain-text-debug-id");
    }

    @Override
    protected @NotNull CommonCommand createCommand(@NotNull ImmutableStrictList<EditablePart> parts, CommonEventContextWithParts eventContext) {
        return new ConvertToPlainTextCommand(parts);
    }
}
