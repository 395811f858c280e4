/*
 * Asynchronous counterpart of WordImportService, used by GWT client code. Each method takes the
 * synchronous method's parameters in the same order plus a final AsyncCallback. It returns nothing
 * and hands the synchronous method's result to the callback when the server replies. The parameter
 * lists must stay identical to WordImportService, because GWT pairs the two interfaces by method
 * name and signature.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.PreviewResult;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.List;

public interface WordImportServiceAsync {
    void getWordImportData(String projectId, String spaceId, IScope scope, AsyncCallback<JSWordImportData> callback);

    void createImportPreview(String projectId, String spaceId, List<ImportRule> rules, IScope scope, AsyncCallback<PreviewResult> callback);

    void startImport(String projectId, String spaceId, String documentName, String documentTitle, String documentType, String description, List<ImportRule> rules, IScope scope, AsyncCallback<JSImportData.JSImportInfo> callback);

    void saveConfiguration(String configurationName, boolean overwrite, boolean shared, IScope scope, List<ImportRule> rules, AsyncCallback<String> callback);

    void loadConfiguration(String configurationName, IScope scope, AsyncCallback<List<ImportRule>> callback);

    void validateConfiguration(List<ImportRule> rules, IScope scope, AsyncCallback<String> callback);
}
