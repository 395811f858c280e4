/*
 * Value object pairing a Scope with a data set type, a templates flag and an optional structure,
 * serializable for both GWT RPC and Java serialization. Equality and hash code cover all four
 * fields, so two scopes built from the same parts compare equal, which callers use to detect scope
 * changes.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.StructureEnum;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryScope implements IsSerializable, Serializable {

    private Scope scope;
    private DataSetType type;
    private boolean templates;
    private StructureEnum structure;

    public QueryScope(@NotNull Scope scope, @NotNull DataSetType type, boolean templates, @Nullable StructureEnum structure) {
        this.scope = scope;
        this.type = type;
        this.templates = templates;
        this.structure = structure;
    }

    public QueryScope(@NotNull Scope scope, @NotNull DataSetType type, boolean templates) {
        this(scope, type, templates, null);
    }

    /**
     * GWT serialization needs a no-argument constructor; it leaves the object fields null and
     * templates false until deserialization fills them.
     */
    private QueryScope() {
        // Default constructor for GWT
    }

    @NotNull
    public Scope scope() {
        return scope;
    }

    @NotNull
    public DataSetType type() {
        return type;
    }

    public boolean templates() {
        return templates;
    }

    @Nullable
    public StructureEnum structure() {
        return structure;
    }

    @Override
    public String toString() {
        // With a structure set the text is only scope and structure, dropping type and templates;
        // without one it is scope, type and templates joined by slashes.
        if (structure != null) {
            return scope + "/" + structure;
        } else {
            return scope + "/" + type + "/" + templates;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (scope == null ? 0 : scope.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        // Templates adds 0 when true and 1 when false; any distinct pair works, and equal objects
        // still hash alike because equals compares the same four fields.
        result = prime * result + (templates ? 0 : 1);
        result = prime * result + (structure == null ? 0 : structure.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Instances of subclasses also pass this check.
        if (obj instanceof QueryScope) {
            QueryScope other = (QueryScope)obj;
            if (ObjectUtils.areEqual(scope, other.scope) && ObjectUtils.areEqual(type, other.type)
                    && templates == other.templates && ObjectUtils.areEqual(structure, other.structure)) {
                return true;
            }
        }
        return false;
    }

}
