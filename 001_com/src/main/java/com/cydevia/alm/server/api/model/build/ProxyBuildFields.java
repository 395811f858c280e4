/*
 * Holds the fields of a build. Only the id field is kept here, and any other field is reached by
 * name through BuildFieldsEnum.
 */
package com.cydevia.alm.server.api.model.build;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.model.build.Build;
import com.cydevia.alm.shared.api.model.build.BuildFields;
import com.cydevia.alm.shared.api.model.build.BuildFieldsEnum;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

final class ProxyBuildFields extends AbstractFields implements BuildFields {
    @NotNull
    private final ProxyIdField id;

    ProxyBuildFields(@NotNull IBuild iBuild, @NotNull Build baseline, @NotNull InternalReadOnlyTransaction transaction) {
        super(BuildFieldsEnum.values());
        // The id field's value is the build's local object name, and it carries the owning build
        // as its baseline.
        this.id = new ProxyIdField(ObjectUtils.notNull(iBuild.getLocalId().getObjectName()), iBuild, baseline, transaction);
    }

    @NotNull
    @Override
    public Field get(@NotNull String id) {
        // The name must match an enum constant exactly. For an unknown name, valueOf throws
        // IllegalArgumentException, which is turned into an UndefinedField, so "foo" yields
        // UndefinedField("foo") rather than an error.
        try {
            BuildFieldsEnum fieldsEnum = BuildFieldsEnum.valueOf(id);
            return fieldsEnum.get(this);
        } catch (IllegalArgumentException iae) {
            return new UndefinedField(id);
        }
    }

    @NotNull
    @Override
    public IdField id() {
        return this.id;
    }
}
