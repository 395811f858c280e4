/*
 * Contract for preparing a command: exposes the event context and lets callers mark rich text
 * parts as changed or removed.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public interface CommonPrepareCommandTransaction<C extends CommonEventContextWithParts> {
    @NotNull C getEventContext();
    void partForChange(@NotNull CommonRichTextPart part);
    void partForRemove(@NotNull CommonRichTextPart part);
}
