/*
 * Calculation descriptor that additionally lists calculator definitions, each naming a plugin by
 * group and artifact id with its DOM definition.
 */
package com.cydevia.alm.builder.model;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Calculation custom calculators\calculation plugins descriptor. 
 * 
 */
public interface ICustomCalculationDescriptor extends ICalculationDescriptor {

	public List getCalculatorDefinitions();
    
    public interface ICalculatorDefinition {
    	
		public String getGroupId(); 
		
		public String getArtifactId();
		
		public Element getPluginDefinition();
		
    }

}
