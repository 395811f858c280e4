/*
 * Describes one exporter: its ID, label, hint, content type, file name, accepted export types,
 * whether it uses templates or a selectable charset, and its parameters. IFieldExportCapability
 * decides, per field ID and type, whether a field can be exported and whether only read-only
 * export is possible.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.subterra.base.data.model.IType;

import java.util.List;
import java.util.Set;

public interface IExporterDescriptor {
	String getId();
	
	String getLabel();

	String getHint();
	
	String getContentType();
	
	String getFileName();
	
	Set<String> getExportTypes();
	
	boolean isTemplateExporter();
	
	boolean isCharsetSelectable();

	IFieldExportCapability getFieldExportCapability();

	List getParameterDescriptors();
	
	
	@Deprecated
	boolean isFieldsExporter();
	
	@Deprecated
	boolean canExportField(String fieldId);
	
	@Deprecated
	boolean isTreeExporter();
	
	interface IFieldExportCapability {	    

	    boolean canExport(final String fieldId, IType ptype);

	    boolean canExportReadOnly();
	    
	    boolean canExportOnlyReadOnly(final String fieldId, IType ptype);
	}	
}
