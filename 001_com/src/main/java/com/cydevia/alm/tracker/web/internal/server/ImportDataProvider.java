/*
 * Connects the tracker's import manager to the web client. It converts importer descriptors,
 * templates and import status into JSImportData transfer objects, and starts imports from files
 * already uploaded through FileUploadServlet. Importers are filtered by tracker policy in
 * toJSImporter, so both the list and the single lookup hide the same restricted ones. startImport
 * builds a configuration for the scope. It then either runs an uncommitted Excel round-trip
 * preview synchronously, or hands the job to the import manager and waits for it, so both paths
 * return final status. Service references are static and looked up when the class loads.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IParameterDescriptor;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.importer.IImportInfo;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
import com.cydevia.alm.tracker.importer.ITestResultsImportResult;
import com.cydevia.alm.tracker.importer.IWorkItemImportResult;
import com.cydevia.alm.tracker.importer.ImportConfiguration;
import com.cydevia.alm.tracker.importer.ModuleImportConfiguration;
import com.cydevia.alm.tracker.internal.importer.SecureImportConfiguration;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelRoundTripImportCommand;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelRoundTripImporter;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.spi.service.Log4jLogger;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ImportDataProvider {

    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(
            IProjectService.class);

    public static JSImportData getImportData(final String importType, final IScope scope) {
        return new JSImportData(getImporters(importType, scope));
    }

    /**
     * Returns null both for an unknown id and for an importer that tracker policy hides.
     */
    public static JSImportData.JSImporter getImporter(final String importerId, final IScope scope) {
        IImportManager importManager = trackerService.getImportManager();
        IImporterDescriptor descriptor = importManager.getImporterDescriptor(importerId);
        return descriptor != null ? toJSImporter(descriptor, scope) : null;
    }

    private static List<JSImportData.JSImporter> getImporters(final String importType, final IScope scope) {
        IImportManager importManager = trackerService.getImportManager();
        Collection<IImporterDescriptor> descriptors = importManager.getImporterDescriptors(importType);
        List<JSImportData.JSImporter> result = new ArrayList<JSImportData.JSImporter>(descriptors.size());
        for (IImporterDescriptor descriptor : descriptors) {
            JSImportData.JSImporter importer = toJSImporter(descriptor, scope);
            // A null from toJSImporter marks an importer the policy forbids, so it is left out of
            // the list.
            if(importer != null) {
                result.add(importer);
            }
        }
        return result;
    }

    /**
     * Builds the client view of one importer: templates visible in the scope's context, and the
     * parameter descriptors with their type names and defaults. The template list stays null for
     * non-template importers. Policy checks keyed by importer id come next: a restricted importer
     * yields null. The plain Excel importer is kept but marked unusable, with a localized reason,
     * when no project is in scope or work items cannot be created there.
     */
    private static JSImportData.JSImporter toJSImporter(final IImporterDescriptor descriptor, final IScope scope) {
        IImportManager importManager = trackerService.getImportManager();
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        List<JSImportData.JSImportTemplate> jsTemplates = null;
        if (descriptor.isTemplateImporter()) {
            Collection<IImportTemplate> templates = importManager.getTemplates(descriptor, contextId);
            jsTemplates = new ArrayList<JSImportData.JSImportTemplate>(templates.size());
            for (IImportTemplate template : templates) {
                jsTemplates.add(toJSImportTemplate(template));
            }
        }
        List<JSExporter.JSExportParameter> params = new ArrayList<JSExporter.JSExportParameter>();
        for (IParameterDescriptor p : descriptor.getParameterDescriptors()) {
            // Parameters reuse the exporter's parameter transfer object, and the type travels as
            // its name.
            params.add(new JSExporter.JSExportParameter(p.getId(), p.getLabel(), p.getType().getName(), p.getDefaultValue()));
        }

        JSImportData.JSImporter importer = new JSImportData.JSImporter(descriptor.getId(), descriptor.getLabel(), jsTemplates);
        if("msproject".equals(descriptor.getId())) {
            //if MSProject import/export is restricted
            if(!trackerService.getTrackerPolicy().canUseMSProjectImpExp()) {
                return null;
            }
        }
        if("excelLiveDoc".equals(descriptor.getId())) {
            //if LiveDoc Excel import is restricted
            if(!trackerService.getTrackerPolicy().canUseLiveDocsImport()) {
                return null;
            }
        }
        if("wordLiveDoc".equals(descriptor.getId())) {
            //if LiveDoc Word import is restricted
            if(!trackerService.getTrackerPolicy().canUseLiveDocsImport()) {
                return null;
            }
        }
        if("xlsxRoundtrip".equals(descriptor.getId())) {
            //if Excel Round Trip is restricted
            if(!trackerService.getTrackerPolicy().canUseExcelRoundTrip()) {
                return null;
            }
        }
        if("excel".equals(descriptor.getId())) {
            //if Excel Import is restricted
            if(!trackerService.getTrackerPolicy().canUseExcelImport()) {
                return null;
            }
            //usable only inside a project and with permission to create work items
            if(scope.getProjectId() == null) {
                // Only one reason is recorded: outside a project, the create-permission check is
                // not made.
                importer.setCannotUse(Localization.getString("dialog.import.cannotUseOutsideProject"));
            } else if(!trackerService.getTrackerPolicy().canCreateWorkItems(contextId)) {
                importer.setCannotUse(Localization.getString("dialog.import.cannotUseWithoutCreateWorkItemPermission"));
            }
        }
        // Parameters are attached only to importers that passed every policy check.
        importer.setParameters(params);
        return importer;
    }

    public static JSImportData.JSImportTemplate toJSImportTemplate(final IImportTemplate template) {
        return new JSImportData.JSImportTemplate(template.getName(), template.getLabel(), isProjectTemplate(template));
    }

    /**
     * True when the template's context id maps to a project, otherwise false.
     */
    public static boolean isProjectTemplate(final IImportTemplate template) {
        IContextId contextId = template.getContextId();
        if (projectService.getProjectForContextId(contextId) != null) {
            return true;
        }
        return false;
    }

    /**
     * Success is reported only once the import has finished, so a running import always shows as
     * unsuccessful. The job's status message and current task name are copied as they are.
     */
    public static JSImportData.JSImportInfo toJSImportInfo(final IImportInfo importInfo) {
        IUser author = importInfo.getAuthor();
        String authorId = author != null ? author.getId() : null;
        boolean successful = importInfo.isFinished() && importInfo.isSuccessful();
        String statusMessage = null;
        if (importInfo.getJob().getStatus() != null) {
            statusMessage = importInfo.getJob().getStatus().getMessage();
        }
        String currentTaskName = importInfo.getJob().getCurrentTaskName();
        return toJSImportInfo(importInfo.getImportId(), importInfo.isFinished(), successful, authorId, statusMessage,  currentTaskName, importInfo.getImportResult());
    }

    /**
     * A work-item result supplies the updated, created and all counts together with their queries.
     * A test-results result adds per-option test-case counts to that object, copied into a
     * LinkedHashMap in the source map's iteration order, with each option reduced to id and name.
     * Any other result, or null, leaves the JS result null.
     */
    @NotNull
    public static JSImportData.JSImportInfo toJSImportInfo(final String importId, final boolean finished, final boolean successful,
            final String authorId, final String statusMessage, final String currentTaskName, final IImportCommand.IImportResult importResult) {
        JSImportData.JSImportResult jsImportResult = null;
        if (importResult instanceof IWorkItemImportResult) {
            IWorkItemImportResult workItemImportResult = (IWorkItemImportResult) importResult;
            jsImportResult = new JSImportData.JSImportResult(workItemImportResult.getUpdatedCount(), workItemImportResult.getUpdatedQuery(),
                    workItemImportResult.getCreatedCount(), workItemImportResult.getCreatedQuery(), workItemImportResult.getAllCount(),
                    workItemImportResult.getAllQuery());
        }
        if (importResult instanceof ITestResultsImportResult) {
            ITestResultsImportResult testImportResult = (ITestResultsImportResult) importResult;
            Map<IEnumOption, Integer> countByResult = testImportResult.getTestCasesCountByResult();
            LinkedHashMap<JSEnumOption, Integer> jsCountByResult = new LinkedHashMap<JSEnumOption, Integer>();
            if (countByResult != null) {
                for (Map.Entry<IEnumOption, Integer> entry : countByResult.entrySet()) {
                    IEnumOption result = entry.getKey();
                    JSEnumOption jsResult = new JSEnumOption(result.getId(), result.getName(), null);
                    jsCountByResult.put(jsResult, entry.getValue());
                }
            }
            jsImportResult.setTestCasesByResult(jsCountByResult);

        }
        return new JSImportData.JSImportInfo(importId, finished, successful, authorId, statusMessage, jsImportResult, currentTaskName);
    }

    /**
     * Opens the uploaded file, takes each parameter's defaultValue field as the value passed to
     * the importer under its id, and builds a module configuration or a secure or plain one. A
     * preview executes without committing and returns at once. A real import is started through
     * the import manager and joined, so this call blocks until the job ends.
     */
    public static JSImportData.JSImportInfo startImport(final String importerId, final String importType, final boolean preview, final boolean secure,
            final String filePath, final Map<String, JSExporter.JSExportParameter> params, final String templateName, final IScope scope) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        IImportManager importManager = trackerService.getImportManager();
        IImporterDescriptor imp = importManager.getImporterDescriptor(importerId);
        IImportTemplate template = null;
        // A template name is ignored for importers without templates; otherwise it is resolved in
        // the scope's context.
        if (imp.isTemplateImporter() && templateName != null) {
            template = importManager.getTemplate(imp, templateName, contextId);
        }
        InputStream content;
        try {
            // filePath is resolved under the upload folder. Anything whose canonical path falls
            // outside it, such as ../x, is rejected with FileNotFoundException, which is rethrown
            // as WrapperException.
            File uploadedFile = new File(FileUploadServlet.getUploadFolder(), filePath);
            if (!isInFolder(new File(FileUploadServlet.getUploadFolder(), ""), uploadedFile)) {
                throw new FileNotFoundException(filePath);
            }
            // The stream goes into the configuration and is not closed in this method.
            content = new FileInputStream(uploadedFile);
        } catch (FileNotFoundException e) {
            throw new WrapperException(e);
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (params != null) {
            for (Map.Entry<String, JSExporter.JSExportParameter> param : params.entrySet()) {
                String paramId = param.getKey();
                Object value = param.getValue().getDefaultValue();
                parameters.put(paramId, value);
            }
        }
        // Declared as Object and later cast both to ImportConfiguration and to
        // IImportConfiguration, so each type built here must be both.
        Object configuration; 
        if (JSImportData.JSImporter.IMPORT_TYPE_MODULE.equals(importType)) {
            configuration = new ModuleImportConfiguration(content, ModulesDataProvider.getModule(scope), template);
        } else {
            configuration = secure ? new SecureImportConfiguration(content, contextId, template) : new ImportConfiguration(content, contextId, template);
        }
        ((ImportConfiguration)configuration).setParams(parameters);

        if(preview){
            IImportCommand.IImportResult result;
            try {
                result = startPreviewImport((IImportConfiguration)configuration);
            } catch (Exception e) {
                throw new WrapperException(e);
            }
            // The preview is reported as finished, succeeding only when its status is OK, and has
            // no import id, author or task name.
            boolean successful = result.getStatus() == IImportCommand.IImportResult.Status.OK;
            String statusMessage = result.getMessage();
            return toJSImportInfo(null, true, successful, null, statusMessage, null, result);
        }
        IImportInfo importInfo = importManager.startImport(imp, (IImportConfiguration)configuration);
        try {
            // Any exception from join is rethrown wrapped in WrapperException.
            importInfo.getJob().join();
        } catch (Exception e) {
            throw new WrapperException(e);
        }
        return toJSImportInfo(importInfo);
    }

    /**
     * Unlike the IconsServlet check, the folder itself does not count as inside: the file must lie
     * strictly below it.
     */
    private static boolean isInFolder(final File folder, final File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds an Excel round-trip command directly rather than through the import manager, whatever
     * importer was requested. It wires in the tracker, project and transaction services, then
     * executes with commit off and no progress monitor, returning the command's result.
     */
    @NotNull
    private static IImportCommand.IImportResult startPreviewImport(@NotNull IImportConfiguration configuration) throws Exception {
        ExcelRoundTripImporter factory = new ExcelRoundTripImporter();
        factory.setTrackerService(trackerService);
        factory.setProjectService(projectService);
        factory.setTransactionService((ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class));

        ExcelRoundTripImportCommand command = (ExcelRoundTripImportCommand)factory.createImportCommand();
        command.setImportConfiguration(configuration);
        command.setLogger(new Log4jLogger(Logger.getLogger(ImportDataProvider.class)));
        command.setProgressMonitor(null);
        command.setCommit(false);
        command.execute();
        return command.getResult();
    }

    /**
     * Returns null when the import manager knows no import with this id.
     */
    public static JSImportData.JSImportInfo getImportInfo(final String importId) {
        IImportManager importManager = trackerService.getImportManager();
        IImportInfo importInfo = importManager.getImport(importId);
        return importInfo != null ? toJSImportInfo(importInfo) : null;
    }

}
