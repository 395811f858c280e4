/*
 * Adapts a JSEnumOption to the EnumOption interface by passing each getter through to the wrapped
 * object; nothing is copied or cached, so values follow the wrapped option.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.portal.shared.JSEnumOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumOptionImpl implements EnumOption{
    private JSEnumOption enumOption;

    /**
     * Private no-argument constructor kept for serialization; it leaves the wrapped option null.
     */
    @SuppressWarnings("unused")
	private EnumOptionImpl(){}

    public EnumOptionImpl(@NotNull JSEnumOption enumOption){
        this.enumOption = enumOption;
    }

    @Override
    @NotNull
    public String getId() {
        return enumOption.getId();
    }

    @Override
    @NotNull
    public String getLabel() {
        return enumOption.getLabel();
    }

    @Override
    @NotNull
    public String getIcon() {
        // The icon is taken from the wrapped option's icon URL.
        return enumOption.getIconUrl();
    }

    @Override
    @Nullable
    public String getDescription() {
        return enumOption.getDescription();
    }
}
