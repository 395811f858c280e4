package com.cydevia.alm.ws.encoding;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

/**
 * Registers the {@link AdditionalTypeWriter} with AXIS.
 */
public class AdditionalTypeWriterFactory extends BaseSerializerFactory {

    /** Ctor */
    public AdditionalTypeWriterFactory() {
        // AXIS instantiates AdditionalTypeWriter by its class through this factory.
        super(AdditionalTypeWriter.class);
    }

}
