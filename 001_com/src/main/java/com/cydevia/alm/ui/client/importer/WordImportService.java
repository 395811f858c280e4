/*
 * Declares the GWT RPC service that the Word import dialog calls on the server. It loads import
 * data for a project, space and scope, previews and starts an import from a list of import rules,
 * and saves, loads and validates named rule configurations. The annotation gives the servlet path
 * relative to the module's base URL. WordImportServiceAsync is the client-side counterpart, with
 * the same methods plus a callback.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.PreviewResult;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@RemoteServiceRelativePath("WordImportService")
public interface WordImportService extends RemoteService {
    JSWordImportData getWordImportData(String projectId, String spaceId, IScope scope);

    @NotNull
    PreviewResult createImportPreview(String projectId, String spaceId, List<ImportRule> rules, IScope scope);

    JSImportData.JSImportInfo startImport(String projectId, String spaceId, String documentName, String documentTitle, String documentType, String description, List<ImportRule> rules, IScope scope);

    String saveConfiguration(String configurationName, boolean overwrite, boolean shared, IScope scope, List<ImportRule> rules);

    List<ImportRule> loadConfiguration(String configurationName, IScope scope);

    String validateConfiguration(List<ImportRule> rules, IScope scope);
}
