/*
 * Imports an uploaded Word document into a new tracker module inside a single transaction. execute
 * opens the transaction and runs doImport, then commits or rolls back depending on whether
 * doImport threw, and keeps the returned result for getResult. doImport checks the policy and that
 * the module name is free, and reads the upload into memory once. It then creates the module,
 * attaches the original file and sets a round-trip template as the system user. Finally it parses
 * and analyzes the document with the XML configuration and saves the rendered HTML as the module's
 * home page. Both services must be set before execute runs.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.AbstractImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalysisService;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentParser;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ConfigurationException;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IRuleComponentFactory;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractorDescriptor;
import com.cydevia.alm.tracker.internal.importer.ImportResult;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.RichText;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WordImportCommand extends AbstractImportCommand {

    public static final @NotNull String PARAM_MODULE_NAME = "module_name";
    public static final @NotNull String PARAM_MODULE_SPACE = "module_space";
    public static final @NotNull String PARAM_MODULE_TYPE = "module_type";
    public static final @NotNull String PARAM_CONFIG_XML = "configXML";
    public static final @NotNull String PARAM_MODULE_TITLE = "module_title";
    
    private ITrackerService trackerService;
    private IDocumentAnalysisService docAnalysisService;
    private ITransactionService txService;
    /**
     * Null until a call to doImport returns normally; a failing execute leaves the previous value
     * in place.
     */
    private @Nullable IImportCommand.IImportResult importResult;
    
    @Override
    public void execute() throws Exception {
        txService.beginTx();
        // Cleared only after doImport returns, so any exception from the import reaches
        // endTx(true) in the finally block and endTx(false) runs only after a complete import.
        boolean fail = true;
        try {
            importResult = doImport(config, log);
            fail = false;
        } finally {
            try {
                txService.endTx(fail);
            } catch (Exception e1) {
                // An exception from endTx is wrapped, and because it is thrown from a finally
                // block it replaces any exception already propagating from doImport.
                throw new WrapperException(e1);
            } 
        }
    }
    
    @Override
    public IImportCommand.IImportResult getResult() {
        return importResult;
    }
    
    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
        // The analysis service is looked up in the platform registry here rather than injected, so
        // it exists only once setTrackerService has been called.
        docAnalysisService = (IDocumentAnalysisService)PlatformContext.getPlatform().lookupService(IDocumentAnalysisService.class); 
    }
    
    public void setTransactionService(ITransactionService txService) {
        this.txService = txService;
    }
    
    /**
     * Throws if the policy forbids modules, if the module name is taken or if no configuration can
     * be found. Otherwise it returns OK, with a localized warning text when any recognized work
     * item had skipped fields.
     */
    private @NotNull IImportCommand.IImportResult doImport(@NotNull IImportConfiguration config, @NotNull ILogger log) throws Exception {
        if (!trackerService.getTrackerPolicy().canUseModules()) {
            throw new RuntimeException("You are not allowed to use this feature.");
        }
        
        // The project id is the context name of the import configuration.
        String projectId = config.getContextId().getContextName();
        final ITrackerProject project = trackerService.getTrackerProject(projectId);
        
        // Get uploaded document file name
        String fileName = (String) config.getParameter("_fileName");
        
        // Get module name
        String moduleName = (String) config.getParameter(PARAM_MODULE_NAME);
        log.info("Target module: " + moduleName);
        // Get module title
        String moduleTitle = (String) config.getParameter(PARAM_MODULE_TITLE);
        // Get module space
        String moduleSpace = (String) config.getParameter(PARAM_MODULE_SPACE);
        // Check if the module already exists
        checkModuleName(project, moduleName, moduleSpace, log);
        // Get module type
        String moduleType = (String) config.getParameter(PARAM_MODULE_TYPE);
        
        // Get XML configuration
        InputStream templateConfiguration = getTemplateConfiguration(config, log);
        
        // Lists the descriptors of all registered conditions and extractors in the job log; it has
        // no effect on the import.
        logAvailableRuleComponents(log, docAnalysisService.getRuleComponentFactory());
        
        // Get the input document - copy it into memory, because we will need to use several different streams based on it during the import
        byte [] inputBytes = StreamUtils.suckStreamThenClose(config.getInput());
        
        // Create the module
        log.info("Creating module...");
        IModule module = createModule(project, moduleTitle, moduleName, moduleSpace, moduleType);
        
        // Create the original document attachment
        createOriginalDocumentAttachment(fileName, new ByteArrayInputStream(inputBytes), module);
        
        // Set the round-trip template
        final ByteArrayInputStream input = new ByteArrayInputStream(inputBytes);
        // Runs createRoundTripTemplate with system privileges; the action's return value is not
        // used, hence null. Each consumer of the upload gets its own ByteArrayInputStream over the
        // same bytes, because a stream can be read only once.
        trackerService.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction() {
            public Object run() {
                createRoundTripTemplate(input, module);
                return null;
            }
        });
        
        IDocumentParser docParser = docAnalysisService.createDocumentParser(null);
        docParser.setLogger(log);
        docParser.setDocument(new ByteArrayInputStream(inputBytes));
        // Drops only this local reference; the parser's stream still refers to the same array.
        inputBytes = null;
        
        // Parse the document - this will obtain all available document meta information outside of the document body - styles, outline, etc.
        log.info("Parsing document properties...");
        // Reads metadata outside the body (styles, outline) before any analyzer is attached; it is
        // only logged.
        IDocumentProperties docProperties = docParser.getDocumentProperties();
        logDocumentProperties(docProperties, log);
        
        // Read the import configuration from XML
        log.info("Parsing import configuration...");
        // The configuration stream obtained earlier is consumed only here, after the module
        // already exists. If reading it fails, the module is discarded only through the rollback
        // in execute.
        IConfiguration analyzerConfig = docAnalysisService.readConfigurationFromXML(templateConfiguration, project);
        
        // Analyze the document
        log.info("Starting analysis...");
        IDocumentAnalyzer docAnalyzer = docAnalysisService.createDocumentAnalyzer(module, analyzerConfig);
        docParser.setDocumentAnalyzer(docAnalyzer);
        // The analyzer fills the module while parsing, and the returned rich text becomes the home
        // page content below.
        RichText html = docParser.parseDocument(null, false);
        
        // If no type is set, set the default type from the project config
        if (module.getAllowedWITypes().isEmpty()) {
            ITypeOpt defaultType = (ITypeOpt) project.getWorkItemTypeEnum().getDefaultOption(null);
            if (defaultType != null) {
                module.getAllowedWITypes().add(defaultType);
            }
        }
        
        // Report the ignored field ids
        boolean hasSkippedFields = false;
        // For example, a work item whose skipped fields are a and b logs "Skipped fields for <id>:
        // a b " with a trailing space.
        for (IDocumentAnalyzer.IWorkItemData wiData : docAnalyzer.getRecognizedWorkItems()) {
            if (!wiData.getSkippedFields().isEmpty()) {
                hasSkippedFields = true;
                String message = "Skipped fields for " + wiData.getWorkItem().getId() + ": ";
                for (String fieldId : wiData.getSkippedFields()) {
                    message += fieldId + " ";
                }
                log.info(message);
            }
        }
        
        // Save the module
        log.info("Saving module...");
        // The rich text is converted to HTML and a newline is appended before it is stored as HTML
        // text.
        Text htmlText = Text.html(html.getText().convertToHTML().getContent() + "\n");
        module.setHomePageContent(htmlText);
        module.save();
        
        log.info("Import DONE");
        // The status is OK in both cases; only the message tells the caller that some fields were
        // dropped.
        if (hasSkippedFields) {
            return new ImportResult(IImportCommand.IImportResult.Status.OK, Localization.getString("dialog.roundtrip.importWarning") );
        } else {
            return new ImportResult(IImportCommand.IImportResult.Status.OK, null );
        }
        
    }
    
    /**
     * A non-empty configXML string parameter takes precedence and is encoded as UTF-8. Only when
     * it is null or empty is the template chosen in the configuration used, and a missing template
     * is an error.
     */
    private InputStream getTemplateConfiguration(IImportConfiguration config, ILogger log) {
        InputStream is = null;
        
        // Check if the xml file is send by the client as string
        String configXML = (String)config.getParameter(PARAM_CONFIG_XML);
        if (!ObjectUtils.emptyString(configXML)) {
            try {
                is = new ByteArrayInputStream(configXML.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Wrong configuration encoding", ex);
            }
        } else {
            // Get the user selected template
            IImportTemplate template = config.getTemplate();
            if (template == null) {
                throw new RuntimeException("Invalid import configuration - missing template");
            }
            log.info("Configuration: " + template.getName());
            is = template.getContent();
        }
        
        return is;
    }
    
    /**
     * Stores the uploaded bytes under the uploaded file name, using the localized
     * original-document label as the attachment's second argument.
     */
    private void createOriginalDocumentAttachment(String fileName, InputStream content, IModule module) {
        IModuleAttachment attachment = module.createAttachment(fileName, Localization.getString("core.tracker.label.originalDocument"),
            content);
        attachment.save();
    }
    
    /**
     * Builds a round-trip template from the document stream and assigns it to the module.
     */
    private void createRoundTripTemplate(InputStream templateStream, IModule module) {
        IWordRoundTripService roundTripService = trackerService.getWordRoundTripService();
        IWordRoundTripService.IRoundTripTemplate roundTripTemplate = roundTripService.createTemplateFromDocument(templateStream);
        roundTripService.setRoundTripTemplate(module, roundTripTemplate);
    }
    
    /**
     * Each condition and extractor appears on its own line with its name, id and argument type.
     */
    private void logAvailableRuleComponents(ILogger log, IRuleComponentFactory factory) {
        StringBuilder conditions = new StringBuilder();
        conditions.append("Available conditions:");
        for (IParagraphConditionDescriptor condition : factory.getParagraphConditionDescriptors()) {
            conditions.append(String.format("\n  %s (id=%s, argumentType=%s)", condition.getName(), condition.getId(), condition.getArgumentType()));
        }
        log.info(conditions);
        StringBuilder extractors = new StringBuilder();
        extractors.append("Available extractors:");
        for (IValueExtractorDescriptor extractor : factory.getValueExtractorDescriptors()) {
            extractors.append(String.format("\n  %s (id=%s, argumentType=%s)", extractor.getName(), extractor.getId(), extractor.getArgumentType()));
        }
        log.info(extractors);
    }
    
    /**
     * Only persisted, resolvable modules whose name equals moduleName exactly count as duplicates.
     * A null space is looked up as the empty-string location.
     */
    private void checkModuleName(ITrackerProject project, String moduleName, String moduleSpace, ILogger log) throws ConfigurationException {
        IModuleManager moduleManager = trackerService.getModuleManager();
        ILocation location = Location.getLocation(StringUtils.getEmptyIfNull(moduleSpace));
        Iterator iterator = moduleManager.getModules(project, location).iterator();
        while (iterator.hasNext()) {
            IModule module = (IModule) iterator.next();
            // If moduleName is null, equals returns false for every module, so no clash is
            // reported.
            if (module.isPersisted() && module.getModuleName().equals(moduleName) && !module.isUnresolvable()) {
                log.error("Module already exists: module="+moduleName+", project="+project.getId());
                throw new ConfigurationException("Module already exists: module="+moduleName+", project="+project.getId());
            }
        }
    }
    
    /**
     * The module starts with no allowed work item types, outline numbering on, the "parent" link
     * role for its structure and the given value in its "type" enumeration. It is saved before
     * being returned.
     */
    private IModule createModule(ITrackerProject project, @Nullable String moduleTitle, String moduleName, String moduleSpace, String moduleType) {
        IModuleManager moduleManager = trackerService.getModuleManager();
        ILocation location = Location.getLocation(moduleSpace);
        List<ITypeOpt> allowedWITypes = new ArrayList<ITypeOpt>();
        // Wraps the "parent" id as a link role option without checking that such a role is
        // configured.
        ILinkRoleOpt structureLinkRole = (ILinkRoleOpt)project.getWorkItemLinkRoleEnum().wrapOption("parent");
        IModule module = moduleManager.createModule(project, location, moduleTitle, moduleName, allowedWITypes, structureLinkRole, false);
        module.setUsesOutlineNumbering(true);
        module.setEnumerationValue("type", moduleType);
        module.save();
        return module;
    }
    
    /**
     * Logs the outline headings and then the used styles, each through its toString, one per line.
     */
    private void logDocumentProperties(IDocumentProperties docProps, ILogger log) {
        List<IDocumentProperties.Heading> outline = docProps.getOutline();
            StringBuilder outlineText = new StringBuilder();
            for (IDocumentProperties.Heading heading : outline) {
                outlineText.append(heading.toString() + "\n");
            }
        log.info("Document outline:\n" + outlineText);
            
        List<IDocumentProperties.Style> usedStyles = docProps.getUsedStyles();
            StringBuilder stylesText = new StringBuilder();
            for (IDocumentProperties.Style style : usedStyles) {
                stylesText.append(style.toString() + "\n");
            }
        log.info("Document styles:\n" + stylesText);
    }
    
}
