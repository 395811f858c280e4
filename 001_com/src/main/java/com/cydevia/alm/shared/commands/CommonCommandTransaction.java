/*
 * Passed to a command's execute phase: gives the event context and records each part the command
 * creates, so undo can remove it later.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public interface CommonCommandTransaction<T extends CommonEventContextWithParts> {

    @NotNull
    T getEventContext();

    void partCreated(@NotNull final CommonRichTextPart part);

}
