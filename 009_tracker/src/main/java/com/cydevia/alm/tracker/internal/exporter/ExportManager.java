/*
 * Registers exporter contributions, runs exports as background jobs and stores export templates in
 * the repository. setExporters fills two lookups, one by contribution id and one by export type.
 * The descriptor queries read these lookups, and getContribution uses them to turn a descriptor
 * back into its contribution. Starting an export builds a "tracker.export" job unit that carries
 * the author, descriptor, command factory and configuration, then spawns and schedules it. The
 * export listing and lookup methods find those jobs again among the job manager's root jobs by
 * that creator name. Templates live in a folder per exporter, under a project's location or the
 * default repository root, and reads merge global and project templates, with project ones winning
 * on equal names.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportCommandFactory;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.exporter.ITemplateExportCommandFactory;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.InputStream;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ExportManager implements IExportManager {
    /**
     * When a contribution configures no templates path, the {0} slot takes the exporter id; see
     * getTemplatesLocation.
     */
    private static final String DEFAULT_TEMPLATES_PATH = "/.cydevia/tracker/export_templates/{0}"; //$NON-NLS-1$

    /**
     * Contributions keyed by contribution id; getContribution and getExporterDescriptor resolve
     * through this map.
     */
    private Map<String, ExporterContribution> contributionsMap = new HashMap<String, ExporterContribution>();
    /**
     * Descriptors grouped by export type, each list sorted by label. The null key holds every
     * registered descriptor, whatever its types.
     */
    private HashMap<String, List<IExporterDescriptor>> contributionsByTypeMap = new HashMap<String, List<IExporterDescriptor>>();
    
    private IJobService jobService;
    private IProjectService projectService;
    private IRepositoryService repositoryService;
    private ITransactionService txService;
    
    /**
     * Orders descriptors by label with the default locale's collator. A null label compares as the
     * empty string, so it sorts before any non-empty label.
     */
    private Comparator<IExporterDescriptor> descriptorComparator = new Comparator<IExporterDescriptor>() {
        private Collator collator = Collator.getInstance();

        @Override
        public int compare(IExporterDescriptor exp1, IExporterDescriptor exp2) {
            String label1 = exp1.getLabel() != null ? exp1.getLabel() : ""; //$NON-NLS-1$
            String label2 = exp2.getLabel() != null ? exp2.getLabel() : ""; //$NON-NLS-1$
            return collator.compare(label1, label2);
        }
    };

    /**
     * Same ordering as descriptorComparator, but by template name; getTemplates uses it to sort
     * its result.
     */
    private Comparator<IExportTemplate> templateComparator = new Comparator<IExportTemplate>() {
        private Collator collator = Collator.getInstance();

        @Override
        public int compare(IExportTemplate template1, IExportTemplate template2) {
            String label1 = template1.getName() != null ? template1.getName() : ""; //$NON-NLS-1$
            String label2 = template2.getName() != null ? template2.getName() : ""; //$NON-NLS-1$
            return collator.compare(label1, label2);
        }
    };

    public void setJobService(IJobService jobService) {
        this.jobService = jobService;
    }

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    public void setRepositoryService(IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setTransactionService(ITransactionService txService) {
        this.txService = txService;
    }

    @Override
    public Collection<IExporterDescriptor> getExporterDescriptors(String exportType) {
        // A null type merges every list, the null-key list of all descriptors included, into one
        // label-ordered set, so a descriptor registered under several types appears once.
        if(exportType == null) {
            Collection<List<IExporterDescriptor>> values = contributionsByTypeMap.values();
            Set<IExporterDescriptor> result = new TreeSet<IExporterDescriptor>(descriptorComparator);
            for(List<IExporterDescriptor> list : values) {
                result.addAll(list);
            }
            return Collections.unmodifiableCollection(result);
        }

        // Returns the list that setExporters already sorted, wrapped read-only; an unknown type
        // gives an empty list.
        List<IExporterDescriptor> descriptors = contributionsByTypeMap.get(exportType);
        if(descriptors == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(descriptors);
    }

    @Override
    public IExporterDescriptor getExporterDescriptor(String id) {
        ExporterContribution contribution = contributionsMap.get(id);
        return contribution.getDescriptor();
    }

    public void setExporters(List<ExporterContribution> contributions) {
        // The type index is rebuilt on each call. contributionsMap is written by id, so a repeated
        // id keeps the last contribution.
        contributionsByTypeMap = new HashMap<String, List<IExporterDescriptor>>();
        // Pre-sized list under the null key that collects every descriptor, in addition to the
        // per-type lists filled below.
        contributionsByTypeMap.put(null, new ArrayList<IExporterDescriptor>(contributions.size()));
        
        for (ExporterContribution contribution : contributions) {
            IExporterDescriptor descriptor = contribution.getDescriptor();
            contributionsMap.put(contribution.getId(), contribution);
            
            contributionsByTypeMap.get(null).add(descriptor);
            // A contribution with several export types has its descriptor added to each type's
            // list, and a list is created on first use.
            for(String exportType : contribution.getExportTypes()) {
                List<IExporterDescriptor> col = contributionsByTypeMap.get(exportType);
                if(col == null) {
                    col = new ArrayList<IExporterDescriptor>();
                    contributionsByTypeMap.put(exportType, col);
                }
                col.add(descriptor);
            }
        }
        // Sorting after all inserts puts every list in label order once, the null-key list
        // included.
        for(List<IExporterDescriptor> list : contributionsByTypeMap.values()) {
            Collections.sort(list, descriptorComparator);
        }
    }

    @Override
    public List<IExport> getExports(IUser user) {
        List<IExport> exports = new ArrayList<IExport>();
        IJobManager jobManager = jobService.getJobManager();
        
        // Root jobs are walked from the end of the list backwards, so the result comes in the
        // reverse of the job manager's order.
        List jobs = jobManager.getRootJobs();
        for (int i = jobs.size() - 1; i >= 0; i--) {
            IJob job = (IJob) jobs.get(i);
            String creatorName = job.getJobUnit().getCreator().getName();
            // Only job units created by the "tracker.export" factory count as exports, which is
            // how startExport makes them.
            if ("tracker.export".equals(creatorName)) { //$NON-NLS-1$
                IExportJobUnit jobUnit = (IExportJobUnit) job.getJobUnit();
                // A null user returns the exports of all authors; otherwise the author stored by
                // startExport must equal the user.
                if(user == null || user.equals(jobUnit.getAuthor())) {
                    exports.add(new Export(jobUnit));
                }
            }
        }
        return exports;
    }

    @Override
    public IExport getExport(String exportId) {
        IJobManager jobManager = jobService.getJobManager();
        
        List jobs = jobManager.getRootJobs();
        // Same scan as getExports, but it matches the job id instead of the author and returns
        // null when no export job has that id.
        for (int i = jobs.size() - 1; i >= 0; i--) {
            IJob job = (IJob) jobs.get(i);
            String creatorName = job.getJobUnit().getCreator().getName();
            if ("tracker.export".equals(creatorName)) { //$NON-NLS-1$
                IExportJobUnit jobUnit = (IExportJobUnit) job.getJobUnit();
                if(exportId.equals(job.getId())) {
                    return new Export(jobUnit);
                }
            }
        }
        return null;
    }

    @Override
    public void removeExport(IExport export) {
        if (export == null) {
            throw new IllegalArgumentException("export is null"); //$NON-NLS-1$
        }
        // Only finished exports may be removed, because removal goes through the job manager's
        // removeFinishedRootJob.
        if (!export.isFinished()) {
            throw new IllegalArgumentException("Export is not finished yet"); //$NON-NLS-1$
        }

        IJobManager jobMgr = jobService.getJobManager();
        jobMgr.removeFinishedRootJob(export.getJob());
    }

    @Override
    public IExport startExport(IExporterDescriptor descriptor, IExportConfiguration configuration) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null"); //$NON-NLS-1$
        }
        if (configuration == null) {
            throw new IllegalArgumentException("configuration is null"); //$NON-NLS-1$
        }

        // Resolves the registered contribution by the descriptor's id. An unregistered id fails
        // here with IllegalArgumentException, before any job unit is created.
        ExporterContribution contribution = getContribution(descriptor);
        IExportCommandFactory exportCommandFactory = contribution.getExportCommandFactory();

        try {
            // The job unit comes from the "tracker.export" factory, whose name is the creator name
            // that getExports and getExport filter on.
            IJobUnitFactory factory = jobService.getJobUnitRepository().getJobUnitFactory("tracker.export"); //$NON-NLS-1$
            String jobName = "Export (" + descriptor.getLabel() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            IExportJobUnit jobUnit = (IExportJobUnit) factory.createJobUnit(jobName);
            // The current user is stored as author, which getExports compares against its user
            // argument.
            jobUnit.setAuthor(projectService.getCurrentUser());
            // The stored descriptor is the registered contribution's, not the caller's argument.
            jobUnit.setExporterDescriptor(contribution.getDescriptor());
            jobUnit.setExportCommandFactory(exportCommandFactory);
            jobUnit.setExportConfiguration(configuration);
            
            // The job is spawned with no parent and then scheduled, and the returned Export wraps
            // the same job unit. GenericJobException from the job service is rethrown as
            // WrapperException.
            IJob job = jobService.getJobManager().spawnJob(jobUnit, null);
            job.schedule();
            return new Export(jobUnit);
        } catch (GenericJobException e) {
            throw new WrapperException(e);
        }
    }

    private ExporterContribution getContribution(IExporterDescriptor descriptor) {
        ExporterContribution contribution = contributionsMap.get(descriptor.getId());
        if (contribution == null) {
            throw new IllegalArgumentException("Exporter with id '" + descriptor.getId() + "' not found"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return contribution;
    }

    @Override
    public IExportTemplate setTemplateContent(IExporterDescriptor descriptor, String name, IContextId contextId, InputStream content, boolean overwrite) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null"); //$NON-NLS-1$
        }
        if (descriptor.isTemplateExporter() == false) {
            throw new IllegalArgumentException("templates are not supported by exporter: " + descriptor.getId()); //$NON-NLS-1$
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null"); //$NON-NLS-1$
        }
        if (content == null) {
            throw new IllegalArgumentException("content is null"); //$NON-NLS-1$
        }
        // A null context, or one without a context name, becomes the global context.
        contextId = getStandardContextId(contextId);

        ExporterContribution contribution = getContribution(descriptor);

        // Names that do not match the contribution's templates pattern are rejected with a
        // localized message, the same check readTemplates applies when listing.
        if(isTemplate(contribution, name) == false) {
            throw new UserFriendlyRuntimeException(Localization.getString("administration.workItems.uploadExportTemplate.templateNameIsInvalid", new String[] { name, descriptor.getLabel() })); //$NON-NLS-1$
        }

        // The template file sits directly in the exporter's templates folder, named exactly as
        // given.
        ILocation templatesLoc = getTemplatesLocation(contribution, contextId);
        ILocation loc = templatesLoc.append(name);
        IRepositoryConnection connection = repositoryService.getConnection(loc);
        // An existing file is replaced only when overwrite is true; otherwise the localized error
        // names the full location.
        if (connection.exists(loc) && overwrite == false) {
            throw new UserFriendlyRuntimeException(Localization.getString("administration.workItems.uploadExportTemplate.templateAlreadyExists") + Localization.getString("definition.colon") + " " + loc.toString()); //$NON-NLS-1$
        }
        // Missing folders are created before writing, so the first upload into a context works.
        if (connection.exists(templatesLoc) == false) {
            connection.makeFolders(templatesLoc);
        }
        // Runs inside the caller's transaction, as this method opens none itself; createTemplate
        // supplies one.
        connection.setContent(loc, content);
        return new ExportTemplate(repositoryService, loc, getStandardContextId(contextId));
    }

    @Override
    public IExportTemplate createTemplate(IExporterDescriptor descriptor, String name, InputStream content) {
        txService.beginTx();
        // fail stays true unless setTemplateContent returns normally, so endTx is told to fail the
        // transaction on any exception. A failure in endTx itself is rethrown as WrapperException.
        boolean fail = true;
        IExportTemplate template;
        try {
            // Always uses the global context and never overwrites, so an existing global template
            // with that name causes an error.
            template = setTemplateContent(descriptor, name, getStandardContextId(null), content, false);
            fail = false;
        } finally {
            try {
                txService.endTx(fail);
            } catch (Exception e) {
                throw new WrapperException(e);
            }
        }
        return template;
    }

    private ILocation getTemplatesLocation(ExporterContribution contribution, IContextId contextId) {
        String path = contribution.getTemplatesPath();
        if (path == null) {
            // Without a configured path, the exporter id goes into the default path. For example,
            // id "xls" gives "/.cydevia/tracker/export_templates/xls".
            path = MessageFormat.format(DEFAULT_TEMPLATES_PATH, contribution.getId());
        }
        // The leading slash is dropped so the path is appended beneath the base location. For
        // example, "/.cydevia/tracker/export_templates/xls" is appended as
        // ".cydevia/tracker/export_templates/xls".
        String relativePath = StringUtils.removePrefix(path, "/"); //$NON-NLS-1$
        return getBaseLocation(contextId).append(relativePath);
    }

    private ILocation getBaseLocation(IContextId contextId) {
        // A context that resolves to a project uses that project's location; otherwise the root of
        // the "default" repository is used.
        IProject project = getProject(contextId);
        if (project != null) {
            return project.getLocation();
        } else {
            return Location.getLocationWithRepository("default", "/"); //$NON-NLS-1$
        }
    }

    private IProject getProject(IContextId contextId) {
        // A null context never reaches the project service and yields no project.
        return contextId != null ? projectService.getProjectForContextId(contextId) : null;
    }

    private boolean isTemplate(ExporterContribution contribution, String templateName) {
        // The pattern is a Java regular expression that must match the whole name, as
        // String.matches requires, and a null pattern accepts every name. For example, pattern
        // ".*\.xlsx" accepts "report.xlsx" but rejects "report.xls".
        String pattern = contribution.getTemplatesPattern();
        if (pattern != null && templateName.matches(pattern) == false) {
            return false;
        }
        return true;
    }

    @Override
    public Collection<IExportTemplate> getTemplates(IExporterDescriptor descriptor) {
        // Reads the templates of the global context only.
        return getTemplates(descriptor, getStandardContextId(null));
    }

    @Override
    public List<IExportTemplate> getTemplates(IExporterDescriptor descriptor, IContextId contextId) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null"); //$NON-NLS-1$
        }
        if (descriptor.isTemplateExporter() == false) {
            throw new IllegalArgumentException("templates are not supported by exporter: " + descriptor.getId()); //$NON-NLS-1$
        }
        // A transaction is opened and committed here only when canBeginTx allows it; otherwise the
        // work runs in the transaction already in place.
        boolean ourTX = txService.canBeginTx();
        if(ourTX)
            txService.beginTx();
        try {
            Map<String, IExportTemplate> templatesMap = new HashMap<String, IExportTemplate>();
            // Global templates go in first and project templates are put on top, so a project
            // template replaces a global one with the same name.
            templatesMap.putAll(readTemplates(descriptor, getStandardContextId(null)));
            // The project pass runs only when contextId resolves to a project.
            if(getProject(contextId) != null) {
                templatesMap.putAll(readTemplates(descriptor, contextId));
            }
            List<IExportTemplate> templates = new ArrayList<IExportTemplate>();
            templates.addAll(templatesMap.values());
            Collections.sort(templates, templateComparator);
            
            return templates;
        } catch (RepositoryException e) {
            // An authorization failure from the repository driver, found anywhere in the cause
            // chain, yields an empty list instead of an exception. Any other repository error is
            // rethrown.
            DriverException driverEx = (DriverException) ExceptionUtils.findException(e, DriverException.class);
            if(driverEx != null && driverEx.getErrorCode() == DriverException.ErrorCode.AUTHORIZATION_FAILED) {
                // user has no access to project
                return Collections.emptyList();
            }
            throw e;
        } finally {
            if(ourTX) {
                try {
                    // A failed commit is only logged, so the result or the exception already on
                    // its way out still reaches the caller.
                    txService.commitTx();
                } catch (Exception e) {
                    Logger.getLogger(this).warn(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    private Map<String, IExportTemplate> readTemplates(IExporterDescriptor descriptor, IContextId contextId) {
        Map<String, IExportTemplate> templates = new HashMap<String, IExportTemplate>();
        ExporterContribution contribution = getContribution(descriptor);
        IExportCommandFactory commandFactory = contribution.getExportCommandFactory();
        ILocation templatesLoc = getTemplatesLocation(contribution, contextId);
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(templatesLoc);
        // A missing templates folder, or a location that is not a folder, gives an empty map
        // rather than an error.
        if (connection.isFolder(templatesLoc)) {
            List sublocations = connection.getSubLocations(templatesLoc, false);
            for (Iterator iter = sublocations.iterator(); iter.hasNext();) {
                ILocation loc = (ILocation) iter.next();
                // Each child location whose last component passes the same name check used on
                // upload becomes a template.
                if (isTemplate(contribution, loc.getLastComponent())) {
                    IExportTemplate template;
                    // Exporters whose command factory is an ITemplateExportCommandFactory build
                    // their own template objects; the others get a plain ExportTemplate.
                    if(commandFactory instanceof ITemplateExportCommandFactory) {
                        template = ((ITemplateExportCommandFactory)commandFactory).createExportTemplate(loc, contextId);
                    } else {
                        template = new ExportTemplate(repositoryService, loc, contextId);
                    }
                    // Keyed by template name, which lets getTemplates replace global entries with
                    // project ones.
                    templates.put(template.getName(), template);
                }
            }
            return templates;
        }
        return templates;
    }

    private IContextId getStandardContextId(IContextId contextId) {
        // Both a null context and one with a null context name map to the global context, so no
        // null context is passed further on.
        return contextId != null && contextId.getContextName() != null ? contextId : ContextId.getGlobalContextId();
    }

    @Override
    public IExportTemplate getTemplate(IExporterDescriptor descriptor, String templateName) {
        return getTemplate(descriptor, templateName, getStandardContextId(null));
    }

    @Override
    public IExportTemplate getTemplate(IExporterDescriptor descriptor, String templateName, IContextId contextId) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null"); //$NON-NLS-1$
        }
        if (descriptor.isTemplateExporter() == false) {
            throw new IllegalArgumentException("templates are not supported by exporter: " + descriptor.getId()); //$NON-NLS-1$
        }
        if (templateName == null) {
            throw new IllegalArgumentException("templateName is null"); //$NON-NLS-1$
        }
        // Searches the merged list from getTemplates, so a project template wins over a global one
        // with the same name; returns null when no name matches.
        Collection<IExportTemplate> templates = getTemplates(descriptor, contextId);
        for (IExportTemplate template : templates) {
            if (templateName.equals(template.getName())) {
                return template;
            }
        }
        return null;
    }

    @Override
    public void deleteTemplate(IExporterDescriptor descriptor, String templateName, IContextId contextId) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null"); //$NON-NLS-1$
        }
        if (descriptor.isTemplateExporter() == false) {
            throw new IllegalArgumentException("templates are not supported by exporter: " + descriptor.getId()); //$NON-NLS-1$
        }
        if (templateName == null) {
            throw new IllegalArgumentException("templateName is null"); //$NON-NLS-1$
        }
        ExporterContribution contribution = getContribution(descriptor);
        // Deletes only in the given context's folder, with no fallback to the global one. A
        // missing file raises IllegalArgumentException naming the location.
        ILocation loc = getTemplatesLocation(contribution, contextId).append(templateName);
        IRepositoryConnection connection = repositoryService.getConnection(loc);
        if (connection.exists(loc)) {
            connection.delete(loc);
        } else {
            throw new IllegalArgumentException("template for exporter " + descriptor.getId() + " not found at " + loc); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public void deleteTemplate(IExporterDescriptor descriptor, String templateName) {
        // Deletes from the global context inside a transaction of its own, ended as failed when
        // the delete throws.
        txService.beginTx();
        boolean fail = true;
        try {
            deleteTemplate(descriptor, templateName, getStandardContextId(null));
            fail = false;
        } finally {
            try {
                txService.endTx(fail);
            } catch (Exception e) {
                throw new WrapperException(e);
            }
        }
    }

    @Override
    public Collection<IExporterDescriptor> getExporterDescriptors() {
        // Keeps only descriptors whose export types include "table" or "tree", in the label order
        // given by getExporterDescriptors(null).
        List<IExporterDescriptor> result = new ArrayList<IExporterDescriptor>();
        Collection<IExporterDescriptor> all = getExporterDescriptors(null);
        for(IExporterDescriptor descriptor : all) {
            Set<String> exportTypes =  descriptor.getExportTypes();
            if(exportTypes.contains("table") || exportTypes.contains("tree")) { //$NON-NLS-1$ //$NON-NLS-2$
                result.add(descriptor);
            }
        }
        return Collections.unmodifiableCollection(result);
    }
}
