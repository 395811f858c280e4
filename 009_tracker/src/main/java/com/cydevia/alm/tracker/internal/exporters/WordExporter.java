/*
 * Exports a module as a Word (OOXML) package written to an output stream. export checks the
 * tracker policy and runs startExport, inside the module's baseline when the module carries a
 * revision. startExport renders the module home page as "wml" markup and configures a
 * WmlDocumentBuilder with a template, a field visitor, read-only settings, titled layout indexes
 * and per-work-item data. It then parses the markup, stamps custom properties onto the resulting
 * package and zips it to the stream. The static helpers build and parse image names whose prefixes
 * tell module attachments from work item images, each with a preview variant.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IModuleExportConfiguration;
import com.cydevia.alm.tracker.internal.exporter.ExportDataFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.html.wml.WmlDocumentBuilder;
import com.cydevia.ooxml.html.wml.WmlPackage;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.internal.WorkItemReadOnlySettings;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WordExporter implements IExporter {

    /**
     * Custom document property holding the module URI, written by fillPackageProperties.
     */
    public static final String PROP_MODULE_URI = "Cydevia Module URI";

    /**
     * Custom document property holding the module revision: the baseline revision, or the last
     * repository revision when the module has none.
     */
    public static final String PROP_REVISION = "Cydevia Revision";

    /**
     * Configuration parameter keys read through exportHelper.getBooleanParam or
     * config.getParameter; each boolean one defaults to false when absent.
     */
    private static final String PARAM_DURATIONS_AS_HOURS = "durations_as_hours";
    private static final String PARAM_USE_OUTLINE_NUMBERS = "useOutlineNumbers";

    /**
     * Serialized field read-only settings, handed to FieldReadOnlySettings.deserialize after
     * String.valueOf, so an absent parameter arrives as the text "null".
     */
    private static final String PARAM_EDITABLE_FIELDS = "editableFields";

    private static final String PARAM_FILTER = "filter";

    private static final String PARAM_NO_COMMENTS = "noComments";

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    static final String DATEONLY_FORMAT = "yyyy-MM-dd";
    static final String TIMEONLY_FORMAT = "HH:mm";
    static final String TIMEONLY_FORMAT_S = "HH:mm:ss";

    static final String NOT_SELECTED_ID = " ";
    static final String NOT_SELECTED_LABEL = Localization.getString("definition.notSelected");

    /**
     * Yes/no values from core message bundle.
     */
    static final String YES = Localization.getString("core.tracker.label.yes");
    static final String NO = Localization.getString("core.tracker.label.no");

    private final ITrackerService trackerService;
    private final IRepositoryService repositoryService;
    private final IExportHelper exportHelper;

    public WordExporter(IExportHelper exportHelper, IRepositoryService repoService, ITrackerService trackerService) {
        this.exportHelper = exportHelper;
        this.repositoryService = repoService;
        this.trackerService = trackerService;
    }

    /**
     * A config that is not an IModuleExportConfiguration fails the cast with ClassCastException.
     * When modules are not allowed, nothing is written to the stream.
     */
    public void export(final IExportConfiguration config, final OutputStream out) throws Exception {
        if (!trackerService.getTrackerPolicy().canUseModules()) {
            throw new RuntimeException("You are not allowed to use this feature.");
        }
        final IModuleExportConfiguration moduleConfig = (IModuleExportConfiguration) config;
        final IModule module = moduleConfig.getModule();
        // A module with a revision is exported inside doInBaseline, so every read during the
        // export sees that revision rather than the head.
        if (module.getRevision() != null) {
            trackerService.getDataService().doInBaseline(module.getRevision(), new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    startExport(config, out, module);
                    return null;
                }
            });
        } else {
            startExport(config, out, module);
        }
    }

    private void startExport(@NotNull IExportConfiguration config, @NotNull OutputStream out, @NotNull IModule module) throws Exception {
        ITransactionService txService = (ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class);
        // fail stays true until the zip has been saved, so any exception on the way makes endTx
        // report a failed transaction.
        boolean fail = true;
        txService.beginTx();
        try {
            String moduleRevision = module.getRevision();
            if (moduleRevision == null) {
                // A head module has no revision of its own, so the folder's latest repository
                // revision is used and the revision property always gets a value.
                moduleRevision = getLastModuleRevision(module);
            }
            String documentFilter = getDocumentFilter(config);
            Text homePageContent = module.renderHomePageContent("wml", null, documentFilter);
            String htmlContent = homePageContent.getContent();

            IExportHelper.Options options = new IExportHelper.Options();
            options.contextModule = config.getModule();
            options.useDecimalDurations = exportHelper.getBooleanParam(config, PARAM_DURATIONS_AS_HOURS, false);
            options.useOutlineNumbers = exportHelper.getBooleanParam(config, PARAM_USE_OUTLINE_NUMBERS, false);
            // Backlinks are always included; unlike the other options, no parameter controls this
            // one.
            options.includeWorkItemBacklinks = true;

            FieldReadOnlySettings readOnlySettings = FieldReadOnlySettings.deserialize(String.valueOf(config.getParameter(PARAM_EDITABLE_FIELDS)));
            boolean noComments = exportHelper.getBooleanParam(config, PARAM_NO_COMMENTS, false);
            // Comment filtering depends on both the noComments parameter and whether the read-only
            // settings lock the whole document.
            ExportUtils.IFilter<ICommentBase> dummyFilter = ExportUtils.getInstance().getCommentFilter(noComments, readOnlySettings.isDocumentLocked());

            // The context class loader is switched to this class's loader while the template is
            // loaded, the package built and saved. Libraries that resolve classes through the
            // context loader then see the classes visible to this code. The finally block restores
            // the caller's loader even on failure.
            ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            try {
                WmlDocument template = getTemplate(module);
                WIFieldVisitorImpl wiVisitor = new WIFieldVisitorImpl(module, options, exportHelper, dummyFilter);
                WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
                builder.setProjectId(module.getProjectId());
                builder.setTemplate(template);
                builder.setVisitor(wiVisitor);
                builder.setReadOnlySettings(readOnlySettings);
                builder.setOutlineNumbering(module.usesOutlineNumbering());
                builder.setLayoutsWithTitle(getLayoutsWithTitle(module));
                // Work item data is registered before parse so the builder has it while it
                // processes the markup.
                setWorkItemData(builder, module, readOnlySettings.getEditableFields());
                WmlPackage wmlPackage = builder.parse(htmlContent);

                WordprocessingMLPackage wordMLPackage = wmlPackage.writePackage();

                fillPackageProperties(wordMLPackage, module, moduleRevision, readOnlySettings, builder);

                SaveToZipFile saver = new SaveToZipFile(wordMLPackage);
                saver.save(out);
                // Runs only after a successful save; an exception skips it.
                wiVisitor.forgetLastWorkItem();
            } finally {
                Thread.currentThread().setContextClassLoader(origClassLoader);
            }
            fail = false;
        } finally {
            txService.endTx(fail);
        }
    }

    /**
     * Collects positions, in getRenderingLayouts order, of layouts whose layouter is one of the
     * three titled kinds. Example: layouts [section, paragraph, titleTestSteps] yield {0, 2}.
     */
    private static Set<Integer> getLayoutsWithTitle(IModule module) {
        Set<Integer> result = new HashSet<>();
        int idx = 0;
        Collection<String> layoutersWithTitle = Arrays.asList("section", "titleDescTestSteps", "titleTestSteps");
        for (IModule.IRenderingLayoutStruct layout : module.getRenderingLayouts()) {
            if (layoutersWithTitle.contains(layout.getLayouter())) {
                result.add(idx);
            }
            idx++;
        }
        return result;
    }

    /**
     * For each module work item, type and status ids are read only when the persistence policy
     * allows reading the instance; otherwise both stay null. Each editable field the user may not
     * modify is listed as read-only for that item. Example: editable [title, priority] with only
     * title modifiable gives [priority].
     */
    private void setWorkItemData(WmlDocumentBuilder builder, IModule module, List<String> editableFields) {
        for (IWorkItem workItem : module.getAllWorkItems()) {
            WorkItemId workItemId = new WorkItemId(workItem.getProjectId(), workItem.getId());
            String type = null;
            String status = null;
            if (workItem.getDataSvc().getPersistencePolicy().canReadInstance(workItem)) {
                type = workItem.getType() != null ? workItem.getType().getId() : null;
                status = workItem.getStatus() != null ? workItem.getStatus().getId() : null;
            }
            List<String> readOnlyFields = new ArrayList<>();
            for (String fieldId : editableFields) {
                if (!workItem.can().modifyKey(fieldId)) {
                    readOnlyFields.add(fieldId);
                }
            }
            // The item is released after its data is read and before the builder receives the
            // extracted values.
            workItem.forget();
            builder.setWorkItemData(workItemId, type, status, readOnlyFields);
        }
    }

    /**
     * An absent parameter and one whose text is empty both give null; any other value is turned
     * into text with String.valueOf.
     */
    private String getDocumentFilter(IExportConfiguration config) {
        Object filterParam = config.getParameter(PARAM_FILTER);
        if (filterParam != null) {
            String documentFilter = String.valueOf(filterParam);
            return !ObjectUtils.emptyString(documentFilter) ? documentFilter : null;
        }
        return null;
    }

    /**
     * Returns null when the module has no round-trip template or the template has no content. A
     * parse failure is rethrown wrapped in RuntimeException and aborts the export.
     */
    private WmlDocument getTemplate(IModule module) {
        IWordRoundTripService wordRoundTripService = trackerService.getWordRoundTripService();
        IWordRoundTripService.IRoundTripTemplate template = wordRoundTripService.getRoundTripTemplate(module);
        if (template != null && template.getContent() != null) {
            WmlDocument wmlDocument = null;
            try {
                wmlDocument = WmlDocument.fromInputStream(template.getContent());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return wmlDocument;
        }
        return null;
    }

    /**
     * Adds header/footer values from the module's export data and the URI and revision properties.
     * The field settings are always serialized, while the builder's work item settings are written
     * only when non-empty.
     */
    private void fillPackageProperties(WordprocessingMLPackage wmlPackage, IModule module, String moduleRevision, FieldReadOnlySettings readOnlySettings, WmlDocumentBuilder builder) {
        WmlDocument wmlDocument = WmlDocument.fromWmlPackage(wmlPackage);
        wmlDocument.addHeaderFooterInfo(new ExportProperties(ExportDataFactory.getData(module)).getStringProperties());
        wmlDocument.setCustomDocumentProperty(PROP_MODULE_URI, module.getUri().toString());
        wmlDocument.setCustomDocumentProperty(PROP_REVISION, moduleRevision);
        readOnlySettings.serialize(wmlDocument);
        WorkItemReadOnlySettings settings = builder.getWorkItemSettings();
        if (!settings.isEmpty()) {
            settings.serialize(wmlDocument);
        }
    }

    /**
     * Example: attachmentId "a1" with isPreview true gives "preview_attachment_a1";
     * getAttachmentId reverses it.
     */
    @NotNull
    static String createImgNameForModuleImg(@NotNull String attachmentId, boolean isPreview) {
        return (isPreview ? "preview_attachment_" : "attachment_") + attachmentId;
    }

    /**
     * Example: "w7" without preview gives "workitemimg_w7".
     */
    @NotNull
    static String createImgNameForModuleWorkItemImg(@NotNull String attachmentId, boolean isPreview) {
        return (isPreview ? "preview_workitemimg_" : "workitemimg_") + attachmentId;
    }

    /**
     * True only for the two work item prefixes; attachment names and null give false.
     */
    public static boolean isWorkItemImage(@Nullable String imgName) {
        if (imgName != null && (imgName.startsWith("workitemimg_") || imgName.startsWith("preview_workitemimg_"))) {
            return true;
        }
        return false;
    }

    /**
     * Strips whichever of the four known prefixes matches. Example: "preview_workitemimg_42" gives
     * "42". The prefixes cannot shadow one another, because no prefix starts any other. Null or an
     * unknown prefix gives null.
     */
    public static String getAttachmentId(String imgName) {
        if (imgName != null) {
            if (imgName.startsWith("attachment_")) {
                return imgName.substring("attachment_".length());
            } else if (imgName.startsWith("workitemimg_")) {
                return imgName.substring("workitemimg_".length());
            } else if (imgName.startsWith("preview_attachment_")) {
                return imgName.substring("preview_attachment_".length());
            } else if (imgName.startsWith("preview_workitemimg_")) {
                return imgName.substring("preview_workitemimg_".length());
            }
        }
        return null;
    }

    /**
     * The module's "location" value is cast to ILocation and its parent location is taken. The
     * latest revision is read for that parent through a read-only repository connection.
     */
    private final String getLastModuleRevision(IModule module) {
        ILocation moduleXmlAbsoluteLocation = (ILocation) module.getValue("location");
        ILocation moduleLocation = moduleXmlAbsoluteLocation.getParentLocation();
        IRepositoryReadOnlyConnection readOnlyConnection = repositoryService.getReadOnlyConnection(moduleLocation);
        return readOnlyConnection.getLastRevision(moduleLocation);
    }

}
