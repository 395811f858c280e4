/*
 * Serves import, export and configuration-name RPC calls, mostly by forwarding to static
 * ImportDataProvider and ExportDataProvider methods. Most calls run their provider call inside an
 * anonymous TransactionalExecuter and return its result, while startImport and getImportInfo call
 * the provider directly. validateNewConfigurationName runs a fixed sequence of checks here,
 * returning the first localized error message or null when the name is acceptable; name clashes
 * are found through the tracker service's import manager. PDF export progress is read from the
 * shared ImportExportStatusKeeper instance, and an entry is dropped there once a finished status
 * has been read.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
import com.cydevia.alm.tracker.web.internal.server.ExportDataProvider;
import com.cydevia.alm.tracker.web.internal.server.ImportDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSExportData;
import com.cydevia.alm.tracker.web.internal.shared.JSExportField;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.internal.shared.PdfExportStatus;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportExportDataServiceImpl extends RPCServlet implements ImportExportDataService {
    /**
     * Every character in this string is banned from configuration names, tab included; the same
     * string is shown to the user in the error message.
     */
    private static final String NAME_INVALID_CHARS = "\\/:*?\"<>|#';$^`%~\t!";
    /**
     * Looked up once when the class is initialized and shared by all instances;
     * configurationExists uses it to reach the import manager.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    @Override
    public JSImportData getImportData(final String importType, final IScope scope) {
        // Parameters are final so the anonymous executer can capture them; the same pattern
        // repeats in the export and template methods below.
        return new TransactionalExecuter<JSImportData>() {
            @Override
            public JSImportData executeImpl() {
                return ImportDataProvider.getImportData(importType, scope);
            }
        }.execute();
    }

    @Override
    public JSImportData.JSImporter getImporter(final String importerId, final IScope scope) {
        return new TransactionalExecuter<JSImportData.JSImporter>() {
            @Override
            public JSImportData.JSImporter executeImpl() {
                return ImportDataProvider.getImporter(importerId, scope);
            }
        }.execute();
    }

    @Override
    public String validateImport(String importerId, String importType, Map<String, JSExporter.JSExportParameter> parameters, String selectedTemplate, IScope scope) {
        return null;
    }

    @Override
    public JSImportData.JSImportInfo startImport(String importerId, String importType, boolean previewImport, boolean importAsUser, String importFileName,
            Map<String, JSExporter.JSExportParameter> parameters, String selectedTemplate, IScope scope) {

        // Called without a TransactionalExecuter, unlike the import lookups above; all eight
        // arguments go to the provider as given and its JSImportInfo is returned.
        return ImportDataProvider.startImport(importerId, importType, previewImport, importAsUser, importFileName, parameters, selectedTemplate, scope);
    }

    @Override
    public JSImportData.JSImportInfo getImportInfo(String id) {
        // The id goes straight to the provider with no executer around the call.
        return ImportDataProvider.getImportInfo(id);
    }

    @Override
    public JSExporter.JSExport getExport(final String exportId) {
        return new TransactionalExecuter<JSExporter.JSExport>() {
            @Override
            public JSExporter.JSExport executeImpl() {
                return ExportDataProvider.getExport(exportId);
            }
        }.execute();
    }

    @Override
    public JSExportData getExportData(final IScope scope, final String exportType, final WITreeQuery filters) {
        return new TransactionalExecuter<JSExportData>() {
            @Override
            public JSExportData executeImpl() {
                return ExportDataProvider.getExportData(scope, exportType, filters);
            }
        }.execute();
    }

    @Override
    public JSExporter.JSExport startExport(final String exporterId, final JSExporter.JSExportConfiguration exportConfiguration, final IScope scope) {
        return new TransactionalExecuter<JSExporter.JSExport>() {
            @Override
            public JSExporter.JSExport executeImpl() {
                return ExportDataProvider.startExport(exporterId, exportConfiguration, scope);
            }
        }.execute();
    }

    @Override
    public List<JSExporter.JSExportTemplate> setTemplateContent(final String name, final String data, final IScope scope, final String exportType, final boolean saveToProject) {
        return new TransactionalExecuter<List<JSExporter.JSExportTemplate>>() {
            @Override
            public List<JSExporter.JSExportTemplate> executeImpl() {
                // saveToProject is forwarded as given, and the template list the provider returns
                // goes back to the client.
                return ExportDataProvider.setTemplateContent(name, data, scope, exportType, saveToProject);
            }
        }.execute();
    }

    @Override
    public List<JSExporter.JSExportTemplate> deleteTemplate(final String exportType, final String selectedTemplate, final IScope scope) {
        return new TransactionalExecuter<List<JSExporter.JSExportTemplate>>() {
            @Override
            public List<JSExporter.JSExportTemplate> executeImpl() {
                return ExportDataProvider.deleteTemplate(exportType, selectedTemplate, scope);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSExportField> getTemplateFields(final String exportType, final String templateName, final IScope scope) {
        return new TransactionalExecuter<ArrayList<JSExportField>>() {
            @Override
            public ArrayList<JSExportField> executeImpl() {
                return ExportDataProvider.getTemplateFields(exportType, templateName, scope);
            }
        }.execute();
    }

    /**
     * Checks run in order and the first failure wins: a blank or suffix-only name, then forbidden
     * characters, then an existing configuration; null means the name passed all three. For
     * example, with suffix .xml the input ' .xml ' trims to .xml and gets the fill-name message
     * even though it is not empty.
     */
    @Override
    public String validateNewConfigurationName(String text, boolean saveToProject, String cfgNameSuffix, IScope scope) {
        if (text == null || text.trim().isEmpty() || text.trim().equals(cfgNameSuffix)) {
            return Localization.getString("dialog.import.saveConfiguration.fillConfigurationName");
        } else if (containsForbiddenCharacters(text)) {
            return Localization.getString("dialog.import.saveConfiguration.configurationNameHasInvalidCharacter", NAME_INVALID_CHARS);
        } else if (configurationExists(text, saveToProject, scope)) {
            return Localization.getString("dialog.import.saveConfiguration.configurationAlreadyExists", text);
        }
        return null;
    }

    private boolean containsForbiddenCharacters(String text) {
        // Scans the banned set rather than the text and returns at the first banned character
        // present, e.g. 'a#b' stops once '#' is reached.
        for (int i = 0; i < NAME_INVALID_CHARS.length(); i++) {
            char c = NAME_INVALID_CHARS.charAt(i);
            if (text.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    private boolean configurationExists(String text, boolean saveToProject, IScope scope) {
        IImportManager importManager = ImportExportDataServiceImpl.trackerService.getImportManager();
        // Clashes are searched for only among templates of the importer descriptor registered
        // under the id word.
        IImporterDescriptor word = importManager.getImporterDescriptor("word");

        // A project context is passed only when saving to the project; otherwise getTemplates
        // receives null.
        IContextId projectId = saveToProject ? PObjectDataProvider.scopeToContextId(scope) : null;
        Collection<IImportTemplate> templates = importManager.getTemplates(word, projectId);

        for (IImportTemplate template : templates) {
            ImportDataProvider.isProjectTemplate(template);
            // A clash needs an exact, case-sensitive name match and the same project-or-not
            // placement as the requested save, so a name used by a non-project template does not
            // block saving that name to the project, and vice versa.
            if (text.equals(template.getName()) && ImportDataProvider.isProjectTemplate(template) == saveToProject) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    public PdfExportStatus getPdfExportStatus(@NotNull String exportId) {
        ImportExportStatusKeeper instance = ImportExportStatusKeeper.getInstance();
        PdfExportStatus ret = instance.get(exportId);
        // A finished status is removed as soon as it is read, so the next poll for the same id
        // returns null; unfinished statuses stay for later polls.
        if (ret != null && ret.isFinished()) {
            instance.remove(exportId);
        }
        return ret;
    }

    @Override
    @NotNull
    public String requestPdfExportId() {
        // Only generates the id; nothing is stored under it until putExport is called with a
        // status.
        return ImportExportStatusKeeper.getInstance().generateNewId();
    }
}
