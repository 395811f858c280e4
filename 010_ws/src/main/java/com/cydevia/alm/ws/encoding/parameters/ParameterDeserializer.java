/*
 * Reads a parameter struct back from XML, mirroring ParameterAccessor: the value key, which the
 * accessor fills from getValue, is read as plain text and stored under rawValue, while other keys
 * use the generic struct deserialization.
 */
package com.cydevia.alm.ws.encoding.parameters;

import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.encoding.struct.StructTypeDeserializer;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class ParameterDeserializer extends StructTypeDeserializer {

    private static final long serialVersionUID = 1L;

    public ParameterDeserializer(@NotNull IStructType type, @NotNull IObjectAccessor accessor, @NotNull ObjectMapping mapping) {
        super(type, accessor, mapping);
    }

    @Override
    @Nullable
    protected Deserializer getDeserializer(@NotNull String key, @NotNull IType keyType, @NotNull DeserializationContext context) {
        // The accessor declares the value key as Object, so a String deserializer is picked
        // instead to read its text.
        if (isValueKey(key)) {
            IPrimitiveType typeForKey = TypeFactory.getInstance().getPrimitiveType(String.class, null);
            return super.getDeserializer(key, typeForKey, context);
        }
        return super.getDeserializer(key, keyType, context);
    }

    @Override
    protected void setFieldValue(@NotNull String key, @NotNull FieldMapping fieldMapping, @Nullable Object value) throws SAXException {
        if (isValueKey(key)) {
            // Writes straight into the structure, bypassing the field mapping that the superclass
            // applies to other keys.
            getStructure().setValue("rawValue", value);
        } else {
            super.setFieldValue(key, fieldMapping, value);
        }
    }

    /**
     * Comparing against the shared constant keeps the accessor and deserializer on the same key
     * name.
     */
    private boolean isValueKey(@NotNull String key) {
        return ParameterAccessor.KEY_VALUE.equals(key);
    }

}
