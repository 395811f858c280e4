/*
 * Asynchronous GWT counterpart of ExcelImportService. Each method takes the same arguments plus a
 * callback that receives the synchronous method's return value, with Void for methods that return
 * nothing. The client calls these through proxies created with GWT.create, and every method
 * returns at once.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.shared.importer.ExcelImportData;
import com.cydevia.alm.ui.shared.importer.ExcelImportModel;
import com.cydevia.portal.shared.navigation.IScope;

public interface ExcelImportServiceAsync {

    void getParams(String filePath, String fileName, IScope scope, AsyncCallback<ExcelImportService.Params> callback);

    void getModel(String filePath, String fileName, ExcelImportService.Params params, ExcelImportModel configuration, AsyncCallback<ExcelImportModel> callback);

    void getImportData(String filePath, String fileName, IScope scope, AsyncCallback<ExcelImportData> callback);

    void preview(String filePath, ExcelImportService.Params params, ExcelImportModel configuration, AsyncCallback<String> callback);

    /**
     * The callback receives the job info whose id page two polls until the import finishes.
     */
    void startImport(String filePath, ExcelImportService.Params params, ExcelImportModel configuration, AsyncCallback<JSImportData.JSImportInfo> callback);

    void removeTempFile(String filePath, AsyncCallback<Void> callback);

    void saveConfiguration(String configName, boolean projectCfg, boolean overwrite, ExcelImportService.Params params, ExcelImportModel model,
            AsyncCallback<Void> callback);
}
