package com.cydevia.alm.ws.encoding;

import com.cydevia.alm.ws.mapping.ObjectMapping;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Serializer;

import org.apache.axis.encoding.SerializerFactory;

/**
 * Serializer factory for Java classes.
 * 
 */
public class TypedFieldObjectSerializerFactory implements SerializerFactory {
  private IObjectAccessor accessor;
  private QName xmlType;  
  private ObjectMapping objectMapping;
  
  /**
   * Creates factory for ObjectSerializer
   * 
   * @param anAccessor accessor for the serialized objects
   * @param xmlTypeQName XML type of the serialized objects
   * @param aObjectMapping mapping used by the created serializers
   */
  public TypedFieldObjectSerializerFactory(final IObjectAccessor anAccessor, final QName xmlTypeQName,
      final ObjectMapping aObjectMapping) {
    // These values are shared by every serializer this factory creates.
    accessor = anAccessor;
    xmlType = xmlTypeQName;
    objectMapping = aObjectMapping;
  }

  /**
   * Gets an instance of {@link TypedFieldListSerializer}.
   * @param mechanismType ignored currently 
   * @return instance of {@code TypedFieldListSerializer}.
   */
  public Serializer getSerializerAs(final String mechanismType) {
    // A new serializer is created per call, each looking up its own security service; the
    // mechanism type does not affect the result.
    return new TypedFieldListSerializer(objectMapping, xmlType, accessor);
  }

  public Iterator getSupportedMechanismTypes() {
    // The advertised mechanisms come from EncodingConstants, not from the serializer itself.
    return EncodingConstants.getSupportedMechanismTypes();
  }

}
