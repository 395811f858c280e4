/*
 * Read-only view of one enumeration option: a required id plus optional label, icon and
 * description; marked deprecated.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public interface EnumOption extends IsSerializable, Serializable {
    @NotNull String getId();
    @Nullable String getLabel();
    @Nullable String getIcon();
    @Nullable String getDescription();
}
