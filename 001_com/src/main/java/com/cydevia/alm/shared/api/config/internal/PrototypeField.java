/*
 * Describes one field available on a work item type: id, label, optional tooltip and two type
 * flags.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PrototypeField {
    @NotNull String getId();
    @NotNull String getLabel();
    @Nullable String getTooltip();
    boolean isEnum();
    boolean isTestStepsType();
}
