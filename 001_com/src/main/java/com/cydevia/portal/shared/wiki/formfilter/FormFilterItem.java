/*
 * Holds one form filter row: the inherited id, the field names, optional read-only field names,
 * and the element name the row writes itself as. equals adds id, fields and itemType to the
 * inherited comparison. buildXML writes one element, or nothing at all.
 */
package com.cydevia.portal.shared.wiki.formfilter;

import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class FormFilterItem extends EnumerationInfo {

	public static final String TYPE_ACTION = "action";
	public static final String TYPE_STATE = "state";

	public String fields;
	private String itemType;
	public String readOnlyFields;
	
	public FormFilterItem(String refId, String fields,String readOnlyFields, String itemType) {
		super();
		this.id = refId;
		this.fields = fields;
		this.itemType = itemType;
		this.readOnlyFields = readOnlyFields;
	}
	
	public FormFilterItem(){
	}
	
	public FormFilterItem(String itemType){
		this.itemType = itemType;
	}
	
	@Override
	public boolean equals(Object object) {
		// Any exception, such as a ClassCastException when the object is not a FormFilterItem,
		// gives false. readOnlyFields is not compared.
		boolean superResult = super.equals(object); 
		try {
			FormFilterItem other = (FormFilterItem)object;
			if(!superResult
				|| !JSSharedUtil.areEqual(this.id, other.id)
				|| !JSSharedUtil.areEqual(this.fields, other.fields)
				|| !JSSharedUtil.areEqual(this.itemType, other.itemType))
				return false;
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void buildXML(XMLBuilder builder) {
		
		// A row is skipped entirely when it is removed or has no id or fields. The readOnly
		// attribute is added only when it is non-empty.
		if(isRemoved()
				|| JSSharedUtil.isEmptyString(id)
				|| JSSharedUtil.isEmptyString(fields))
			return;
		
		builder.addBelow(itemType);
		builder.addAttribute("refId", id);
		builder.addAttribute("fieldNames", fields);
		if(!JSSharedUtil.isEmptyString(readOnlyFields)) 
			builder.addAttribute("readOnly",readOnlyFields);
		
		buildChildXML(builder);
		
		// Returns the builder to the parent level so the next row is added as a sibling.
		builder.upOneLevel();
	}
}
