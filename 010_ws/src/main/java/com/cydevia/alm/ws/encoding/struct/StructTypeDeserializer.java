package com.cydevia.alm.ws.encoding.struct;

import com.cydevia.alm.ws.encoding.DeserializedKeys;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.encoding.ParentAwareDeserializer;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.encoding.typedlist.ListTypeDeserializer;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.Target;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.SOAPHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Default {@link DeserializerImpl} for {@link IStructure}
 *
 */
public class StructTypeDeserializer extends DeserializerImpl {

    /** Serial UID */
    private static final long serialVersionUID = 1L;

    /** Logger */
    private static final Logger LOG = Logger.getLogger(StructTypeDeserializer.class);

    /** Struct Type */
    private IStructType type;

    /** Accessor */
    private IObjectAccessor accessor;

    /** Contains all mapping registrations */
    private ObjectMapping mapping;

    /** Data service */
    private IDataService dataService;

    /** Owner of the structure being deserialized */
    private IPObject baseObject;

    /** Structure */
    private IStructure baseStruct = null;

    /**
     * Default constructor
     * @param type IStructType
     * @param accessor IObjectAccessor
     * @param mapping ObjectMapping
     */
    public StructTypeDeserializer(IStructType type, IObjectAccessor accessor, ObjectMapping mapping) {
        this.type = type;
        this.accessor = accessor;
        this.mapping = mapping;

        // The data service is looked up once per deserializer, and a new deserializer is made for
        // every struct element.
        dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    }

