/*
 * Registers importer contributions, starts import jobs through the platform job service, and
 * stores import templates as files in the repository. setImporters must run first: it fills the id
 * map and the label-sorted descriptor list that lookups, startImport and the template methods read
 * through getContribution. startImport builds a job unit from the "tracker.import" factory, and
 * getImports and getImport later find those jobs again by that same creator name among the job
 * manager's root jobs. Templates live in one folder per importer, under either the global
 * repository root or a project's location. When templates are read, a project template replaces a
 * global one that has the same name.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.importer.IImportInfo;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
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

public class ImportManager implements IImportManager {
    
    /**
     * Filled by MessageFormat with the descriptor label; a label "CSV" gives the job name "Import
     * (CSV)".
     */
    private static final String JOB_NAME_PATTERN = "Import ({0})";
    /**
     * Fallback templates folder for a contribution that sets no path; {0} becomes the importer id,
     * see getTemplatesLocation.
     */
    private static final String DEFAULT_TEMPLATES_PATH = "/.cydevia/tracker/import_configurations/{0}";
    
    /**
     * Maps importer id to contribution and is rebuilt by setImporters; when two contributions
     * share an id, the later one wins here. Null until setImporters runs.
     */
    private Map<String, ImporterContribution> contributionsMap = null;
    /**
     * Holds the same contributions as the map in label order; unlike the map it keeps entries with
     * duplicate ids. Null until setImporters runs.
     */
    private List<IImporterDescriptor> descriptors = null;
    private IJobService jobService;
    private IProjectService projectService;
    private IRepositoryService repoService;
    private ITransactionService txService;
    
    /**
     * @param jobService the jobService to set
     */
    public void setJobService(IJobService jobService) {
        this.jobService = jobService;
    }
    /**
     * @param projectService the projectService to set
     */
    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }
    /**
     * @param repositoryService the repositoryService to set
     */
    public void setRepositoryService(IRepositoryService repositoryService) {
        this.repoService = repositoryService;
    }
    
    /**
     * @param txService the txService to set
     */
    public void setTransactionService(ITransactionService txService) {
        this.txService = txService;
    }
    
    /**
     * Orders importers by label with the default-locale Collator; a null label compares as the
     * empty string instead of throwing.
     */
    private Comparator<IImporterDescriptor> descriptorComparator = new Comparator<IImporterDescriptor>() {
        private Collator collator = Collator.getInstance();
        
        public int compare(IImporterDescriptor imp1, IImporterDescriptor imp2) {
            String label1 = imp1.getLabel() != null ? imp1.getLabel() : "";
            String label2 = imp2.getLabel() != null ? imp2.getLabel() : "";
            return collator.compare(label1, label2);
        }
    };
    
    /**
     * Orders templates by name in the same way, with null names compared as empty; getTemplates
     * uses it, so callers of getTemplates and getTemplate see this order.
     */
    private Comparator<IImportTemplate> templateComparator = new Comparator<IImportTemplate>() {
        private Collator collator = Collator.getInstance();
        
        public int compare(IImportTemplate template1, IImportTemplate template2) {
            String label1 = template1.getName() != null ? template1.getName() : "";
            String label2 = template2.getName() != null ? template2.getName() : "";
            return collator.compare(label1, label2);
        }
    };
    
    public Collection<IImporterDescriptor> getImporterDescriptors() {
        // The view wraps the current list object; setImporters builds a new list, so a view taken
        // earlier keeps showing the old contributions.
        return Collections.unmodifiableCollection(descriptors);
    }
    
    public List<IImporterDescriptor> getImporterDescriptors(String importType) {
        List<IImporterDescriptor> result = new ArrayList<IImporterDescriptor>();
        // Keeps the label order of descriptors; the returned list is new on each call and the
        // caller may change it.
        for (IImporterDescriptor descriptor: descriptors) {
            if (descriptor.getImportTypes().contains(importType)) {
                result.add(descriptor);
            }
        }
        return result;
    }
    
    public IImporterDescriptor getImporterDescriptor(String id) {
        // Returns null for an unknown id, unlike getContribution, which throws.
        return contributionsMap.get(id);
    }
    
    public void setImporters(List<ImporterContribution> contributions) {
        // Both collections are replaced, not merged, so each call supplies the complete set of
        // importers.
        contributionsMap = new HashMap<String, ImporterContribution>();
        descriptors = new ArrayList<IImporterDescriptor>(contributions.size());
        for (ImporterContribution contribution: contributions) {
            contributionsMap.put(contribution.getId(), contribution);
            descriptors.add(contribution);
        }
        // Collections.sort is stable, so importers with equal labels keep their contribution
        // order.
        Collections.sort(descriptors, descriptorComparator);
    }
    
    public IImportInfo startImport(IImporterDescriptor descriptor, IImportConfiguration config) {
        // All three arguments are checked before any job is created, so a bad call leaves the job
        // manager untouched.
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null");
        }
        
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        
        if (config.getContextId() == null) {
            throw new IllegalArgumentException("config.getContextId() is null");
        }
        
        // The descriptor is matched by id only; an id that is not registered throws
        // IllegalArgumentException before any job exists.
        ImporterContribution contribution = getContribution(descriptor);
        IImportCommandFactory importCommandFactory = contribution.getImportCommandFactory();
        
        try {
            // This factory name is the creator name that getImports and getImport test for, so the
            // two must stay equal.
            IJobUnitFactory factory = jobService.getJobUnitRepository().getJobUnitFactory("tracker.import");
            String jobName = MessageFormat.format(JOB_NAME_PATTERN, descriptor.getLabel());
            // The cast relies on the "tracker.import" factory producing IImportJobUnit instances.
            IImportJobUnit jobUnit = (IImportJobUnit) factory.createJobUnit(jobName);
            
            // The author recorded here is what getImports compares against its user argument.
            jobUnit.setAuthor(projectService.getCurrentUser());
            jobUnit.setImporterDescriptor(descriptor);
            jobUnit.setImportCommandFactory(importCommandFactory);
            jobUnit.setImportConfiguration(config);
            
            // The job is spawned with null as the second argument and scheduled at once; the
            // method returns an ImportInfo over the job unit without waiting for the job.
            IJob job = jobService.getJobManager().spawnJob(jobUnit, null);
            job.schedule();
            
            return new ImportInfo(jobUnit);
        }
        catch (GenericJobException e) {
            // Job creation failures leave as an unchecked WrapperException, so callers need not
            // declare GenericJobException.
            throw new WrapperException(e);
        }
    }
    
    private ImporterContribution getContribution(IImporterDescriptor descriptor) {
        // Shared lookup for startImport and the template methods; it fails fast with
        // IllegalArgumentException that names the missing id.
        ImporterContribution contribution = contributionsMap.get(descriptor.getId());
        if (contribution == null) {
            throw new IllegalArgumentException("Importer with id '" + descriptor.getId() + "' not found");
        }
        return contribution;
    }
    
    public void removeImportInfo(IImportInfo importInfo) {
        if (importInfo == null) {
            throw new IllegalArgumentException("importInfo is null");
        }
        
        // Only finished imports may be removed, matching the job manager call below, which removes
        // finished root jobs.
        if (!importInfo.isFinished()) {
            throw new IllegalArgumentException("Import is not finished yet");
        }
        
        IJobManager jobMgr = jobService.getJobManager();
        jobMgr.removeFinishedRootJob(importInfo.getJob());
    }
    
    public List<IImportInfo> getImports(IUser user) {
        List<IImportInfo> imports = new ArrayList<IImportInfo>();
        IJobManager jobManager = jobService.getJobManager();
        
        // Walks the root jobs from last to first, so results come in the reverse of getRootJobs
        // order; jobs from other creators are skipped before the cast.
        List jobs = jobManager.getRootJobs();
        for (int i = jobs.size() - 1; i >= 0; i--) {
            IJob job = (IJob) jobs.get(i);
            String creatorName = job.getJobUnit().getCreator().getName();
            if ("tracker.import".equals(creatorName)) {
                IImportJobUnit jobUnit = (IImportJobUnit)job.getJobUnit();
                
                // A null user returns the imports of every author; otherwise equality with the
                // recorded author decides.
                if (user == null || user.equals(jobUnit.getAuthor())) {
                    imports.add(new ImportInfo(jobUnit));
                }
            }
        }
        
        return imports;
    }
    
    public IImportInfo getImport(String importId) {
        IJobManager jobManager = jobService.getJobManager();
        
        List jobs = jobManager.getRootJobs();
        // importId must not be null because it is the receiver of equals; the first match counted
        // from the end of the list is returned, and null if no import job has that id.
        for (int i = jobs.size() - 1; i >= 0; i--) {
            IJob job = (IJob)jobs.get(i);

            String creatorName = job.getJobUnit().getCreator().getName();
            if ("tracker.import".equals(creatorName)) {
                IImportJobUnit jobUnit = (IImportJobUnit)job.getJobUnit();
                
                if (importId.equals(job.getId())) {
                    return new ImportInfo(jobUnit);
                }
            }
        }
        
        return null;
    }
    
    public Collection<IImportTemplate> getTemplates(IImporterDescriptor importerDescriptor) {
        // getStandardContextId(null) resolves to the global context id, so this reads global
        // templates.
        return getTemplates(importerDescriptor, getStandardContextId(null));
    }
    
    public Collection<IImportTemplate> getTemplates(IImporterDescriptor descriptor, IContextId contextId) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null");
        }
        
        if (!descriptor.isTemplateImporter()) {
            throw new IllegalArgumentException("templates are not supported by importer: " + descriptor.getId());
        }
        
        // A context that maps to no project becomes the global context, and a project's own
        // context id replaces the given one.
        contextId = getStandardContextId(contextId);

        // A transaction is begun only when canBeginTx allows it; otherwise the current one is used
        // and left for its owner to end.
        boolean ourTX = txService.canBeginTx();
        if (ourTX) {
            txService.beginTx();
        }
        
        try {
            Map<String, IImportTemplate> templatesMap = new HashMap<String, IImportTemplate>();
            
            // Global templates go in first and project templates second, so a project template
            // replaces a global one with the same file name, which is the map key.
            templatesMap.putAll(readTemplates(descriptor, getStandardContextId(null)));
            // Project templates are read only when the context resolves to a project.
            if (getProject(contextId) != null) {
                templatesMap.putAll(readTemplates(descriptor, contextId));
            }
            
            List<IImportTemplate> templates = new ArrayList<IImportTemplate>();
            templates.addAll(templatesMap.values());
            
            Collections.sort(templates, templateComparator);
            
            return templates;
        }
        catch (RepositoryException e) {
            DriverException driverEx = (DriverException) ExceptionUtils.findException(e, DriverException.class);
            // An authorization failure anywhere in the cause chain yields an empty list, even when
            // it came from the project folder after the global templates were read; other
            // repository errors are rethrown.
            if (driverEx != null && driverEx.getErrorCode() == DriverException.ErrorCode.AUTHORIZATION_FAILED) {
                return Collections.emptyList(); // templates location is not readable for the current user
            }
            throw e;
        }
        finally {
            // The commit runs on success and on failure; a commit error is only logged, so it does
            // not replace the result or the exception already leaving the method.
            if (ourTX) {
                try {
                    txService.commitTx();
                }
                catch (Exception e) {
                    Logger.getLogger(this).warn(e.getLocalizedMessage(), e);
                }
            }
        }
    }
    
    /**
     * Each sub-location returned by getSubLocations becomes one template keyed by its last path
     * component; when the location is not a folder the map stays empty.
     */
    private Map<String, IImportTemplate>/*<name, template>*/ readTemplates(IImporterDescriptor descriptor, IContextId contextId) {
        Map<String, IImportTemplate> templates = new HashMap<String, IImportTemplate>();
        
        ImporterContribution contribution = getContribution(descriptor);
        
        ILocation templatesLoc = getTemplatesLocation(contribution, contextId);
        
        IRepositoryReadOnlyConnection connection = repoService.getReadOnlyConnection(templatesLoc);
        if (connection.isFolder(templatesLoc)) {
            List sublocations = connection.getSubLocations(templatesLoc, false);
            for (Iterator iter = sublocations.iterator(); iter.hasNext();) {
                ILocation loc = (ILocation) iter.next();
                // Each template keeps the context it was read from, so entries in a merged list
                // can still be told apart as project or global.
                ImportTemplate template = new ImportTemplate(repoService, loc, contextId);
                templates.put(template.getName(), template);
            }
        }
        
        return templates;
    }
    
    /**
     * Without a configured path, for example for the id "csv", the path is
     * "/.cydevia/tracker/import_configurations/csv". The leading slash is removed so the path
     * appends relative to the project or repository root.
     */
    private ILocation getTemplatesLocation(ImporterContribution contribution, IContextId contextId) {
        String path = contribution.getTemplatesPath();
        if (path == null) {
            path = MessageFormat.format(DEFAULT_TEMPLATES_PATH, contribution.getId());
        }
        String relativePath = StringUtils.removePrefix(path, "/");
        // The relative path is appended to the project location or to the repository root that
        // getBaseLocation picks.
        return getBaseLocation(contextId).append(relativePath);
    }

    private IProject getProject(IContextId contextId) {
        // A null context means no project; otherwise the project service decides whether the
        // context belongs to a project.
        return contextId != null ? projectService.getProjectForContextId(contextId) : null;
    }
    
    private ILocation getBaseLocation(IContextId contextId) {
        IProject project = getProject(contextId);
        if (project != null) {
            return project.getLocation();
        }
        // Without a project, templates sit under the root of the repository named "default".
        return Location.getLocationWithRepository("default", "/");
    }
    
    private IContextId getStandardContextId(IContextId contextId) {
        IProject project = getProject(contextId);
        // Normalizes contexts: a project context maps to that project's id, and anything else,
        // including null, maps to the global context.
        return project != null ? project.getContextId() : ContextId.getGlobalContextId();
    }

    public IImportTemplate getTemplate(IImporterDescriptor descriptor, String templateName) {
        return getTemplate(descriptor, templateName, getStandardContextId(null));
    }
    
    public IImportTemplate getTemplate(IImporterDescriptor descriptor, String templateName, IContextId contextId) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null");
        }
        
        if (templateName == null) {
            throw new IllegalArgumentException("templateName is null");
        }
        
        contextId = getStandardContextId(contextId);

        // Reads the full merged list and scans it by exact name, so here too a project template
        // hides a global one with the same name; a non-template importer throws inside
        // getTemplates.
        Collection<IImportTemplate> templates = getTemplates(descriptor, contextId);
        for (IImportTemplate template: templates) {
            if (templateName.equals(template.getName())) {
                return template;
            }
        }

        return null;
    }

    public IImportTemplate createTemplate(IImporterDescriptor descriptor, String name, InputStream content) {
        // Always begins its own transaction and writes to the global templates folder with
        // overwrite off, so an existing template of that name raises the user-facing error.
        txService.beginTx();
        boolean fail = true;
        try {
            IImportTemplate template = setTemplateContent(descriptor, name, getStandardContextId(null), content, false);
            // Cleared only after the write succeeds, so endTx(true) runs for any exception.
            fail = false;
            return template;
        }
        finally {
            try {
                // An endTx failure is wrapped, and because it is thrown from finally it takes the
                // place of any exception already leaving the try block.
                txService.endTx(fail);
            }
            catch (Exception e) {
                throw new WrapperException(e);
            }
        }
    }
    
    public IImportTemplate setTemplateContent(IImporterDescriptor descriptor, String name, IContextId contextId, InputStream content, boolean overwrite) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null");
        }
        
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        
        if (content == null) {
            throw new IllegalArgumentException("content is null");
        }
        
        // Normalizing first means a context with no project writes under the repository root.
        contextId = getStandardContextId(contextId);

        ImporterContribution contribution = getContribution(descriptor);
        ILocation templatesLoc = getTemplatesLocation(contribution, contextId);
        // The name becomes the last path component, so a plain file name given here comes back
        // from the template's getName.
        ILocation loc = templatesLoc.append(name);
        
        // Opens no transaction of its own; createTemplate wraps this call in one.
        IRepositoryConnection connection = repoService.getConnection(loc);
        // With overwrite false, an existing file is a localized user-facing error that carries the
        // template name; with true, its content is replaced.
        if (connection.exists(loc) && !overwrite) {
            throw new UserFriendlyRuntimeException(Localization.getString("core.import.errorConfigurationAlreadyExists", new String[]{name}));
        }
        
        // Creates the importer's folder chain on the first write.
        if (!connection.exists(templatesLoc)) {
            connection.makeFolders(templatesLoc);
        }
        
        connection.setContent(loc, content);
        return new ImportTemplate(repoService, loc, getStandardContextId(contextId));
    }

    public void deleteTemplate(IImporterDescriptor descriptor, String templateName) {
        deleteTemplate(descriptor, templateName, getStandardContextId(null));
    }
    
    public void deleteTemplate(IImporterDescriptor descriptor, String templateName, IContextId contextId) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor is null");
        }
        if (templateName == null) {
            throw new IllegalArgumentException("templateName is null");
        }
        
        contextId = getStandardContextId(contextId);

        // The contribution is looked up before the transaction begins, so an unknown importer
        // fails without opening one.
        ImporterContribution contribution = getContribution(descriptor);
        txService.beginTx();
        boolean fail = true;
        try {
            ILocation loc = getTemplatesLocation(contribution, contextId).append(templateName);
            
            IRepositoryConnection connection = repoService.getConnection(loc);
            // A missing template throws inside the try block, so the transaction is ended with
            // fail still true.
            if (!connection.exists(loc)) {
                throw new IllegalArgumentException("template for importer " + descriptor.getId() + " not found at " + loc);
            }

            connection.delete(loc);
            fail = false;
        }
        finally {
            try {
                // End handling matches createTemplate: endTx gets fail as set above, and an endTx
                // error is wrapped in WrapperException.
                txService.endTx(fail);
            }
            catch (Exception e) {
                throw new WrapperException(e);
            }
        }
    }
}
