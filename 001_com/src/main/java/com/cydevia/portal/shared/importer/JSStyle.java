/*
 * Describes a style by id, name and type symbol, with a display label built from the name and
 * symbol.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSStyle implements IsSerializable {

	private String id;
	private String name;
	private String typeSymbol;
	
	public JSStyle() {
		
	}
	
	public JSStyle(String id, String name, String typeSymbol) {
		this.id = id;
		this.name = name;
		this.typeSymbol = typeSymbol;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLabel() {
		// For example, name "Body" and symbol "P" give "Body (P)". A null part is printed as
		// "null".
		return getName() + " (" + getTypeSymbol() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public String getTypeSymbol() {
		return typeSymbol;
	}

}
