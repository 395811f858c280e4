/*
 * Resolves URL parameter values by dotted path. A root resolver holds a flat map of values. A
 * child resolver holds only its parent and a key, and prefixes that key to each lookup before
 * asking the parent. Lookups therefore chain up to the root. For example,
 * root.getChild("a").getChild("b").get("c") reads "a.b.c" from the root map.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HierarchicalUrlParametersResolver {

    private final ReadOnlyStrictMap<String, String> values;
    private final HierarchicalUrlParametersResolver parent;
    private final String parentKey;

    public HierarchicalUrlParametersResolver() {
        this(new StrictMapImpl<String, String>());
    }

    /**
     * A null map is accepted; such a root resolver returns null for every key.
     */
    public HierarchicalUrlParametersResolver(@Nullable ReadOnlyStrictMap<String, String> values) {
        this.values = values;
        this.parent = null;
        this.parentKey = null;
    }

    private HierarchicalUrlParametersResolver(@NotNull HierarchicalUrlParametersResolver parent, @NotNull String parentKey) {
        this.values = null;
        this.parent = parent;
        this.parentKey = parentKey;
    }

    @Nullable
    public String get(@NotNull String key) {
        if (values != null) {
            return values.get(key);
        } else if (parent != null && parentKey != null) {
            // An empty key resolves to the child's own path. For example, getChild("a").get("")
            // reads "a", while get("x") reads "a.x".
            return parent.get(key.isEmpty() ? parentKey : (parentKey + '.' + key));
        } else {
            return null;
        }
    }

    @NotNull
    public HierarchicalUrlParametersResolver getChild(@NotNull String key) {
        return new HierarchicalUrlParametersResolver(this, key);
    }
}
