/*
 * Read-only view of an export's settings: context, module, charset, template, export fields and
 * named parameters, plus deprecated item accessors. IExportField describes one exported column by
 * ID, name, flags and width.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

public interface IExportConfiguration {

	IContextId getContextId();

	IModule getModule();

	String getCharset();

	IExportTemplate getTemplate();

	List<IExportField> getExportFields();
	
	Object getParameter(String id);
	
	@Deprecated
	List getFields();

	@Deprecated
    IPObjectTree getWorkItemTree();

	@Deprecated
    IPObjectList getWorkItems();
    
	@Deprecated
    String getQuery();

    interface IExportField {

        String getFieldId();

        String getFieldName();

        boolean isReadOnly();

        boolean isRemovable();

        int getColumnWidth();

    }
	
}
