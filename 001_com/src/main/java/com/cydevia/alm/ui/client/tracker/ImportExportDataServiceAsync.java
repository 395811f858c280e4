/*
 * Callback twin of ImportExportDataService for GWT client code. Each method mirrors a service
 * method's arguments and adds an AsyncCallback typed to its return value. Calls return at once,
 * and the server's value or failure reaches the callback later. A caller that needs a returned id,
 * such as one from startExport or requestPdfExportId, must therefore make the follow-up call from
 * inside that callback.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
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

public interface ImportExportDataServiceAsync {

    /**
     * projectNamespace here fills the service's projectName argument; GWT matches arguments by
     * order and type, not by name.
     */
    void getImportData(String projectNamespace, IScope scope, AsyncCallback<JSImportData> callback);

    void getImporter(String importerId, IScope scope, AsyncCallback<JSImportData.JSImporter> callback);

    void validateImport(String importId, String importerId, Map<String, JSExporter.JSExportParameter> parameters, String fileId, IScope fileScope, AsyncCallback<String> callback);

    void startImport(String projectNamespace, String importerId, boolean createBaseline, boolean replaceDocument, String sheetName, Map<String, JSExporter.JSExportParameter> parameters, String fileId, IScope fileScope, AsyncCallback<JSImportData.JSImportInfo> callback);

    void getImportInfo(String importId, AsyncCallback<JSImportData.JSImportInfo> callback);

    void getExport(String exportId, AsyncCallback<JSExporter.JSExport> callback);

    void getExportData(IScope scope, String exporterId, WITreeQuery query, AsyncCallback<JSExportData> callback);

    /**
     * projectNamespace here fills the service's projectId argument.
     */
    void startExport(String projectNamespace, JSExporter.JSExportConfiguration config, IScope scope, AsyncCallback<JSExporter.JSExport> callback);

    void setTemplateContent(String id, String resourceName, IScope scope, String name, boolean createTemplateFromDocument, AsyncCallback<List<JSExporter.JSExportTemplate>> callback);

    void deleteTemplate(String configName, String configType, IScope scope, AsyncCallback<List<JSExporter.JSExportTemplate>> callback);

    void getTemplateFields(String id, String resourceName, IScope scope, AsyncCallback<ArrayList<JSExportField>> callback);

    void validateNewConfigurationName(String projectId, boolean isTemplate, String name, IScope scope, AsyncCallback<String> callback);

    /**
     * Takes nothing beyond the callback; the new id arrives as a String in onSuccess.
     */
    void requestPdfExportId(AsyncCallback<String> callback);

    /**
     * onSuccess may receive null, since the service declares the status nullable.
     */
    void getPdfExportStatus(@NotNull String id, AsyncCallback<PdfExportStatus> callback);
}
