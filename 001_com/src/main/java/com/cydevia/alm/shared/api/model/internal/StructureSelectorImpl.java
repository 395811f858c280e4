/*
 * Maps testRecord and named lookups onto StructureEnum and forwards them to byEnum. byString uses
 * Enum.valueOf, so a name must match a constant exactly, or IllegalArgumentException is thrown.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.cydevia.alm.shared.api.model.StructureEnum;
import com.cydevia.alm.shared.api.model.StructureSelector;

import org.jetbrains.annotations.NotNull;

public abstract class StructureSelectorImpl<T> implements StructureSelector<T> {

    @Override
    @NotNull
    public T testRecord() {
        return byEnum(StructureEnum.TestRecord);
    }

    @Override
    @NotNull
    public T byString(final @NotNull String structure) {
        return byEnum(StructureEnum.valueOf(structure));
    }

}
