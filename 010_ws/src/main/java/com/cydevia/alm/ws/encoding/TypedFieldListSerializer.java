/*
 * Writes a Java object as one XML element for Apache Axis and also produces that element's XML
 * Schema. Attributes come from the accessor, followed by one child element per field key in sorted
 * order, followed by an optional "customFields" list built from CustomField values. Each field's
 * type and value pass through the ObjectMapping before Axis serializes them. Serialization runs as
 * the Subject stored in the session. The CompositeKeyHandler limits output to the keys the client
 * asked for at each nesting level. The schema uses the same key order and custom-field placement,
 * so written instances match the declared sequence.
 */
package com.cydevia.alm.ws.encoding;

import com.cydevia.alm.ws.WebserviceException;
import com.cydevia.alm.ws.encoding.customfields_new.CustomField;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.model.internal.PrimitiveType;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializes instances according to specific instance format.
 * Varies from instance type by accessing mechanisms of value object.
 */
@SuppressWarnings("unchecked")
public class TypedFieldListSerializer implements Serializer {
  
  /**
   * Delegate interface to find QName for a class instance.
   */
  public static interface Class2QNameDelegate {
   
    /**
     * Searches a QName for a class instance.
     * @param clazz instance to determine QName for
     * @return QName for the class, {@code null} if QName is not found.
     */
    public QName getQNameForClass(Class clazz);
  }

  
  private static final Logger LOG = Logger.getLogger(TypedFieldListSerializer.class);
  
  /**
   * {@code Collection<CustomField>}
   */
  public static final IType CUSTOM_FIELDS_TYPE;
  
  /**
   * Java class resolved once for CUSTOM_FIELDS_TYPE, used only when the schema element for custom
   * fields is written.
   */
  private static final Class CUSTOM_FIELDS_CLASS;
  
  /** List of custom fields: used to exclude custom field keys from common key list. */
  public static final String CUSTOM_FIELDS_KEY = "customFields";
  
  /**
   * Looked up once per serializer in the constructor and used to run serializeActual as the
   * session user.
   */
  private ISecurityService securityService;
  
  private ObjectMapping mapping;
  
  /**
   * Its namespace URI is registered before the element starts and is the namespace of every field
   * element unless isEncoded is set.
   */
  private QName xmlType;
  
  /**
   * Source of everything written: key names, field values and types, attribute names/values/types,
   * and custom-field names, values and types.
   */
  private IObjectAccessor accessor;
  
  
  protected class AttributeValue {
    public String name;
    public String value;
    
    public AttributeValue(final String aName, final String aValue) {
      name = aName;
      value = aValue;
    }
  }
  
  static {
    // Builds a list type named "ArrayOfCustom" whose components are CustomField, and resolves its
    // Java class once for all instances.
    IType componentType = TypeFactory.getInstance().getPrimitiveType(CustomField.class);
    CUSTOM_FIELDS_TYPE = TypeFactory.getInstance().getListType("ArrayOfCustom", componentType);
    CUSTOM_FIELDS_CLASS = CydeviaTypeResolverRegistry.getInstance().findJavaType(CUSTOM_FIELDS_TYPE);
  }

  /**
   * When true, field elements get an empty namespace URI instead of xmlType's namespace.
   */
  boolean isEncoded = false;
  
  
  /**
   * Creates serializer instance.
   */
  public TypedFieldListSerializer(final ObjectMapping aMapping, final QName xmlTypeQName,
          final IObjectAccessor anAccessor) {
    // The platform must already be running when a serializer is created, because the service
    // lookup happens here and not per call.
    securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    mapping = aMapping;
    xmlType = xmlTypeQName;
    accessor = anAccessor;
  }
  
  /**
   * Resolves the field's type through the accessor, renames the key with the mapping's name rule,
   * maps the type, finds its Java class, and then writes the element declaration.
   */
  private void writeFieldDefinition(final Types types, final Element all, final String key)
      throws MappingException, WebserviceException, AxisFault {
    IType keyIType = accessor.getFieldType(key);
    FieldMapping keyMapping = getMapping().getFieldMapping(key, keyIType);
    String keyName = keyMapping.getNameMappingRule().mapName(key);
    keyIType = keyMapping.mapIType(keyIType);
    Class keyClass = CydeviaTypeResolverRegistry.getInstance()
        .findJavaType(keyIType);
     
    writeFieldDefinition(types, all, keyName, keyIType, keyClass);
  }
  
