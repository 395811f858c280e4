/*
 * One method per modifier key, each returning T so calls chain.
 */
package com.cydevia.alm.shared.widget.shortcuts;

import org.jetbrains.annotations.NotNull;

public interface SharedMetaKeysBuilder<T>
{
    @NotNull
    T alt();

    @NotNull
    T ctrl();

    @NotNull
    T meta();

    @NotNull
    T shift();
}
