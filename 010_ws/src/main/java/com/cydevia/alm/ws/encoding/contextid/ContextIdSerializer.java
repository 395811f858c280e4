/*
 * Encodes an IContextId as a string, taking the text from its toNormalizedString form.
 */
package com.cydevia.alm.ws.encoding.contextid;

import com.cydevia.alm.ws.encoding.StringExtensionSerializer;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.apache.axis.encoding.SerializationContext;

public class ContextIdSerializer extends StringExtensionSerializer {

    @Override
    public String getValueAsString(Object value, SerializationContext context) {
        // Any value that does not implement IContextId fails here with a ClassCastException.
        return ((IContextId)value).toNormalizedString();
    }

}
