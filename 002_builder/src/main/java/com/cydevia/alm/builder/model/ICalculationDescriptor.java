/*
 * Describes a calculation for an artifact: goals, properties, an aggregation flag, extended
 * descriptors and report definitions. Each report definition names a plugin by group and artifact
 * id and carries its DOM definition.
 */
package com.cydevia.alm.builder.model;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Descriptor of a calculation for a single artifact.
 * 
 */
public interface ICalculationDescriptor {

    public String getName();

    public String getDescription();
    
	public List getGoals();

	public Properties getCalculationProperties();
    
    public boolean isAggregation();
    
    public List getExtendedDescriptors();
    
	public List getCalculationReportDefinitions();

    public interface IReportDefinition {
    	
		public String getGroupId();
		
		public String getArtifactId();
		
		public Element getPluginDefinition();
		
    }
    
}
