/*
 * Concrete remove-formatting button: it passes its icon, localized tooltip and debug id to
 * RemoveFormattingToolbarButton, sets the remove-formatting shortcut, and builds the command that
 * runs over the collected parts.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.commands.RemoveFormattingCommand;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class RemoveFormattingButton extends RemoveFormattingToolbarButton {

    public RemoveFormattingButton(@NotNull CommonModel model) {
        super(model,
                "/cydevia/ria/images/dle/remove_formatting.png",
                model.getUiContext().localization().getString("richtext.toolbar.removeFormat.tooltip"),
                "cydevia-DLE-toolbar-remove-formatting-debug-id");
        // The shortcut is set after super returns because that constructor takes no shortcut
        // argument.
        setShortcut(Shortcuts.removeFormating);
    }

    @Override
    @NotNull
    protected CommonCommand createCommand(@NotNull ImmutableStrictList<EditablePart> parts, CommonEventContextWithParts eventContext) {
        // The command gets the selection range and the already filtered parts; ObjectUtils.notNull
        // is applied to the range, so a selection without a range is not expected here.
        return new RemoveFormattingCommand(ObjectUtils.notNull(eventContext.getSelection().getRange()), parts);
    }

}
