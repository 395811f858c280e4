/*
 * Groups the two hyperlink fields, role and uri, as proxies that read their values from the
 * hyperlink structure, and resolves field names to them through HyperlinkFieldsEnum. Both proxies
 * are built once in the constructor, and the accessors and get return those same instances.
 */
package com.cydevia.alm.server.api.model.hyperlink;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkFields;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkFieldsEnum;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkUriField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyHyperlinkFields extends AbstractFields implements HyperlinkFields {

	@NotNull
	private final ProxyEnumOptionField role;
	
	@NotNull
	private final ProxyHyperlinkUriField uri;
	
	protected ProxyHyperlinkFields(@NotNull IHyperlinkStruct structure, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
		// All enum constants are handed to AbstractFields as the known field list.
		super(HyperlinkFieldsEnum.values());
		// Only the role field also gets the container object; the uri field reads from the
		// structure and the transaction alone.
		this.role = new ProxyEnumOptionField(HyperlinkFieldsEnum.role.name(), (IHasValues) structure, containerObject, transaction);
		this.uri = new ProxyHyperlinkUriField(HyperlinkFieldsEnum.uri.name(), (IHasValues) structure, transaction); 
	}

	@Override
	@NotNull
	public Field get(@NotNull String fieldName) {
		// Names must match an enum constant exactly, case included; an unknown name such as "url"
		// makes valueOf throw, and an UndefinedField carrying that name is returned instead, so
		// looking up an unknown name does not throw.
		try {
			HyperlinkFieldsEnum fieldEnum = HyperlinkFieldsEnum.valueOf(fieldName);
			return fieldEnum.get(this);
		} catch (IllegalArgumentException e) {
			return new UndefinedField(fieldName);
		}		
	}
	
	@Override
	@NotNull
	public EnumOptionField role() {
		return this.role;
	}
	
	@Override
	@NotNull
	public HyperlinkUriField uri() {
		return this.uri;
	}
}
