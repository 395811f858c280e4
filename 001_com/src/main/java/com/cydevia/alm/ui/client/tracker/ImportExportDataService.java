/*
 * Declares the server calls for import and export: getting import data and importers, validating
 * and starting an import and reading its info by id; getting exporter data, starting an export and
 * reading it by id; editing export templates, their fields and configuration names; and handing
 * out and polling PDF export ids. GWT RPC serves it at the relative path in its annotation, and
 * clients reach it through ImportExportDataServiceAsync.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.JSExportData;
import com.cydevia.alm.tracker.web.internal.shared.JSExportField;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.internal.shared.PdfExportStatus;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("ImportExportDataService")
public interface ImportExportDataService extends RemoteService {

    JSImportData getImportData(String projectName, IScope scope);

    JSImportData.JSImporter getImporter(String importerId, IScope scope);

    String validateImport(String importId, String importerId, Map<String, JSExporter.JSExportParameter> parameters, String fileId, IScope fileScope);

    /**
     * Returns the same info type that getImportInfo returns for an import id.
     */
    JSImportData.JSImportInfo startImport(String projectNamespace, String importerId, boolean createBaseline, boolean replaceDocument, String sheetName, Map<String, JSExporter.JSExportParameter> parameters, String fileId, IScope fileScope);

    JSImportData.JSImportInfo getImportInfo(String importId);

    JSExporter.JSExport getExport(String exportId);

    JSExportData getExportData(IScope scope, String exporterId, WITreeQuery query);

    JSExporter.JSExport startExport(String projectId, JSExporter.JSExportConfiguration config, IScope scope);

    ArrayList<JSExportField> getTemplateFields(String id, String resourceName, IScope scope);

    List<JSExporter.JSExportTemplate> setTemplateContent(String id, String resourceName, IScope scope, String name, boolean createTemplateFromDocument);

    List<JSExporter.JSExportTemplate> deleteTemplate(String configName, String configType, IScope scope);

    String validateNewConfigurationName(String projectId, boolean isTemplate, String name, IScope scope);

    /**
     * Always returns an id, which getPdfExportStatus then accepts; that status may come back null.
     */
    @NotNull
    String requestPdfExportId();

    @Nullable
    PdfExportStatus getPdfExportStatus(@NotNull String id);
}
