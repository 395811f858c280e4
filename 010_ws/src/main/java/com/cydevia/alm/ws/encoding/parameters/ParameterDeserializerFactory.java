/*
 * Hands the framework a fresh ParameterDeserializer for each request, built from the struct type,
 * accessor and mapping given at construction. The requested mechanism type is ignored, so every
 * mechanism gets the same kind of deserializer; the supported list comes from EncodingConstants.
 */
package com.cydevia.alm.ws.encoding.parameters;

import com.cydevia.alm.ws.encoding.EncodingConstants;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Iterator;

import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;
import org.jetbrains.annotations.NotNull;

public class ParameterDeserializerFactory implements DeserializerFactory {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final IStructType type;
    @NotNull
    private final IObjectAccessor accessor;
    @NotNull
    private final ObjectMapping mapping;

    public ParameterDeserializerFactory(@NotNull IStructType type, @NotNull IObjectAccessor accessor, @NotNull ObjectMapping mapping){
        this.type = type;
        this.accessor = accessor;
        this.mapping = mapping;
    }

    /**
     * Builds a new deserializer on each call, so no instance is shared between parses.
     */
    public Deserializer getDeserializerAs(String mechanismType) {
        return new ParameterDeserializer(type, accessor, mapping);
    }

    public Iterator getSupportedMechanismTypes() {
        return EncodingConstants.getSupportedMechanismTypes();
    }

}
