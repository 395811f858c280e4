/*
 * Answers state questions about a field id on a persistence object and leaves the emptiness check
 * to subclasses. Only IPObject holders are inspected. For any other holder it reports the field as
 * neither custom nor required, and defined is true in every case.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.model.ICustomField;

import org.jetbrains.annotations.NotNull;

public abstract class ProxyReadOnlyFieldStateAnalyzer implements ReadOnlyFieldStateAnalyzer {

    @NotNull
    private final String id;
    private final IPObject object;

    protected ProxyReadOnlyFieldStateAnalyzer(@NotNull String id, @NotNull IHasValues object) {
        this.id = id;
        // A holder that isn't an IPObject is stored as null, which both checks read as having no
        // metadata.
        this.object = object instanceof IPObject ? (IPObject) object : null;
    }

    @Override
    public boolean custom() {
        // A key the object's prototype doesn't define is treated as a custom field.
        if (object != null && !object.getPrototype().isKeyDefined(id)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean required() {
        if (object == null) {
            return false;
        }
        // A custom-field definition, when present, decides the required flag instead of the
        // prototype.
        ICustomField fieldPrototype = object.getCustomFieldPrototype(id);
        if (fieldPrototype != null) {
            return fieldPrototype.isRequired();
        } else {
            return object.getPrototype().isKeyRequired(id);
        }
    }

    @Override
    public final boolean defined() {
        return true;
    }
}
