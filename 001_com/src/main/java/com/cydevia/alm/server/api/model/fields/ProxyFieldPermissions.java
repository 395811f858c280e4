/*
 * Answers read and modify questions for a stored field by asking its persistent object for
 * key-level permission on the field's id. Holders that are not persistent objects allow both.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.FieldPermissions;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyFieldPermissions implements FieldPermissions {
    @NotNull protected final ProxyField field;

    public ProxyFieldPermissions(@NotNull ProxyField field)
    {
        this.field = field;
    }

    @Override
    public boolean read()
    {
        // This reads the field's protected object and id members directly, which works because the
        // class shares the field base's package.
        if (field.object instanceof IPObject) {
            IPObject pObject = (IPObject) field.object;
            return pObject.can().readKey(field.id);
        }
        return true;
    }

    @Override
    public boolean modify()
    {
        if (field.object instanceof IPObject)
        {
            IPObject pObject = (IPObject) field.object;
            return pObject.can().modifyKey(field.id);
        }
        return true;
    }
}
