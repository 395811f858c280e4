/*
 * Serves the Word import dialog. It loads dialog data and rule templates, renders a preview of an
 * uploaded document, starts the module import, and saves, loads and validates rule sets. Uploaded
 * files are reached only through the upload folder, and their canonical paths are checked before
 * opening. Rules sent by the client become an analyzer configuration through
 * WordImportTransformer. That configuration is then handed to a parser, serialized into import
 * parameters, or stored as a named template. The preview opens and ends its own transaction, while
 * the other entry points run inside TransactionalExecuter.
 */
package com.cydevia.alm.ui.server.importer;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalysisService;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentParser;
import com.cydevia.alm.tracker.importer.docanalysis.InvalidDocumentException;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ConfigurationException;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.web.internal.server.ImportDataProvider;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.client.importer.WordImportService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.ooxml.RichText;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.PreviewResult;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WordImportServiceImpl extends RPCServlet implements WordImportService {

    /**
     * Package-visible list of field ids; being an Arrays.asList view it is fixed-size, so add or
     * remove throws UnsupportedOperationException.
     */
    static final Collection<String> IGNORED_FIELDS = Arrays.asList("previousStatus", "updated", "created",
            "resolvedOn", "resolution", "module", "plannedStart", "plannedEnd", "outlineNumber", "id", "module",
            "plannedStart", "plannedEnd", "outlineNumber", "status", "project", "location", "author", "type",
            "autoSuspect");

    /**
     * The service handles are resolved once, during class initialization, so the platform must be
     * running when this class is first loaded. They are shared by every static helper here and
     * reach WordImportServiceProvider through toProject and createWorkItemRules.
     */
    static IDocumentAnalysisService docAnalysisService = (IDocumentAnalysisService) PlatformContext.getPlatform()
            .lookupService(IDocumentAnalysisService.class);
    private static ITransactionService txService = (ITransactionService) PlatformContext.getPlatform()
            .lookupService(ITransactionService.class);
    static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);

    @Override
    public JSWordImportData getWordImportData(final String filePath, final String configName, final IScope scope) {
        // The work happens in executeImpl, which runs only when execute() is called on the
        // anonymous executer.
        return new TransactionalExecuter<JSWordImportData>() {
            @Override
            public JSWordImportData executeImpl() {
                return WordImportServiceProvider.getWordImportData(filePath, configName, scope);
            }
        }.execute();
    }

    /**
     * Resolves the client-supplied relative path against the upload folder. The base is given as
     * folder plus "." so that its canonical form is the folder itself. A missing file surfaces as
     * WrapperException.
     */
    static InputStream getContent(String filePath) {
        try {
            return new FileInputStream(requireWithin(new File(FileUploadServlet.getUploadFolder(), "."),
                    new File(FileUploadServlet.getUploadFolder(), filePath)));
        } catch (FileNotFoundException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before checking.
     * For example, with base /up, the file /up/../etc/x becomes /etc/x and is rejected, while
     * /up/a/b passes. The original File object is returned, not its canonical form.
     */
    private static File requireWithin(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /up2/x from passing a plain prefix
            // test against /up.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // The base directory itself is accepted through the equals branch.
            if (!path.equals(basePath) && !path.startsWith(prefix)) {
                throw new IllegalArgumentException("Invalid file path: " + file.getPath());
            }
            return file;
        } catch (IOException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * The parser is created with a null argument and given the stream; an InvalidDocumentException
     * from that setup goes to the caller.
     */
    static IDocumentParser setupDocParser(final InputStream is) throws InvalidDocumentException {
        IDocumentParser docParser = docAnalysisService.createDocumentParser(null);
        docParser.setDocument(is);
        return docParser;
    }

    @Override
    @NotNull
    public PreviewResult createImportPreview(final String filePath, final String spaceId,
            final List<ImportRule> jsRules, final IScope scope) {
        try {
            // beginTx sits outside the inner try, so endTx runs only once a transaction has
            // actually begun.
            txService.beginTx();
            try {
                IDocumentParser docParser = docAnalysisService.createDocumentParser(null);
                docParser.setDocument(getContent(filePath));
                ITrackerProject project = toProject(scope);
                // the preview is rendered from a temporary module with a unique name
                IModule module = createModule(project, "_document_import_" + System.currentTimeMillis(), spaceId);
                // The client's rules are built against the same scope's project that owns the
                // temporary module.
                IConfiguration analyzerConfig = createConfigurationFromJS(jsRules, scope);
                IDocumentAnalyzer analyzer = docAnalysisService.createDocumentAnalyzer(module, analyzerConfig);
                docParser.setDocumentAnalyzer(analyzer);

                // Images found while parsing are copied into a directory beside the uploaded file,
                // and the preview links to them there.
                IDocumentParser.IImageHandler imageHandler = new PreviewImageHandler(filePath);

                RichText preview = docParser.parseDocument(imageHandler, true);
                // The parsed text is stored as the module's home page and saved before rendering,
                // because renderHomePageContent works from the module rather than from the
                // RichText.
                module.setHomePageContent(preview.getText());
                module.save();

                String content = module.renderHomePageContent("preview", null, null)
                        .getContent();
                // The result carries the rendered content plus the tables the parser reported as
                // partially imported or unsupported.
                PreviewResult result = new PreviewResult(content, docParser.getPartiallyImportedTables(),
                        docParser.getUnsupportedTables());
                return result;
            } finally {
                txService.endTx(true);
            }
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Shared by the preview, the import parameters and template saving, so all three interpret the
     * client's rules the same way.
     */
    private static IConfiguration createConfigurationFromJS(final List<ImportRule> jsRules, final IScope scope) {
        ITrackerProject project = toProject(scope);
        WordImportTransformer transformer = new WordImportTransformer(project);
        return transformer.transformRules(jsRules);
    }

    /**
     * For example, "abc.docx" gives "abc.docx_dir", which is resolved relative to the upload
     * folder.
     */
    private static String getDocumentTempDirName(final String filePath) {
        return filePath + "_dir";
    }

    /**
     * Keeps the relative directory name for building URLs and the resolved File for writing image
     * data.
     */
    private static class PreviewImageHandler implements IDocumentParser.IImageHandler {

        private final String documentTempDirName;
        private final File tempDir;

        private PreviewImageHandler(final String filePath) {
            documentTempDirName = getDocumentTempDirName(filePath);
            tempDir = getTempFile(getDocumentTempDirName(filePath));
        }

        /**
         * The file name joins the image id and name, so "rId5" and "img.png" give "rId5_img.png".
         * An existing file is reused, so each image is written at most once per upload. When the
         * image data is null nothing is written, but a URL is still returned. The URL would then
         * be "/cydevia/module-attachment/rId5_img.png?tempFileName=abc.docx_dir/rId5_img.png".
         */
        @Override
        public String handleImage(final String url, final IModule module,
                final RichText.IImageProvider imageProvider) {
            try {
                String uniqueFileName = imageProvider.getImageId(url) + "_" + imageProvider.getImageName(url);
                // The check also applies to the image's own name, so a name containing ".." cannot
                // place the file outside the temporary directory.
                File tempFile = requireWithin(tempDir, new File(tempDir, uniqueFileName));
                if (!tempFile.exists()) {
                    byte[] imageData = imageProvider.getImageData(url);
                    if (imageData != null) {
                        // The directory is created lazily, only when there is image data to write.
                        if (!tempDir.exists()) {
                            FileHelper.mkdirs(tempDir);
                        }
                        FileHelper.copyStreamToFile(new ByteArrayInputStream(imageData), tempFile);
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("/cydevia/module-attachment").append("/").append(uniqueFileName)
                        .append("?tempFileName=").append(documentTempDirName).append("/").append(uniqueFileName);
                return sb.toString();
            } catch (IOException e) {
                // IOException is unchecked here because handleImage does not declare it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Applies the same upload-folder check as getContent, but returns the File instead of opening
     * it.
     */
    private static File getTempFile(String filePath) {
        return requireWithin(new File(FileUploadServlet.getUploadFolder(), "."),
                new File(FileUploadServlet.getUploadFolder(), filePath));
    }

    /**
     * Creates a module at the spaceId location whose only allowed work item type is "requirement"
     * and whose structure link role is "parent", with outline numbering switched on. It is saved
     * here and saved again by the preview once content is set.
     */
    private static IModule createModule(ITrackerProject project, String moduleName, String spaceId) {
        IModuleManager moduleManager = trackerService.getModuleManager();
        ILocation location = Location.getLocation(spaceId);

        IModule module = null;
        List<ITypeOpt> allowedWITypes = new ArrayList<ITypeOpt>();
        allowedWITypes.add((ITypeOpt) project.getWorkItemTypeEnum().wrapOption("requirement"));
        ILinkRoleOpt structureLinkRole = (ILinkRoleOpt) project.getWorkItemLinkRoleEnum().wrapOption("parent");
        module = moduleManager.createModule(project, location, moduleName, allowedWITypes, structureLinkRole, false);
        module.setUsesOutlineNumbering(true);
        module.save();
        return module;
    }

    /**
     * The name of the scope's context id is used as the tracker project id.
     */
    static ITrackerProject toProject(final IScope scope) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        String projectId = contextId.getContextName();
        return trackerService.getTrackerProject(projectId);
    }

    /**
     * Fetches the named template of the "word" importer in the project's context and parses its
     * content into a configuration for that project.
     */
    static IConfiguration createWorkItemRules(String configName, ITrackerProject project) throws ConfigurationException {

        IImportManager importManager = trackerService.getImportManager();
        IImporterDescriptor wordImporterDesc = importManager.getImporterDescriptor("word");
        IImportTemplate config = importManager.getTemplate(wordImporterDesc, configName, project.getContextId());
        return docAnalysisService.readConfigurationFromXML(config.getContent(), project);

    }

    /**
     * On success, info.scope is pointed at the new module's location, built as spaceId + "/" +
     * moduleName. The client can then navigate there; a failed import returns info unchanged.
     */
    @Override
    public JSImportData.JSImportInfo startImport(final String filePath, final String fileName,
            final String moduleName, final String moduleTitle, final String spaceId, final String moduleTypeId,
            final List<ImportRule> jsRules, final IScope scope) {
        return new TransactionalExecuter<JSImportData.JSImportInfo>() {
            @Override
            public JSImportData.JSImportInfo executeImpl() {
                JSImportData.JSImportInfo info = ImportDataProvider.startImport("word",
                        JSImportData.JSImporter.IMPORT_TYPE_MODULES, false, false, filePath,
                        createImportParams(fileName, moduleName, moduleTitle, spaceId, moduleTypeId, jsRules, scope),
                        null, scope);

                if (info.successful) {
                    ILocation location = Location.getLocation(spaceId + "/" + moduleName);
                    info.scope = new DSPathScope(scope.getProjectId(),
                            ModulesDataProvider.getModulesDSPathFromRelativeLocation(location), false, false);
                }

                return info;
            }
        }.execute();
    }

    /**
     * Resolves moduleName as a location within the project and reports whether a resolvable module
     * exists there.
     */
    protected boolean moduleExists(String projectId, String moduleName) {
        IProject project = trackerService.getTrackerProject(projectId);
        ILocation location = Location.getLocation(moduleName);
        IModule module = trackerService.getModuleManager().getModule(project, location);
        return !module.isUnresolvable();
    }

    /**
     * A LinkedHashMap keeps the parameters in insertion order. Each parameter repeats its key as
     * the first constructor argument, and configXML comes last, built from the client's rules.
     */
    private static Map<String, JSExporter.JSExportParameter> createImportParams(String fileName, String moduleName,
            String moduleTitle, String spaceId, String moduleTypeId, final List<ImportRule> jsRules, IScope scope) {
        Map<String, JSExporter.JSExportParameter> params = new LinkedHashMap<String, JSExporter.JSExportParameter>();
        params.put("_fileName",
                new JSExporter.JSExportParameter("_fileName", null, null, fileName));
        params.put("module_name",
                new JSExporter.JSExportParameter("module_name", null, null, moduleName));
        params.put("module_title",
                new JSExporter.JSExportParameter("module_title", null, null, moduleTitle));
        params.put("module_space",
                new JSExporter.JSExportParameter("module_space", null, null, spaceId));
        params.put("module_type",
                new JSExporter.JSExportParameter("module_type", null, null, moduleTypeId));

        IConfiguration configuration = createConfigurationFromJS(jsRules, scope);
        String configXML = configurationToString(configuration);
        params.put("configXML",
                new JSExporter.JSExportParameter("configXML", null, null, configXML));
        return params;
    }

    /**
     * rethrowAsUnchecked deals with the exception; the trailing throw ends the catch branch
     * abruptly, so the method compiles without a return.
     */
    private static String configurationToString(IConfiguration configuration) {
        try {
            return new String(serializeConfiguration(configuration), "UTF-8");
        } catch (Exception e) {
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }

    /**
     * The configuration is written to an in-memory buffer, where close has no effect. Any failure
     * is rethrown as RuntimeException.
     */
    private static byte[] serializeConfiguration(IConfiguration configuration) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            docAnalysisService.writeConfiguration(configuration, baos);
            baos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null on success. If a DriverException with an authorization failure is found in the
     * error, it becomes a localized message naming the configuration folder. Every other runtime
     * exception is rethrown as is.
     */
    @Override
    public String saveConfiguration(final String templateName, final boolean projectCfg, final boolean overwrite,
            final IScope scope, final List<ImportRule> rules) {
        try {
            return new TransactionalExecuter<String>() {
                @Override
                public String executeImpl() {
                    WordImportServiceImpl.saveConfigurationImpl(templateName, projectCfg, overwrite, scope, rules);
                    return null;
                }
            }.execute();
        } catch (RuntimeException e) {
            DriverException driverEx = ExceptionUtils.findException(e, DriverException.class);
            if (driverEx != null && driverEx.getErrorCode() == DriverException.ErrorCode.AUTHORIZATION_FAILED) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("dialog.import.message.importSaveCfgNotAllowed",
                                Collections.singletonList(".cydevia/tracker/import_configurations/word")));
            } else {
                throw e;
            }
        }
    }

    /**
     * With projectCfg true, the template is stored under the scope's context id; with false, the
     * context id is null. The overwrite flag is passed straight to the import manager.
     */
    private static void saveConfigurationImpl(final String templateName, final boolean projectCfg,
            final boolean overwrite, final IScope scope, final List<ImportRule> rules) {
        IConfiguration config = createConfigurationFromJS(rules, scope);
        byte[] bytes = serializeConfiguration(config);
        IImportManager manager = trackerService.getImportManager();
        IImporterDescriptor desc = manager.getImporterDescriptor("word");
        IContextId cfgContextId = projectCfg ? PObjectDataProvider.scopeToContextId(scope) : null;
        manager.setTemplateContent(desc, templateName, cfgContextId, new ByteArrayInputStream(bytes), overwrite);
    }

    /**
     * The fileName argument is used as the template name.
     */
    @Override
    public List<ImportRule> loadConfiguration(final String fileName, final IScope scope) {
        return new TransactionalExecuter<List<ImportRule>>() {
            @Override
            public List<ImportRule> executeImpl() {
                return WordImportServiceProvider.getWorkItemRules(fileName, scope);
            }
        }.execute();
    }

    /**
     * Returns null when there are no problems. Otherwise it returns a localized header with the
     * count, then a colon, then each problem on its own line. For example, two problems give
     * header(2) + colon + "\n" + p1 + "\n" + p2.
     */
    @Override
    public String validateConfiguration(final List<ImportRule> rules, final IScope scope) {
        List<String> problems = new WorkItemRulesValidator(toProject(scope), rules).validate();
        String message = null;
        if (!problems.isEmpty()) {
            message = Localization.getString("dialog.import.preview.configurationIsNotValid",
                    Integer.toString(problems.size()))
                    + Localization.getString("definition.colon");
            for (String problem : problems) {
                message += "\n" + problem;
            }
            return message;
        }
        return message;
    }

}
