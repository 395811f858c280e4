/*
 * Adapts a JSFieldMapping to the FieldMapping interface. Every getter reads from the wrapped
 * mapping on each call, and the item list, type analyzer and scope getters build new wrapper
 * objects each time instead of caching them, so repeated calls return distinct objects built from
 * the same data.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.JSFieldMappingItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldMappingImpl implements FieldMapping{
    private JSFieldMapping jsMapping;

    @SuppressWarnings("unused")
	private FieldMappingImpl(){}

    public FieldMappingImpl(@NotNull JSFieldMapping jsMapping){
        this.jsMapping = jsMapping;
    }

    /**
     * Exposes the wrapped mapping for code that works with the JS form directly.
     */
    @NotNull
    public JSFieldMapping getOldFieldMapping(){
        return jsMapping;
    }

    @NotNull
    @Override
    public ImmutableStrictList<FieldMappingItem> getMappingItems() {
        // Wraps each item in a FieldMappingItemImpl in source order and returns the list through
        // toImmutable; no items gives an empty list.
        StrictListImpl<FieldMappingItem> result = new StrictListImpl<>();
        for(JSFieldMappingItem mappingItem : jsMapping.getItems()){
            result.add(new FieldMappingItemImpl(mappingItem));
        }
        return result.toImmutable();
    }

    @NotNull
    @Override
    public String getFromType() {
        return jsMapping.getFromType();
    }

    @NotNull
    @Override
    public String getToType() {
        return jsMapping.getToType();
    }

    @Nullable
    @Override
    public String getName() {
        return jsMapping.getName();
    }

    @NotNull
    @Override
    public TypeAnalyzer getFromTypeAnalyzer() {
        return new TypeAnalyzer(getFromType());
    }

    @NotNull
    @Override
    public TypeAnalyzer getToTypeAnalyzer() {
        return new TypeAnalyzer(getToType());
    }

    @NotNull
    @Override
    public Scope getScope() {
        return new ScopeImpl(jsMapping.getScope());
    }
    
    @NotNull
    @Override
    public String getId() {
        return jsMapping.getId();
    }
    
    /**
     * Falls back to the id only when the name is null, e.g. name null with id "m1" gives "m1".
     */
    @NotNull
    @Override
    public String getLabel() {
        String name = getName();
        if (name != null) {
            return name;
        }
        return getId();
    }
    
    @Override
    public String toString() {
        return getLabel();
    }
}
