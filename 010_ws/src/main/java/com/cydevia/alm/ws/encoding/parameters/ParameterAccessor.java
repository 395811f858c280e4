/*
 * Describes a parameter struct to the encoder with its rawValue key replaced by a value key of
 * type Object, whose value comes from the parameter's getValue; every other key falls through to
 * the generic struct handling. ParameterDeserializer reads the same KEY_VALUE constant on the way
 * back in.
 */
package com.cydevia.alm.ws.encoding.parameters;

import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.ws.encoding.struct.StructTypeAccessor;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ParameterAccessor extends StructTypeAccessor {
    
    public ParameterAccessor(@NotNull IStructType structType) {
        super(structType);
    }
    
    static final String KEY_VALUE = "value";
    
    @Override
    public IType getFieldType(String key) {
        if (key.equals(KEY_VALUE)) {
            return TypeFactory.getInstance().getPrimitiveType(Object.class);
        } else {
            return super.getFieldType(key);
        }
    }
    
    @Override
    public Object getFieldValue(String key, Object parent) {
        // The parent is cast before the key check, so it must be an IParameterStruct for any key.
        IParameterStruct parameter = (IParameterStruct) parent;
        if (key.equals(KEY_VALUE)) {
            return parameter.getValue();
        } else  {
            return super.getFieldValue(key, parent);
        }
    }
    
    @Override
    public Collection<String> getKeyNames() {
        // Copies the inherited names so removing rawValue leaves the superclass's collection
        // unchanged.
        Collection<String> keyNames = new ArrayList<>(super.getKeyNames());
        keyNames.remove("rawValue");
        keyNames.add(KEY_VALUE);
        return keyNames;
    }
    
}
