/*
 * A stored export template with a name, label, location, content stream and context, which reports
 * its export fields for a given context.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.List;

public interface IExportTemplate {

	String getName();
	
	String getLabel();
	
    ILocation getLocation();
    
	InputStream getContent();
	
	IContextId getContextId();
	
	List<IExportConfiguration.IExportField> getExportFields(IContextId contextId);
}
