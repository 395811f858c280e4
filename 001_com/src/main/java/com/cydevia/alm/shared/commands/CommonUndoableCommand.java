/*
 * Command contract for reversing and reapplying an edit against a given event context.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public interface CommonUndoableCommand<C extends CommonEventContextWithParts> {
    void undo(@NotNull C context);
    void redo(@NotNull C context);
}
