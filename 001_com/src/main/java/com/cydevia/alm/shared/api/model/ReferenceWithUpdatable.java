/*
 * Gives a writable counterpart of a referenced model entity, obtained within the given write
 * transaction.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.transaction.WriteTransaction;

import org.jetbrains.annotations.NotNull;

public interface ReferenceWithUpdatable<U extends ModelEntity> {

    @NotNull
    U getUpdatable(@NotNull WriteTransaction transaction);
}
