/*
 * Holds a list of type metadata sorted by type label, together with the compatible-types data used
 * to match attributes. The constructor copies the given iterable into a list, sorts the copy and
 * wraps it in an immutable list. The no-argument constructor exists only for serialization.
 */
package com.cydevia.alm.shared.reqif.metadata;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/** Represents type metadata. */
public class Metadata implements IsSerializable, Serializable {

	private static final long serialVersionUID = 1L;

	private ImmutableStrictList<TypeMetadata> typeMetadatas;
	private CompatibleTypesData compatibleTypesData;

	@SuppressWarnings("unused")
	private Metadata() {
	}

	public Metadata(@NotNull Iterable<TypeMetadata> typeMetadatas, @NotNull CompatibleTypesData compatibleTypesData) {
		ArrayList<TypeMetadata> temp = new ArrayList<TypeMetadata>();
		for (TypeMetadata typeMetadata : typeMetadatas) {
			temp.add(typeMetadata);
		}
		// A null label on the left sorts before the other entry and a null label on the right
		// sorts after it; non-null labels use String ordering, which is case-sensitive.
		Collections.sort(temp, new Comparator<TypeMetadata>() {
			@Override
			public int compare(TypeMetadata o1, TypeMetadata o2) {

				if (o1.getType().getLabel() == null) {
					return -1;
				}
				if (o2.getType().getLabel() == null) {
					return 1;
				}

				return o1.getType().getLabel().compareTo(o2.getType().getLabel());
			}
		});
		
		// Wraps the sorted copy, so later changes to the caller's iterable do not change the
		// stored order.
		this.typeMetadatas = new ImmutableStrictList<TypeMetadata>(temp);
		this.compatibleTypesData = compatibleTypesData;
	}

	@NotNull
	public ImmutableStrictList<TypeMetadata> getTypeMetadatas() {
		return typeMetadatas;
	}

	@NotNull
	public CompatibleTypesData getCompatibleTypesData() {
		return compatibleTypesData;
	}
}
