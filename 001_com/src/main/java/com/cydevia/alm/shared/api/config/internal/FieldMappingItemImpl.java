/*
 * Adapts a JSFieldMappingItem to FieldMappingItem, reading both values from the wrapped item on
 * each call.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.portal.shared.JSFieldMappingItem;

import org.jetbrains.annotations.NotNull;

public class FieldMappingItemImpl implements FieldMappingItem{
    private JSFieldMappingItem item;

    /**
     * Private no-argument constructor for serialization; it leaves the wrapped item null.
     */
    @SuppressWarnings("unused")
	private FieldMappingItemImpl(){}

    public FieldMappingItemImpl(@NotNull JSFieldMappingItem item){
        this.item = item;
    }

    @NotNull
    @Override
    public String getFromValue() {
        return item.getFromValue();
    }

    @NotNull
    @Override
    public String getToValue() {
        return item.getToValue();
    }
}