  private void writeFieldDefinition(final Types types, final Element all, final String keyName, final IType keyIType,
          final Class keyClass) throws AxisFault, WebserviceException {
    QName keyTypeQName = CydeviaTypeResolverRegistry.getInstance().getTypeQName(keyIType);
    LOG.debug(new StringBuilder("Writing type for field ")
          .append(keyName).append(": ").append(keyTypeQName).append(", ").append(keyClass)
          .toString());
    // Axis writes or reuses the type definition and returns its qualified name, or null when it
    // cannot handle the class/QName pair, which is turned into an error.
    String typeName = types.writeType(keyClass, keyTypeQName);
    if (typeName == null) {
      throw new WebserviceException(
              new StringBuilder("Type ").append(keyClass).append(", ").append(keyTypeQName)
                .append(" not found!").toString());
    }
    // Axis flags: nullable false, omittable true, so each field is declared optional (minOccurs
    // 0).
    Element elem = types.createElement(keyName, typeName,
        false, true, all.getOwnerDocument());
    all.appendChild(elem);
  }
  
  /**
   * Gets a pre-sorted list of key names of fields accessible via {@link #accessor}.
   * @param localKeys list of local keys, may be {@code null}
   * @return a modifiable pre-sorted list of key names of fields accessible via {@code accessor}
   * @throws WebserviceException if field names in {@code localKeys} collection are not defined.
   */
  private final Collection getKeyNames(final Collection localKeys) throws WebserviceException {
    // Copy of the accessor keys, so retainAll below never changes the accessor's own collection.
    Set accessorKeys = new HashSet(accessor.getKeyNames());
    Collection result;
    if (localKeys != null) {
      Set local = new HashSet(localKeys);
      // The removal applies to the caller's collection itself, so "customFields" is not reported
      // as undefined. Example: local keys {id, title, customFields, bogus} with accessor keys {id,
      // title, status} become {id, title, bogus}. The intersection is {id, title}, size 2 < 3, so
      // it throws naming [bogus].
      localKeys.remove(CUSTOM_FIELDS_KEY);
      local.retainAll(accessorKeys);
      if (local.size() < localKeys.size()) {
        // treat illegal keys as client error
        HashSet illegal = new HashSet(localKeys);
        illegal.removeAll(local);
        throw new WebserviceException("Client passed undefined keys: " + illegal);
      } else {
        result = new ArrayList(local);
      }
    } else {
      result = new ArrayList(accessorKeys);
    }
    // Natural String order. Both serializeActual and writeSchema use this method, so written
    // elements follow the schema's sequence order.
    Collections.sort((List) result);
    return result;
  }
  
  /**
   * Gets mapping definition this serializer uses.
   * @return value by property of same name (not {@code null})
   */
  protected final ObjectMapping getMapping() {
    return mapping;
  }
  
  public final String getMechanismType() {
    return "Axis SAX Mechanism";
  }

