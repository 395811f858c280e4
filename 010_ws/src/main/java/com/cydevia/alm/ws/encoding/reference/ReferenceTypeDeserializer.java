/*
 * Reads one SOAP element into a persistent object of a given prototype: it reloads an existing
 * object when the element has a uri attribute, or else creates a new one. onStartElement sets up
 * the base object. onStartChild maps each child element name to a field, picks a deserializer for
 * it and registers a target that writes the decoded value into the object; custom fields come in
 * as one dynamic list. A nesting level kept as a message-context property limits handling to
 * direct children. For new objects whose prototype names a context reference field, field values
 * are held back until that field arrives and then applied.
 */
package com.cydevia.alm.ws.encoding.reference;

import com.cydevia.alm.ws.encoding.ContextHandler;
import com.cydevia.alm.ws.encoding.IContextListener;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.encoding.ParentAwareDeserializer;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.encoding.TypedFieldListSerializer;
import com.cydevia.alm.ws.encoding.customfields_new.CustomField;
import com.cydevia.alm.ws.encoding.parameters.ParameterTypeChecker;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.Target;
import org.apache.axis.message.SOAPHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReferenceTypeDeserializer extends DeserializerImpl {

	private static final Logger LOG = Logger.getLogger(ReferenceTypeDeserializer.class);
	private static final String PROPERTY_CYDEVIA_LEVEL = "cydevia.level";
	/**
	 * Object being filled. It is set by onStartElement and is also handed to parent-aware child
	 * deserializers and returned through setValue.
	 */
	private IPObject baseObject;

	/**
	 * Values held back while delaySet is true, keyed by field name, with their mappings in
	 * fieldMappings. Set to null once they have been applied.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();
	private Map<String, FieldMapping> fieldMappings = new HashMap<String, FieldMapping>();
	/**
	 * Name of the field that carries the context. It is read from the prototype annotation and may
	 * be null, in which case nothing is delayed.
	 */
	private String contextRef;
	private boolean delaySet;
	private IObjectAccessor objectAccessor;
	private IPrototype prototype;
	private IDataService dataService;
	private Collection<IContextListener> contextListeners = new LinkedList<IContextListener>();

	/**
	 * True when the object was reloaded from a uri. Read-only keys are then skipped, and old
	 * values are passed to the reverse mapping.
	 */
	private boolean isUpdate = false;
	private ObjectMapping mapping;

	public ReferenceTypeDeserializer(IPrototype prototype, IObjectAccessor objectAccessor, ObjectMapping mapping) {
		if (prototype == null) {
			throw new NullPointerException();
		}
		this.prototype = prototype;
		this.objectAccessor = objectAccessor;
		this.mapping = mapping;
		dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		contextRef = prototype.getAnnotationValue("com.cydevia.platform.persistence.context.ref");
	}

	/**
	 * Read-only keys are ignored only for updates, so a new object accepts every key of the
	 * prototype.
	 */
	private boolean isIgnoredKey(String key) {
		if (isUpdate && prototype.isKeyReadOnly(key)) {
			return true;
		}
		return false;
	}

	/**
	 * List and struct fields are skipped, unless ParameterTypeChecker accepts them as parameters
	 * with definitions.
	 */
	private boolean isIgnoredKeyType(@NotNull IType type) {
		if (new ParameterTypeChecker(type).isParameterAndDefinitions()) {
			return false;
		}

		if (type instanceof IListType || type instanceof IStructType) {
			return true;
		}
		return false;
	}

	private IPObject initialize(Attributes attributes, DeserializationContext context) throws SAXException {
		// if uri --> reload from persistence
		String uri = attributes.getValue("uri");
		if (uri != null) {
			LOG.debug("Uri is set, reloading exisiting object from uri: " + uri);
			isUpdate = true;
			try {
				baseObject = (IPObject) dataService.getInstance(SubterraURI.getSubterraURI(uri));
				// The loaded object's context id is reported to the handler bound to this message
				// context.
				ContextHandler.getInstance(context.getMessageContext()).reportContext(baseObject.getContextId());
			} catch (java.net.URISyntaxException e) {
				// A malformed uri is wrapped in a SAXException, which stops the parse.
				throw new SAXException(e);
			}
		} else {
			LOG.debug("No uri set, creating new object.");
			baseObject = dataService.createInstance(prototype.getName());
		}

		// Only new objects wait for the context field, because reloaded objects already have their
		// context.
		delaySet = !isUpdate && contextRef != null;
		return baseObject;
	}

	private void setFieldValue(String key, FieldMapping fieldMapping, Object value) throws MappingException {
		// For new objects the old value is null, so the mapping sees no prior value.
		final Object oldValue = isUpdate ? objectAccessor.getFieldValue(key, baseObject) : null;
		final Object newValue = fieldMapping.reverseMapping(value, oldValue);
		// A null mapping result leaves the field untouched, and an equal value causes no write.
		if (newValue != null && !newValue.equals(oldValue)) {
			baseObject.setValue(key, newValue);
		}
	}

	@Override
	public void onEndElement(String namespace, String localName, DeserializationContext context) throws SAXException {
		// isNil comes from DeserializerImpl. For an xsi:nil element no object value is delivered
		// to the registered targets.
		if (!isNil) {
			setValue(baseObject);
		}

		if (context == null && contextListeners.size() > 0) {
			LOG.error("Context not resolved!");
			return;
		}
		LOG.debug("Finished deserializing {" + namespace + "}" + localName);
	}

	private byte currentLevel(DeserializationContext context) {
		final MessageContext mc = context.getMessageContext();
		// The level is shared by every deserializer working on this message, because it lives in
		// the message context.
		final Byte level = (Byte) mc.getProperty(PROPERTY_CYDEVIA_LEVEL);
		return level != null ? level.byteValue() : 0;
	}

	@Override
	public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes, final DeserializationContext context) throws SAXException {
		trackOnStartChild(context);
		//after first child start, goes deeper, but we are not interested in that right now
		if (currentLevel(context) > 0) {
			return null;
		}

		// Translates the XML element name into the prototype field name.
		final String key = mapping.getOriginalName(localName);
		Deserializer dser;
		// Custom field values are written straight into the object with their own keys, without
		// field mapping or delaying.
		if (key.equals("customFields")) {
			// in case of custom fields we do not have to check keys, because custom fields are dynamic, so we cannot know key names before deserialization
			CydeviaTypeResolverRegistry typeResolverRegistry = CydeviaTypeResolverRegistry.getInstance();
			Class javaType = typeResolverRegistry.findJavaType(TypedFieldListSerializer.CUSTOM_FIELDS_TYPE);
			QName xmlType = typeResolverRegistry.getTypeQName(TypedFieldListSerializer.CUSTOM_FIELDS_TYPE);
			dser = context.getDeserializer(javaType, xmlType);
			// The call comes before the null check, which does no harm because instanceof is false
			// for null.
			prepareDeserializer(dser);
			if (dser != null) {
				dser.registerValueTarget(new Target() {

					@SuppressWarnings("unchecked")
					@Override
					public void set(Object value) throws SAXException {
						Collection<CustomField> customFields = (Collection<CustomField>) value;
						for (CustomField customField : customFields) {
							baseObject.setValue(customField.getKey(), customField.getValue());
						}
					}
				});
			}
		} else {
			// Returning null gives this child no deserializer, so its value is not applied.
			if (isIgnoredKey(key)) {
				return null;
			}
			IType keyType = objectAccessor.getFieldType(key);
			if (keyType == null) {
				// An element name with no field type in the accessor aborts the parse.
				throw new SAXException("No such element: " + key);
			}

			if (isIgnoredKeyType(keyType)) { // ignore all list and structs for now.
				return null;
			}

			LOG.debug("Deserializing key " + key);

			final FieldMapping fieldMapping = mapping.getFieldMapping(key, keyType); 
			try {
				// The mapping may replace the field type, and that replaced type decides which
				// Java class and deserializer are used.
				keyType = fieldMapping.mapIType(keyType);
			} catch (MappingException e) {
				throw new SAXException("Failed to map " + keyType, e);
			}
			Class javaType = CydeviaTypeResolverRegistry.getInstance().findJavaType(keyType);

			dser = context.getDeserializerForClass(javaType);
			prepareDeserializer(dser);
			if (dser != null) {
				addChildDeserializer(dser); // get notification onEndChild
				dser.registerValueTarget(new Target() {

					@Override
					public void set(Object value) throws SAXException {
						if (value != null) {
							try {
								// Example with contextRef "project": "title" arrives first and is
								// stored. When "project" arrives it is also stored, then the
								// branch below turns delaySet off, applies "project", removes it
								// and applies "title". Fields after that are set directly.
								if (delaySet) {
									values.put(key, value);
									fieldMappings.put(key, fieldMapping);
								} else {
									setFieldValue(key, fieldMapping, value);
								}

								// if we are delaying set, and this is key we waited for
								// ... we have to flush previous set values
								if (delaySet && contextRef.equals(key)) {
									delaySet = false;
									setFieldValue(key, fieldMapping, value);
									// now we have to flush set values
									values.remove(key);
									for (Map.Entry<String, Object> delayedEntry : values.entrySet()) {
										setFieldValue(delayedEntry.getKey(), fieldMappings.get(delayedEntry.getKey()), delayedEntry.getValue());
									}
									values = null; // release memory
								}
							} catch (MappingException e) {
								throw new SAXException("Failed to reverse mapping for " + value, e);
							}
						}
					}
				});

			}
		}
		return (SOAPHandler) dser;
	}

	private void prepareDeserializer(Deserializer dser) {
		if (dser instanceof ParentAwareDeserializer) {
			ParentAwareDeserializer pAwareDser = (ParentAwareDeserializer) dser;
			pAwareDser.setParentAccessor(objectAccessor);
			pAwareDser.setParentObject(baseObject);
		}
	}

	/**
	 * When the property is absent it is stored as 0 without adding. For example, the first child
	 * start stores 0 and is handled, its end gives -1, and the next sibling's start gives 0 again.
	 */
	private void modifyLevel(DeserializationContext context, byte add) {
		final MessageContext mc = context.getMessageContext();
		Byte level = (Byte) mc.getProperty(PROPERTY_CYDEVIA_LEVEL);
		if (level == null) {
			level = new Byte((byte) 0);
		} else {
			level = new Byte((byte) (level.byteValue() + add));
		}
		mc.setProperty(PROPERTY_CYDEVIA_LEVEL, level);
	}

	private void trackOnStartChild(DeserializationContext context) {
		modifyLevel(context, (byte) 1); // one down
	}

	private void trackOnEndChild(DeserializationContext context) {
		modifyLevel(context, (byte) -1); // one up
	}

	@Override
	public void onStartElement(String namespace, String localName, String prefix, Attributes attributes, DeserializationContext context) throws SAXException {
		LOG.debug("Started deserializing {" + namespace + "}" + localName);
		baseObject = initialize(attributes, context);
	}

	@Override
	public void onEndChild(String namespace, String localName, DeserializationContext context) throws SAXException {
		trackOnEndChild(context);
		super.onEndChild(namespace, localName, context);
	}

}
