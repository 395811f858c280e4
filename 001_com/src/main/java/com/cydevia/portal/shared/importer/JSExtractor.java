/*
 * Describes an extractor by id, label, tooltip and argument type. Its values are fixed by the
 * constructor because there are no setters.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSExtractor implements IsSerializable {

	private String id;
	private String label;
	private String tooltip;
	
	private JSArgumentType argumentType;
	
	/**
	 * No-arg constructor, as GWT RPC serialization needs one. It leaves every field null.
	 */
	public JSExtractor() {
	}
	
	public JSExtractor(String id, 
			     String label, 
			     String tooltip,
			     JSArgumentType argumentType) {
		this.id = id;
		this.label = label;
		this.tooltip = tooltip;
		this.argumentType = argumentType;
	}
	
	public String getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getTooltip() {
		return tooltip;
	}
	
	public JSArgumentType getArgumentType() {
		return argumentType;
	}
}