    /**
     * @see org.apache.axis.encoding.DeserializerImpl#onStartElement(java.lang.String, java.lang.String,
     * java.lang.String, org.xml.sax.Attributes, org.apache.axis.encoding.DeserializationContext)
     */
    @Override
    public void onStartElement(String namespace, String localName, String prefix, Attributes attributes,
            DeserializationContext context) throws SAXException {
        LOG.debug("Started deserializing {" + namespace + "}" + localName);

        try {
            // The owner URI is read from the whole SOAP body and not from this element, because a
            // struct can only be created for an owning persistent object.
            String baseUri = getBaseObjectUri(context);
            if (baseUri == null) {
                throw new SAXException("Failed to find URI of the structure owner");
            }

            baseObject = dataService.getInstance(SubterraURI.fromString(baseUri));
            // A new structure is created for every start element. Fields that are absent from the
            // message keep whatever values createStructureForTypeId gives them.
            baseStruct = dataService.createStructureForTypeId(baseObject, type.getStructTypeId(), null);
        } catch (SOAPException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Current structure being deserialized
     * @return not <code>null</code> structure
     */
    @NotNull
    protected IStructure getStructure() {
        return ObjectUtils.notNull(baseStruct);
    }

    /**
     * @param context deserialization context
     * @return the base object URI (structure owner) or <code>null</code> if it is missed
     * @throws SOAPException if operation failed
     */
    private String getBaseObjectUri(DeserializationContext context) throws SOAPException {
        // This returns the first match it finds across all body elements, so the order of
        // arguments in the request decides which owner is used.
        Iterator i = context.getEnvelope().getBody().getChildElements();
        while (i.hasNext()) {
            RPCElement element = (RPCElement) i.next();
            Iterator<MessageElement> childs = element.getChildElements();

            while (childs.hasNext()) {
                MessageElement child = childs.next();

                // For updateTestRun the owner URI is the "uri" attribute of the content element,
                // not the text of an element.
                if (element.getLocalName().equals("updateTestRun")) {
                    if (child.getLocalName().equalsIgnoreCase("content")) {
                        return child.getAttribute("uri");
                    }
                }

                // The argument names are compared case-insensitively. The element value is
                // returned as it is, and it may be empty or not a valid URI.
                if (child.getLocalName().equalsIgnoreCase("workItemURI")) {
                    return child.getValue();
                } else if (child.getLocalName().equalsIgnoreCase("testRunURI")) {
                    return child.getValue();
                }
            }
        }

        return null;
    }

    /**
     * @see org.apache.axis.encoding.DeserializerImpl#onStartChild(java.lang.String, java.lang.String, java.lang.String,
     * org.xml.sax.Attributes, org.apache.axis.encoding.DeserializationContext)
     */
    @Override
    public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
            DeserializationContext context) throws SAXException {

        // The XML name is mapped back to the model key first, because the field type, the field
        // mapping and the target all use the model key.
        final String key = mapping.getOriginalName(localName);
        IType keyType = accessor.getFieldType(key);
        final FieldMapping fieldMapping = mapping.getFieldMapping(key, keyType);

        try {
            // The field mapping can swap in a different type, such as a list type, and that
            // changes which deserializer is chosen below.
            keyType = fieldMapping.mapIType(keyType);
        } catch (MappingException e) {
            throw new SAXException("Failed to map " + keyType, e);
        }

        Deserializer dser = getDeserializer(key, keyType, context);
        if (dser == null) {
            throw new SAXException("Deserializer not found {" + namespace + "}" + localName);
        }

        // The child must receive its parent context before it is registered and returned, because
        // it starts parsing as soon as this method returns.
        prepareDeserializer(dser);

        dser.registerValueTarget(new Target() {
            public void set(Object value) throws SAXException {
                // The key is recorded as deserialized only when a value actually arrives, so
                // fields missing from the message are never recorded.
                DeserializedKeys.getInstance().addStructureKey(baseStruct.getPrototype().getStructTypeId(), key);

                setFieldValue(key, fieldMapping, value);
            }
        });
        addChildDeserializer(dser);

        return (SOAPHandler) dser;
    }

    /**
     * Initializes the deserializer for the key
     * @param key for which the deserializer is requested
     * @param keyType the type of the key
     * @param context the deserialization context
     * @return a deserializer or <code>null</code> if it can't be found
     */
    @Nullable
    protected Deserializer getDeserializer(@NotNull String key, @NotNull IType keyType,
            @NotNull DeserializationContext context) {

        // List fields get their own deserializer built from the item type, and are not looked up
        // by Java class.
        if (keyType instanceof IListType) {
            IListType listtype = (IListType) keyType;
            return new ListTypeDeserializer(listtype.getItemType());
        }

        // If no Java type is registered for keyType, the lookup result may be null, and
        // onStartChild then throws.
        Class javaType = CydeviaTypeResolverRegistry.getInstance().findJavaType(keyType);
        return context.getDeserializerForClass(javaType);
    }

    /**
     * Sets the field value for the current structure
     * @param key of the field
     * @param fieldMapping field mapping
     * @param value to be set
     * @throws SAXException if it fails to set the value
     */
    protected void setFieldValue(@NotNull String key, @NotNull final FieldMapping fieldMapping,
            @Nullable Object value) throws SAXException {
        try {
            // The current field value is passed to reverseMapping so the mapping can merge into or
            // replace the existing value.
            value = fieldMapping.reverseMapping(value, baseStruct.getValue(key));
            baseStruct.setValue(key, value);
        } catch (Exception e) {
            // Any mapping or setter failure, including runtime exceptions, is wrapped so the SAX
            // parse stops.
            throw new SAXException(e);
        }
    }

    /**
     * @see org.apache.axis.encoding.DeserializerImpl#onEndElement(java.lang.String, java.lang.String,
     * org.apache.axis.encoding.DeserializationContext)
     */
    @Override
    public void onEndElement(String namespace, String localName, DeserializationContext context) throws SAXException {
        // This publishes the structure to the targets registered by the parent. If onStartElement
        // failed, baseStruct is still null.
        setValue(baseStruct);
        LOG.debug("Finished deserializing {" + namespace + "}" + localName);
    }

    /**
     * Prepares the specified parameter deserializer with additional context
     * @param dser for preparation
     */
    private void prepareDeserializer(Deserializer dser) {
        if (dser instanceof ParentAwareDeserializer) {
            ParentAwareDeserializer pAwareDser = (ParentAwareDeserializer) dser;
            pAwareDser.setParentAccessor(accessor);
            // The parent object is the owner, not the structure, so child deserializers can
            // resolve items within the owner's context.
            pAwareDser.setParentObject(baseObject);
        }
    }
}
