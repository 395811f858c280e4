/*
 * Saved selection that can be reapplied to an editor context on restore.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public interface CommonSelectionState {
    void restore(@NotNull CommonEventContextWithParts editor);
}
