/*
 * Handles key-down events for image parts with the base handler's behaviour, except that it
 * supplies no ranges for delete or backspace.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public class ImagePartKeyDownHandler extends PartKeyDownHandlerBase {

    public ImagePartKeyDownHandler(
        @NotNull SharedEvent event,
        @NotNull HtmlRange selectedRange,
        @NotNull EditablePart part,
        @NotNull CommandStackFacade commandStack) {
        super(event, selectedRange, part, commandStack);
    }

    /**
     * An image exposes no text ranges to remove, so the shared empty immutable list is returned;
     * callers must not add to it.
     */
    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
        return ImmutableStrictList.EMPTY;
    }
}
