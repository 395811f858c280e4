/*
 * Import target field with id, label and a text-based flag. Identity is defined by id alone.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSImportField implements IsSerializable {

	private String id;
	private String label;
	private boolean textBased;
	
	public JSImportField() {
		
	}
	
	public JSImportField(String id, 
			   		     String label, 
			   		     boolean textBased) {
		this.id = id;
		this.label = label;
		this.textBased = textBased;
	}
	
	public String getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public boolean isTextBased() {
		return textBased;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Also returns false for null.
		if (!(obj instanceof JSImportField)) {
			return false;
		}
		
		JSImportField jsfield= (JSImportField) obj;
		// A field whose id is null is never equal to anything, not even to itself.
		return (getId() != null && getId().equals(jsfield.getId()));
	}
	
	@Override
	public int hashCode() {
		int code= 7;
		// Gives 14 plus the id's hash, so an instance with a null id hashes to 14.
		code+= code + (id != null ? id.hashCode() : 0);
		return code;
	}
	

}