  /**
   * Serializes value using functions from {@code serializer} parameter. This implementation
   * executes actual {@link #serializeActual} with the rights of the user whose subject
   * is stored in the current session.
   * @param name XML element name to use
   * @param attributes instance's attributes
   * @param value Java object to serialize
   * @param serializer context defining serialization mode (made as generic as possible)
   * @throws IOException if any problem while writing XML occurs
   */
  public final void serialize(final QName name, final Attributes attributes,
      final Object value, final SerializationContext serializer) throws IOException {
    // Asking Axis for these prefixes registers the namespaces with the context before any element
    // is started.
    serializer.getPrefixForURI("http://ws.cydevia.com/types");
    serializer.getPrefixForURI("http://ws.cydevia.com/ProjectWebService-types");
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("Started serializing ").append(value).toString());
    }
    
    // The subject under which the user was authenticated is read from the Axis session under the
    // key "cydevia.subject".
    Subject subject = (Subject) serializer.getMessageContext().getSession().get("cydevia.subject");
    try {
      securityService.doAsUser(subject, new PrivilegedExceptionAction() {
        public Object run() throws IOException {
          serializeActual(name, attributes, value, serializer);
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      // The run method throws only IOException as a checked exception, so the wrapped cause can be
      // cast. Other failures are converted into an AxisFault below.
      throw (IOException) e.getException();
    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("Finished serializing ").append(value).toString());
    }
  }
  
  /**
   * Writes parameter to context given. API doc of {@link #serialize(QName, Attributes, Object, SerializationContext)}
   * applies.
   * @param name see there
   * @param attributes see there
   * @param value see there
   * @param serializer see there
   * @throws IOException such exception caused by any occuring exception
   */
  private void serializeActual(final QName name, final Attributes attributes, final Object value,
        final SerializationContext serializer) throws IOException {
    // Attribute values and field values are all read from the prepared value, not from the raw
    // argument.
    Object preparedValue = accessor.prepareValue(value, serializer);
    Attributes myAttributes = attributes;
    String[] attributeNames = accessor.getAttributeNames();
    Object[] attributeValues = accessor.getAttributeValues(preparedValue);
    Class[] attributeTypes = accessor.getAttributeTypes();
    // The incoming attributes are copied only when there is something to add. The names and types
    // arrays are indexed with the same i, so they must be at least as long as the values array.
    if ((attributeValues != null) && (attributeValues.length > 0)) {
      if (attributes == null) {
        myAttributes = new AttributesImpl();
      } else {
        myAttributes = new AttributesImpl(attributes);
      }
      for (int i = 0; i < attributeValues.length; i++) {
        String aValue = serializer.getValueAsString(attributeValues[i], null, attributeTypes[i]);
        ((AttributesImpl) myAttributes)
                .addAttribute("", attributeNames[i], attributeNames[i], "CDATA", aValue);
      }
    }
    serializer.getPrefixForURI(xmlType.getNamespaceURI());
    serializer.startElement(name, myAttributes);
    // Tracks the keys the client requested per nesting level. Every enterSub must be matched by
    // leaveSub so nested objects see their own key subset.
    CompositeKeyHandler keyHandler = CompositeKeyHandler.getInstance(serializer.getMessageContext());
    Collection localKeys = keyHandler.getLocalKeys();
    // Remembered before the loop because the custom-field branch re-reads local keys at a deeper
    // level and needs to know whether the client restricted this one.
    boolean localKeysDefined = localKeys != null;
    Iterator iter = getKeyNames(localKeys).iterator();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      LOG.debug(new StringBuilder("Started serializing key ").append(key).toString());
      Object val = accessor.getFieldValue(key, preparedValue);
      // The value was already fetched above, but ignored keys produce no element.
      if (!getMapping().isIgnored(key)) {
        IType type = accessor.getFieldType(key);
        keyHandler.enterSub(key);
        serializeValue(serializer, key, val, type);
        keyHandler.leaveSub();
      } else {
        LOG.debug("Key is ignored.");
      }
      LOG.debug(new StringBuilder("Finished serializing key ").append(key).toString());
    }
    
    // Custom-field selection after entering the "customFields" level. If the client listed
    // sub-keys, only those are kept; for example, declared [a, b, c] and requested [b, x] give
    // [b]. If the client listed keys for the outer object but not for customFields, none are
    // written. If there is no restriction at all, every declared custom field is written.
    if (accessor.allowsCustomFields()) {
      keyHandler.enterSub(CUSTOM_FIELDS_KEY);
      Collection<String> declaredKeys = accessor.getCustomFieldNames(preparedValue);
      // LinkedHashSet keeps the accessor's declared order and drops duplicate names.
      Collection<String> customFieldKeys = new LinkedHashSet<String>(declaredKeys);
      Collection<String> passedCustomFieldKeys = keyHandler.getLocalKeys();
      if (passedCustomFieldKeys != null) {
        customFieldKeys.retainAll(passedCustomFieldKeys);
      } else if (localKeysDefined) {
        customFieldKeys.clear();
      }
      if (customFieldKeys.size() > 0) {
        Collection<CustomField> customFieldValues = new ArrayList<CustomField>(customFieldKeys.size());
        for (String customFieldKey : customFieldKeys) {
          Object customValue = accessor.getFieldValue(customFieldKey, preparedValue);
          // Null values and empty collections are left out rather than written as empty
          // CustomField entries.
          boolean write = customValue != null;
          if (write && (customValue instanceof Collection)) {
            Collection coll = (Collection) customValue;
            write = coll.size() > 0;
          }
          if (write) {
            Object type = accessor.getCustomFieldType(preparedValue, customFieldKey);
            // Code-typed custom fields are declared with the Text primitive type instead of their
            // code type.
            if (type instanceof ICodeType) {
              type = new PrimitiveType("com.cydevia.core.util.types.Text");
            }
            customFieldValues.add(new CustomField(customFieldKey, customValue, (IType) type));
          }
        }
        // When every selected custom field was empty, no customFields element is written at all.
        if (customFieldValues.size() > 0) {
          serializeValue(serializer, CUSTOM_FIELDS_KEY, customFieldValues, CUSTOM_FIELDS_TYPE);
        }
      }
      // Pairs with the enterSub above even when nothing was written, so the key handler returns to
      // the object's level.
      keyHandler.leaveSub();
    }
    
    serializer.endElement();
  }

  /**
   * Maps the field's type, resolves its Java class and XML QName, and maps the value (null is
   * passed on unmapped). Axis then writes the value under the mapping's element name.
   */
  private void serializeValue(final SerializationContext serializer, final String key,
          final Object value, final IType type) throws IOException {
    FieldMapping keyMapping = getMapping().getFieldMapping(key, type);
    Class ityp;
    IType keyITyp;
    try {
      keyITyp = keyMapping.mapIType(type);
    } catch (MappingException e) {
      throw new IOException(
              new StringBuilder("Mapping for key ").append(key).append(" failed: ")
                .append(e.getMessage()).toString());
    }
    ityp = CydeviaTypeResolverRegistry.getInstance()
        .findJavaType(keyITyp);
    QName typQName = CydeviaTypeResolverRegistry.getInstance().getTypeQName(keyITyp);
    Object obj = value;
    try {
      if (value != null) {
        obj = keyMapping.mapValue(value);
      } 
    } catch (MappingException e) {
      throw new WebserviceException(e.getMessage(), e);
    }
    QName elemQName = new QName((isEncoded) ? "" : xmlType.getNamespaceURI(), mapping.getMappedName(key));
    LOG.debug(new StringBuilder("Serializing key ").append(key)
          .append(" as ").append(typQName).append(", ").append(ityp).toString());
    // Axis flags: sendNull false, so a null value produces no element; sendType false, so no
    // xsi:type attribute is written.
    serializer.serialize(elemQName, null, obj, typQName, ityp, Boolean.FALSE,
      Boolean.FALSE);
  }
  
  /**
   * @see org.apache.axis.encoding.Serializer#writeSchema(Class, Types)
   */
  public final Element writeSchema(final Class aClass, final Types types) throws Exception {
    LOG.debug(new StringBuilder("Creating schema for ").append(aClass).toString());
    // Builds a complexType holding a sequence of all accessor keys (no client restriction),
    // skipping ignored keys. The customFields element goes last, mirroring the order
    // serializeActual writes.
    Element complexType = types.createElement("complexType");
    Element all = types.createElement("sequence");
    complexType.appendChild(all);
    Collection keyNames = getKeyNames(null);
    Iterator iter = keyNames.iterator();
    String keyName;
    while (iter.hasNext()) {
      keyName = (String) iter.next();
      if (!getMapping().isIgnored(keyName)) {
        writeFieldDefinition(types, all, keyName);
      }
    }
    if (accessor.allowsCustomFields()) {
      writeFieldDefinition(types, all, CUSTOM_FIELDS_KEY, CUSTOM_FIELDS_TYPE, CUSTOM_FIELDS_CLASS);
    }
    String attributeName;
    Class attributeType;
    String[] attributeNames = accessor.getAttributeNames();
    Class[] attributeTypes = accessor.getAttributeTypes();
    Element attributeDefinition;
    // Attribute declarations are appended to the complexType after the sequence, as XML Schema
    // requires attributes to follow the content model.
    for (int i = 0; i < attributeNames.length; i++) {
      attributeName = attributeNames[i];
      attributeType = attributeTypes[i];
      attributeDefinition = types.createAttributeElement(attributeName, attributeType, null, false,
          complexType.getOwnerDocument());
      complexType.appendChild(attributeDefinition);
    }
    return complexType;
  }
}
