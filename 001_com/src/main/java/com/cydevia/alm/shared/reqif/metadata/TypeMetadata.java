/*
 * Describes one type: its id and label wrapped as a TypeItem, plus its attributes. The attributes
 * are copied and sorted by label before being wrapped in an immutable list. Every attribute label
 * must be non-null, because String.compareTo throws a NullPointerException on null.
 */
package com.cydevia.alm.shared.reqif.metadata;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.reqif.TypeItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TypeMetadata implements IsSerializable, Serializable {

	private static final long serialVersionUID = 1L;
	private TypeItem type;
	private ImmutableStrictList<AttributeMetadata> attributeMetadata;

	@SuppressWarnings("unused")
	private TypeMetadata() {
	}

	public TypeMetadata(String typeId, String typeLabel, Iterable<AttributeMetadata> attributeMetadata) {
		this.type = new TypeItem(typeId, typeLabel);
		List<AttributeMetadata> temp = new ArrayList<AttributeMetadata>();
		for (AttributeMetadata attribute : attributeMetadata) {
			temp.add(attribute);
		}
		// Sort is by label only; attributes with equal labels keep their input order, because
		// Collections.sort is stable.
		Collections.sort(temp, new Comparator<AttributeMetadata>() {
			@Override
			public int compare(AttributeMetadata o1, AttributeMetadata o2) {

				return o1.getLabel().compareTo(o2.getLabel());
			}
		});
		

		this.attributeMetadata = new ImmutableStrictList<AttributeMetadata>(temp);
	}

	public TypeItem getType() {
		return type;
	}

	public ImmutableStrictList<AttributeMetadata> getContent() {
		return attributeMetadata;
	}
}
