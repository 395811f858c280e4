/*
 * Immutable record passed between detail parts when types change. AutoChangeTypeDataInitializer
 * creates it only with three non-empty lists, and the getters return the same list instances that
 * were given to the constructor.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;

import org.jetbrains.annotations.NotNull;

/*
 * holds the ReqIF attributes, the Cydevia type attributes and the heading type attributes of a configuration
 */
public final class ChangeTypeData {
	
	@NotNull
	private final ReadOnlyStrictList<AttributeMetadata> reqifAttributes;
	@NotNull
	private final ReadOnlyStrictList<AttributeMetadata> cydeviaAttributes;
	@NotNull
	private final ReadOnlyStrictList<AttributeMetadata> headerAttributes;
	
	public ChangeTypeData(@NotNull ReadOnlyStrictList<AttributeMetadata> reqifAttributes, @NotNull ReadOnlyStrictList<AttributeMetadata> cydeviaAttributes,
			@NotNull ReadOnlyStrictList<AttributeMetadata> headAttributes) {
		// The constructor parameter headAttributes is stored as headerAttributes and returned by
		// getHeadAttributes.
		this.reqifAttributes = reqifAttributes;
		this.cydeviaAttributes = cydeviaAttributes;
		this.headerAttributes = headAttributes;
	}
	
	@NotNull
	public ReadOnlyStrictList<AttributeMetadata> getReqifAttributes() {
		return reqifAttributes;
	}
	
	@NotNull
	public ReadOnlyStrictList<AttributeMetadata> getCydeviaAttributes() {
		return cydeviaAttributes;
	}
	
	public ReadOnlyStrictList<AttributeMetadata> getHeadAttributes() {
		return headerAttributes;
	}
}
