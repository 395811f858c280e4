/*
 * Represents a field id that has no definition and answers every query with a fixed neutral value.
 * It reports itself as not defined, not custom, not required and always empty, and uses the id as
 * its label. It grants full permissions, renders nothing through an empty renderer on the server
 * UI context, and treats any comparison as incompatible.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.FieldPermissions;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;

import org.jetbrains.annotations.NotNull;

public final class UndefinedField implements Field {

    @NotNull
    protected final String id;

    public UndefinedField(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    @Override
    public final String id() {
        return id;
    }

    @NotNull
    @Override
    public String label() {
        return id;
    }

    @NotNull
    @Override
    public String description() {
        return "";
    }

    @NotNull
    @Override
    public final ReadOnlyFieldStateAnalyzer is() {
        // A new analyzer is built on each call, and none of its answers depend on the id.
        return new ReadOnlyFieldStateAnalyzer() {
            @Override
            public boolean custom() {
                return false;
            }
            @Override
            public boolean empty() {
                return true;
            }
            @Override
            public boolean required() {
                return false;
            }
            @Override
            public boolean defined() {
                return false;
            }
        };
    }

    @NotNull
    @Override
    public FieldPermissions can() {
        // No permission limits this field: FieldPermissions.ALLOWED is returned to every caller.
        return FieldPermissions.ALLOWED;
    }

    protected boolean isEmpty() {
        return true;
    }

    @NotNull
    @Override
    public Renderer render() {
        return new EmptyRenderer<Renderer>(ServerUiContext.getInstance());
    }

    @NotNull
    @Override
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // The other field is never inspected, so even another UndefinedField with the same id is
        // reported as incompatible.
        return new IncompatibleFieldDifferences(this, rightField);
    }
}
