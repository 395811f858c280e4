package com.cydevia.alm.ws.encoding;

import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.ws.encoding.customfields.EnumCustomFieldType;
import com.cydevia.alm.ws.encoding.enumerations.EnumOptionId;
import com.cydevia.alm.ws.encoding.enumerations.PriorityOptionId;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Additional types are needed by some cydevia methods, but do not appearin any method
 * declaration. If we omit these types in the xml, axis will not be able to construct them. To make
 * sure these types appear if WSDL, the framework calls the writeSchema method on the cydevia
 * class, thus these classes will then have access to the Types object, where they need to register
 * the desired types.
 */
public class AdditionalTypeWriter implements Serializer {

    /**
     * Adds a list of additional types to the schema generator, which are then flushed to the
     * according wsdl part.
     * 
     * @see org.apache.axis.wsdl.fromJava.Types
     * 
     * @param javaType
     *            not used
     * @param types
     * @return always <code>null</code>
     */
    public Element writeSchema(Class javaType, Types types) throws Exception {
        // The list types are built with an empty name argument.
        TypeFactory tf = TypeFactory.getInstance();
        writeType(tf.getListType("", tf.getPrimitiveType(EnumOptionId.class)), types);
        writeType(tf.getListType("", tf.getPrimitiveType(PriorityOptionId.class)), types);
        writeType(tf.getPrimitiveType(IPriorityOpt.class), types);
        writeType(tf.getPrimitiveType(Currency.class), types);
        writeType(tf.getPrimitiveType(TimeOnly.class), types);
        writeType(tf.getPrimitiveType(EnumCustomFieldType.class), types);
        // Returning null adds no element of its own; only the registered types end up in the
        // schema.
        return null;
    }

    /**
     * We need to map the additional types to the types object. We do that by telling the writer,
     * which javaType produces which xmlType.
     * 
     * @param type
     * @param types
     * @throws AxisFault
     */
    private void writeType(IType type, Types types) throws AxisFault {
        // Both the java class and the QName come from the registry, so the resolvers must already
        // be registered by configureEngine.
        Class javaClass = CydeviaTypeResolverRegistry.getInstance().findJavaType(type);
        QName xmlType = CydeviaTypeResolverRegistry.getInstance().getTypeQName(type);
        types.writeType(javaClass, xmlType);
    }

    public String getMechanismType() {
        return "Axis SAX Mechanism";
    }

    /**
     * Serialization is not supported; this serializer only contributes types to the WSDL.
     * 
     * @see javax.xml.rpc.encoding.Serializer#serialize(javax.xml.namespace.QName,
     *      org.xml.sax.Attributes, java.lang.Object, org.apache.axis.encoding.SerializationContext)
     */
    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
        // Any attempt to write a value with this serializer fails.
        throw new UnsupportedOperationException();
    }

}
