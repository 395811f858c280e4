/*
 * Maps list model types to XML names and registers their Axis serializers on demand. Every list
 * resolves to the ListMarker class. Its XML local name is ArrayOf followed by the item type's
 * local name, and its namespace is either a fixed override for a few item types or the item type's
 * own namespace. initializeAxisTypeMapping must run before getTypeQName, which registers each name
 * in the stored mapping the first time it is asked for.
 */
package com.cydevia.alm.ws.encoding.typedlist;

import com.cydevia.alm.ws.encoding.AbstractTypeResolver;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.encoding.enumerations.EnumOptionId;
import com.cydevia.alm.ws.encoding.enumerations.PriorityOptionId;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.TypeMapping;

public class ListTypeResolver extends AbstractTypeResolver {

	private TypeFactory typeFactory = TypeFactory.getInstance();

	private Map<IType, String> namespaceOverride = new HashMap<IType, String>();

	private Collection<QName> registeredTypes = new HashSet<QName>();

	private TypeMapping typeMapping;

	protected Class resolveInternal(IType type) {
		return ListMarker.class;
	}

	@Override
	public Class typeClass() {
		return IListType.class;
	}

	@Override
	protected void initializeAxisTypeMapping(TypeMapping typeMapping) {
		// Lists of these item types use the namespace given here instead of the item type's own
		// namespace.
		namespaceOverride.put(typeFactory.getPrimitiveType(String.class), "http://ws.cydevia.com/types");
		namespaceOverride.put(typeFactory.getPrimitiveType(EnumOptionId.class), "http://ws.cydevia.com/TrackerWebService-types");
		namespaceOverride.put(typeFactory.getPrimitiveType(PriorityOptionId.class), "http://ws.cydevia.com/TrackerWebService-types");
		namespaceOverride.put(typeFactory.getStructType("FeatureSelectionItem"), "http://ws.cydevia.com/TrackerWebService-types");
		this.typeMapping = typeMapping;
	}

	@Override
	public QName getTypeQName(IType type) {
		QName typeName = super.getTypeQName(type);
		// Adding the name before registering keeps registration from recursing:
		// getSerializerFactory calls getTypeQName again for the same type, finds the name already
		// recorded and simply returns it.
		if (!registeredTypes.contains(typeName)) {
			registeredTypes.add(typeName);
			typeMapping.register(ListMarker.class, typeName, getSerializerFactory(type), getDeserializerFactory(type));
		}
		return typeName;
	}

	protected String getName(IType type) {
		IListType list = (IListType) type;
		return new StringBuilder("ArrayOf").append(CydeviaTypeResolverRegistry.getInstance().getTypeQName(list.getItemType())
				.getLocalPart()).toString();
	}

	private IType mapType(IListType list) {
		IType result = list.getItemType();
		return result;
	}

	protected DeserializerFactory getDeserializerFactory(IType type) {
		return new ListTypeDeserializerFactory(((IListType) type).getItemType());
	}

	protected SerializerFactory getSerializerFactory(IType type) {
		return new ListTypeSerializerFactory((IListType) type, getTypeQName(type));
	}

	protected String getNamespace(IType type) {
		IListType listType = (IListType) type;
		String result = namespaceOverride.get(listType.getItemType());
		if (result == null) {
			IType itemType = mapType(listType);
			result = CydeviaTypeResolverRegistry.getInstance().getTypeQName(itemType).getNamespaceURI();
		}
		return result;
	}
}
