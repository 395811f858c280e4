/*
 * Describes one import matching condition: an id, labels and tooltips for its plain and negated
 * forms, a negation flag, an argument type and the argument value entered for it. Setters let the
 * values be edited after construction.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSCondition implements IsSerializable {

	/**
	 * Condition id string exposed as a shared constant.
	 */
	public static final String DEFAULT_CONDITION= "containsWords"; //$NON-NLS-1$

	private String id;
	private String label;
	private String tooltip;
	
	private String negativeLabel;
	private String negativeTooltip;
	private boolean negative;
	
	/**
	 * Tells what kind of argument the value holds, as defined in JSArgumentType.
	 */
	private JSArgumentType argumentType;
	private String value;
	
	public JSCondition() {
		
	}
	
	/**
	 * The negation flag and the argument value are not set here; they start false and null.
	 */
	public JSCondition(String id, 
					   String label, 
					   String tooltip, 
					   String negativeLabel, 
					   String negativeTooltip, 
					   JSArgumentType argumentType) {
		this.id = id;
		this.label = label;
		this.tooltip = tooltip;
		this.negativeLabel = negativeLabel;
		this.negativeTooltip = negativeTooltip;
		this.argumentType = argumentType;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getTooltip() {
		return tooltip;
	}
	
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}
	
	public String getNegativeLabel() {
		return negativeLabel;
	}

	public void setNegativeLabel(String negativeLabel) {
		this.negativeLabel = negativeLabel;
	}

	public String getNegativeTooltip() {
		return negativeTooltip;
	}

	public void setNegativeTooltip(String negativeTooltip) {
		this.negativeTooltip = negativeTooltip;
	}

	public JSArgumentType getArgumentType() {
		return argumentType;
	}
	
	public void setArgumentType(JSArgumentType argumentType) {
        this.argumentType = argumentType;
    }
	
	public void setArgumentValue(String argumentValue) {
		this.value= argumentValue;
	}
	
	public String getArgumentValue() {
		return value;
	}
	
	public boolean isNegative() {
        return negative;
    }
	
	public void setNegative(boolean negative) {
	    this.negative= negative;
    }
	
	/**
	 * The copy keeps the id, texts, argument type and negation flag. The argument value is not
	 * carried over, so it is null in the copy.
	 */
	public JSCondition copy() {
	    JSCondition jsCondition= new JSCondition(id, label, tooltip, negativeLabel, negativeTooltip, argumentType);
	    jsCondition.setNegative(negative);
	    return jsCondition;
	}
}
