/*
 * One row of a field mapping: a source value and the target value it maps to.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface FieldMappingItem extends IsSerializable, Serializable {
    @NotNull String getFromValue();
    @NotNull String getToValue();
}
