/*
 * Import rule for one target field. It names the extractor and its argument, the value to use, and
 * the conditions and junction that decide when the rule applies.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.IJSUIValue;

import java.util.ArrayList;
import java.util.List;

public class JSFieldRule implements IsSerializable {
	
	private String fieldId;
	private JSExtractor extractor;
	private String extractorArgument;
	private IJSUIValue value;
	/**
	 * Not set by either constructor, so it stays null until setConditionJunction is called.
	 */
	private JSConditionsJunction conditionJunction;
	/**
	 * Starts empty and has no setter. Callers add conditions to the list returned by
	 * getConditions.
	 */
	private List<JSCondition> conditions = new ArrayList<JSCondition>();
	
	public JSFieldRule() {
		
	}
	
	/**
	 * Leaves the junction null and the condition list empty.
	 */
	public JSFieldRule(String fieldId, JSExtractor extractor, String extractorArgument, IJSUIValue value) {
		this.fieldId = fieldId;
		this.extractor = extractor;
		this.extractorArgument = extractorArgument;
		this.value = value;
	}
	
	public String getFieldId() {
	    return fieldId;
    }
	
	public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public IJSUIValue getValue() {
		return value;
	}
	
	public void setValue(IJSUIValue value) {
		this.value = value;
	}
	
	public JSExtractor getExtractor() {
		return extractor;
	}
	
	public void setExtractor(JSExtractor extractor) {
        this.extractor = extractor;
    }
	
	public String getExtractorArgument() {
		return extractorArgument;
	}
	
	public void setExtractorArgument(String extractorArgument) {
        this.extractorArgument = extractorArgument;
    }
	
	public JSConditionsJunction getConditionJunction() {
		return conditionJunction;
	}
	
	public void setConditionJunction(JSConditionsJunction conditionJunction) {
        this.conditionJunction = conditionJunction;
    }
	
	public List<JSCondition> getConditions() {
		return conditions;
	}
}
