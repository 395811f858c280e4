package com.cydevia.alm.ws.encoding.struct;

import com.cydevia.alm.ws.encoding.EncodingConstants;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Iterator;

import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;

/**
 * Generates struct deserializers
 */
public class StructDeserializerFactory implements DeserializerFactory {

    /** Serial UID */
    private static final long serialVersionUID = 1L;

    /** Struct type */
    private IStructType type;

    /** Object accessor */
    private IObjectAccessor accessor;

    /** Object mapping */
    private ObjectMapping mapping;

    /**
     * Default constructor
     * @param type Struct type
     * @param accessor Object accessor
     * @param mapping Object mapping
     */
    public StructDeserializerFactory(IStructType type, IObjectAccessor accessor, ObjectMapping mapping) {
        this.type = type;
        this.accessor = accessor;
        this.mapping = mapping;
    }

    /**
     * @see javax.xml.rpc.encoding.DeserializerFactory#getDeserializerAs(java.lang.String)
     */
    public Deserializer getDeserializerAs(String arg0) {
        // Each call builds a new deserializer, because a StructTypeDeserializer holds the owner
        // and structure of one element and must not be shared between elements or requests. The
        // mechanism type argument is ignored.
        return new StructTypeDeserializer(type, accessor, mapping);
    }

    /**
     * @see javax.xml.rpc.encoding.DeserializerFactory#getSupportedMechanismTypes()
     */
    public Iterator getSupportedMechanismTypes() {
        // The supported mechanisms come from EncodingConstants, so this factory matches what the
        // other factories in the encoding package report.
        return EncodingConstants.getSupportedMechanismTypes();
    }
}
