/*
 * One raw macro parameter: a non-null name and a possibly null string value.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlainMacroParameter {
    @NotNull
    String getName();

    @Nullable
    String getValue();
}
