/*
 * Central registry and runner for exports. It lists exporter descriptors, either all of them or
 * those for a module ID, and starts an export from a descriptor and a configuration. It tracks the
 * resulting exports by ID or by user until they are removed. It also manages templates per
 * descriptor, which are looked up, written or deleted by name within a context; the older
 * overloads that take no context are deprecated. The EXP_ constants are fixed identifier strings
 * for individual export formats.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public interface IExportManager {
    String EXP_EXCEL_TEMPLATE = "excel";
    String EXP_WORD_TEMPLATE = "word";
    String EXP_EXCEL_LIVEDOC = "excelLiveDoc";
    String EXP_WORD_LIVEDOC = "wordLiveDoc";
    String EXP_MSPROJECT = "project";
    String EXP_CSV = "csv";
    String EXP_EXCEL_TABLE = "excelTable";
    String EXP_EXCEL_MATRIX = "excelMatrix";
    String EXP_EXCEL_TRACEABILITY_REPORT = "excelTraceabilityReport";
    String EXP_XML_XML = "xmlExportXml";
    String EXP_XML_HTML = "xmlExportHtml";
    String EXP_XML_TXT = "xmlExportTxt";
    String EXP_XML_PDF = "pdfExport";
    String EXP_XML_RTF = "rtfExport";
    String EXP_WORD_ROUND_TRIP = "wmlExport";
    String EXP_EXCEL_ROUND_TRIP = "xlsx";

    Collection<IExporterDescriptor> getExporterDescriptors(String moduleId);
    
    IExporterDescriptor getExporterDescriptor(String id);
    
    IExport startExport(IExporterDescriptor descriptor, IExportConfiguration configuration);
    
    void removeExport(IExport export);

    List<IExport> getExports(IUser user);
    
    IExport getExport(String id);
    
    List<IExportTemplate> getTemplates(IExporterDescriptor descriptor, IContextId contextId);
    
    IExportTemplate getTemplate(IExporterDescriptor descriptor, String name, IContextId contextId);
    
    /**
     * Takes the template content as a stream, together with a flag that tells whether the content
     * is a folder, and returns the resulting template.
     */
    IExportTemplate setTemplateContent(IExporterDescriptor descriptor, String name, IContextId contextId, InputStream content, boolean isFolder);
    
    void deleteTemplate(IExporterDescriptor descriptor, String name, IContextId contextId);

	@Deprecated
	Collection<IExportTemplate> getTemplates(IExporterDescriptor descriptor);
    
	@Deprecated
    IExportTemplate getTemplate(IExporterDescriptor descriptor, String name);
    
	@Deprecated
	IExportTemplate createTemplate(IExporterDescriptor descriptor, String name, InputStream content);

	@Deprecated
    void deleteTemplate(IExporterDescriptor descriptor, String name);

	@Deprecated
    Collection<IExporterDescriptor> getExporterDescriptors();
    
}
