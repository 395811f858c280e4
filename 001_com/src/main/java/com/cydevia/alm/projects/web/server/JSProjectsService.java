/*
 * Serves the project administration screens on the server by turning wizard input into project
 * service calls and returning client-side project and template objects. Wizard data is built
 * inside an outside-baseline call, where location, id and tracker-prefix fields get editors and
 * constraints built from existing project locations and access-file roles and sections, then
 * templates and default values are filled in. Project creation runs in two transactions: the first
 * creates or marks the project, the second sets up roles, lead, start date and tracker prefix and
 * then reloads the result. Moving a project runs a project management job and waits for it.
 * Templates can be listed, saved and duplicated, and the readable projects can be listed. Every
 * member is static and shares the platform services looked up once when the class loads.
 */
package com.cydevia.alm.projects.web.server;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.IProjectLifecycleManager;
import com.cydevia.alm.projects.IProjectManagementJobUnit;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.IProjectTemplate;
import com.cydevia.alm.projects.ProjectCreationException;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardAdvanedData;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.UserLicenseEnum;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.cache.IgnorePermissionsContext;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.portal.internal.server.navigation.ProjectTreeProvider;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.forms.condition.ConditionProjectIdNotInAccessFile;
import com.cydevia.portal.shared.forms.condition.ConditionValidProjectLocation;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JSProjectsService {
    /**
     * Service handles are looked up from the platform when the class is first loaded and shared by
     * every static method that follows.
     */
    private static IProjectService projectService = ((IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class));
    private static ISecurityService securityService = ((ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class));
    private static IRepositoryService repositoryService = ((IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class));
    private static ITrackerService trackerService = ((ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class));
    /**
     * Protected rather than private, so subclasses in the same hierarchy can also consult the
     * policy when deciding project creation rights.
     */
    protected static IAdministrationPolicy administrationPolicy = ((IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class));


    public static IJSUIObject getProject(final String projectId) {
        // A null, empty or whitespace-only id is rejected before the project service is asked; the
        // message says null even for a blank id.
        if ( projectId == null || projectId.trim().length() == 0 ) {
            throw new IllegalArgumentException("projectId == null");
        }
        final IProject project = projectService.getProject(projectId);
        // The boolean and null arguments select the transformation options; the same call with a
        // different flag pattern is used by loadAdvancedData and getAllProjects.
        final IJSUIObject result = PObjectDataProvider.transformInstance(project, null, false, null, null, false, false, null);
        return result;
    }

    public static void getNewProjectWizardData(final boolean markMode, final IJSRPCCallback callback) {
        // Runs the data building inside a transaction and hands the result to the RPC callback;
        // markMode is passed through unchanged and no current project is given, so a fresh project
        // template is produced.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getNewProjectWizardData(null, markMode));
            }
        });
    }

    public static void getMoveProjectWizardData(final JSProject project, final IJSRPCCallback callback) {
        // Reuses the new-project wizard builder with the existing project and mark mode off, so
        // the move dialog gets the same location editor and constraints as creation.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getNewProjectWizardData(project, false));
            }
        });
    }

    /**
     * Builds wizard data in a fixed order: the repository URL first, because
     * getNewProjectWizardData2 copies it into the url field, then the known locations, then the
     * project object, then constraints, then templates and defaults.
     */
    public static JSNewProjectWizardData getNewProjectWizardData(final JSProject currentProject, final boolean markMode) {
        // The whole build runs outside any baseline, so projects and work items are read at their
        // current state.
        return trackerService.getDataService().doOutsideBaseline(new RunnableWEx<JSNewProjectWizardData>() {
            @Override
            public JSNewProjectWizardData runWEx() throws Exception {
                final JSNewProjectWizardData result = new JSNewProjectWizardData();
                // The URL is taken from the root of the repository named "default".
                result.repositoryUrl = repositoryService.getAccessibleURLForLocation(Location.getLocation("default", "/", null)).toString();
                final ArrayList<String> existingLocations = new ArrayList<String>();
                // The list starts out empty and is filled here; currentLocation stays null unless
                // currentProject matches a stored project id.
                String currentLocation = fillExistingLocationsAndGetCurrent(currentProject, existingLocations);
                final List fieldIds = new ArrayList();
                fieldIds.add("location");
                fieldIds.add("id");
                fieldIds.add("trackerPrefix");
                // A new project gets a blank "Project" template limited to the three listed fields
                // with id required; an existing project keeps its own object and only its location
                // is overwritten with the stored one.
                if (currentProject == null) {
                    result.project = (JSProject) PObjectDataProvider.getTemplate("Project", null, fieldIds, null);
                    result.project.setRequired("id");
                } else {
                    result.project = currentProject;
                    result.project.setValue("location", currentLocation);
                }
                result.project.setRequired("trackerPrefix");

                // getNewProjectWizardData3 runs after getNewProjectWizardData2, so in the
                // limited-access case its custom location and id replace any values set before.
                getNewProjectWizardData2(markMode, result, existingLocations);
                getNewProjectWizardData3(markMode, result, currentProject);
                return result;
            }
        });
    }

    /**
     * Sets the editors and validation for the id, url and location fields. In mark mode the
     * location may point at an existing folder, so the access-file check becomes a warning while
     * uniqueness against known project locations stays a hard constraint; otherwise both checks go
     * into one hard constraint.
     */
    protected static void getNewProjectWizardData2(boolean markMode, final JSNewProjectWizardData result, final ArrayList<String> existingLocations) {
        result.project.setEditorEnum("id", JSEditorEnum.JSTextEditor);
        result.project.setEditorEnum("url", JSEditorEnum.JSNoEditor);
        result.project.setValue("url", result.repositoryUrl);
        result.project.setEditorEnum("location", JSEditorEnum.JSSVNLocationEditor);
        result.project.setRequired("location");
        if (markMode) {
            result.project.addConstraint(new ConditionValidProjectLocation(existingLocations, null));
            // The warning list is created only in this branch, and the access-file block below
            // adds to it only when markMode is true, so the list is never read here while it is
            // still unset.
            result.markModeWarningConditions = new ArrayList<>();
            result.markModeWarningConditions.add(new ConditionValidProjectLocation(null, getAccessFileSections()));//Constraint to check correct existing project location
        } else {
            result.project.addConstraint(new ConditionValidProjectLocation(existingLocations, getAccessFileSections()));//Constraint to check correct existing project location
        }

        // Ids that appear in access-file roles but belong to no existing project; an empty set
        // adds no id constraint.
        final LinkedHashSet<String> projectIdsFromAccessFile = getProjectIdsFromAccessFile();
        if (!projectIdsFromAccessFile.isEmpty()) {
            // The same id check is a warning in mark mode and a hard constraint otherwise,
            // matching the location handling above.
            final ConditionProjectIdNotInAccessFile constraint = new ConditionProjectIdNotInAccessFile(new ArrayList<String>(projectIdsFromAccessFile));
            if (markMode) {
                result.markModeWarningConditions.add(constraint);
            } else {
                result.project.addConstraint(constraint);
            }
        }
    }

    /**
     * Only a new project gets templates and defaults; for a move, currentProject is set and
     * nothing is added.
     */
    protected static void getNewProjectWizardData3(boolean markMode, final JSNewProjectWizardData result, JSProject currentProject) {
        if ( currentProject == null ) {
            // The limited-access case is a user who can create projects but cannot modify the
            // global context; such users get the configured message and a prefilled location and
            // id.
            if ( !administrationPolicy.canModify(ContextId.getGlobalContextId("default"))
                    && administrationPolicy.canCreateProject() ) {
                // When the system property is unset the message stays null.
                result.limmitedCreateProjectMessage = System.getProperty("createproject.limitedAccessMessage", null);
                result.project.setValue("location", getCustomLocation());
                result.project.setValue("id", getCustomProjectId());

            }
            getAvailableProjectTemplates(markMode, result);
        }
    }

    /**
     * Collects project ids named by access-file roles that have no project yet. Insertion order is
     * kept, so the constraint lists ids in the order the roles were returned.
     */
    private static LinkedHashSet<String> getProjectIdsFromAccessFile() {
        final LinkedHashSet<String> result = new LinkedHashSet<String>();
        final IAuthenticationSource authenticationSource = (IAuthenticationSource) PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        final Collection<String> groups = authenticationSource.getAllRoles();

        for (String group : groups) {
            // Only the text before the first dash is taken, e.g. role "alpha-developer" gives
            // "alpha", and "a-b-c" gives "a"; roles without a dash and null entries are skipped.
            if (group != null && group.contains("-")) {
                //a role pattern is '[project_id]-[role_id]'
                final String projectId = group.substring(0, group.indexOf('-'));
                result.add(projectId);
            }
        }

        // Every project found by an empty query is removed from the set, leaving only ids that are
        // unused so far.
        final IPObjectList projects = projectService.searchProjects("");

        for (Object object : projects) {
            final IProject project = (IProject) object;
            result.remove(project.getId());
        }
        return result;
    }

    /**
     * Fills existingLocations with the reserved "/.cydevia/" path plus the location path of every
     * project under the root group, and returns the stored location of currentProject, or null
     * when there is none or no project has a matching id.
     */
    private static String fillExistingLocationsAndGetCurrent(JSProject currentProject, ArrayList<String> existingLocations) {
        String currentLocation = null;
        existingLocations.add("/.cydevia/");
        IPObjectList projects = projectService.getRootProjectGroup().getDeepContainedProjects();
        for (Iterator iter = projects.iterator(); iter.hasNext(); ) {
            IProject project = (IProject) iter.next();
            String location = project.getLocation().getLocationPath();

            // The current project's own location is still added to the list, so a move to its
            // present location is checked like any other taken location.
            if (currentProject != null && currentProject.getId().equals(project.getId())) {
                currentLocation = location;
            }

            existingLocations.add(location);
        }
        return currentLocation;
    }

    /**
     * Returns a fresh list each call, so callers can keep or change it without touching the
     * authentication source's collection.
     */
    public static ArrayList<String> getAccessFileSections() {
        final IAuthenticationSource authenticationSource = (IAuthenticationSource) PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        return new ArrayList<String>(authenticationSource.getAllSections());
    }

    public static void getAvailableProjectTemplates(boolean markMode, final JSNewProjectWizardData result) {
        // Defaults to filtering templates by license.
        getAvailableProjectTemplates(markMode, result, true);
    }

    /**
     * Converts server templates into client templates and picks the preselected one. When the
     * tracker policy forbids templates, a single placeholder with all nulls and the default flag
     * set is returned instead, and no template is selected.
     */
    public static void getAvailableProjectTemplates(boolean markMode, final JSNewProjectWizardData result, boolean checkForLicense) {
        IProjectTemplate[] templates = projectService.getLifecycleManager().getAvailableProjectTemplates(checkForLicense);
        if (trackerService.getTrackerPolicy().canUseProjectTemplates()) {
            final String defaultTemplateId = getDefaultTemplateId();
            final JSProjectTemplate[] convertedTemplates = new JSProjectTemplate[templates.length];
            for (int i = 0; i < templates.length; i++) {
                final IProjectTemplate template = templates[i];
                final IProjectTemplate.Parameter[] parameters = template.getParameters();
                JSProjectTemplate.Parameter[] convertedParameters = null;
                // A template with a null or empty parameter array gets a null parameter array on
                // the client, not an empty one.
                if (parameters != null && parameters.length > 0) {
                    convertedParameters = new JSProjectTemplate.Parameter[parameters.length];
                    for (int j = 0; j < parameters.length; j++) {
                        final IProjectTemplate.Parameter parameter = parameters[j];
                        convertedParameters[j] = new JSProjectTemplate.Parameter(parameter.getId(), parameter.getName());
                    }
                }
                final JSProjectTemplate converted = new JSProjectTemplate(template.getId(), template.getName(),
                        template.getDescription(), convertedParameters, template.isDefault(), template.getDistributions());
                converted.customIco = template.getCustomIco();
                convertedTemplates[i] = converted;
                // Only outside mark mode is a default chosen; if several templates matched the
                // configured id, the last one in the array would be selected. A null default id
                // can match a template whose id is also null.
                if (!markMode && ObjectUtils.equalsWithNull(defaultTemplateId, template.getId())) {
                    result.selectedTemplate = converted;
                }
            }
            result.templates = convertedTemplates;
        } else {
            final JSProjectTemplate[] convertedTemplates = new JSProjectTemplate[1];
            convertedTemplates[0] = new JSProjectTemplate(null, null, null, null, true, null);
            result.templates = convertedTemplates;
        }
    }

    /**
     * Base key for the default template property; a license-specific key is formed by appending a
     * dot and the license id.
     */
    private static String PROP_DEFAULT_PROJECT_TEMPLATE = "default.project.template";

    /**
     * With a current license of id "X" the lookup key is "default.project.template.X"; the plain
     * key is read only when there is no license at all, so an unset license-specific key yields
     * null rather than the plain value.
     */
    private static String getDefaultTemplateId() {
        final UserLicenseEnum license = LicenseSecurityManager.getLicenseManager().getCurrentUserLicense();
        if (license != null) {
            return System.getProperty(PROP_DEFAULT_PROJECT_TEMPLATE + "." + license.getId());
        }
        return System.getProperty(PROP_DEFAULT_PROJECT_TEMPLATE);
    }

    /**
     * Empty string when the property is unset, which then becomes the prefilled location in the
     * limited-access case.
     */
    private static String getCustomLocation() {
        return System.getProperty("createproject.default.location", "");
    }

    @Nullable
    private static String getCustomProjectId() {
        // Returns null unless the system property is exactly "true" (case-insensitive), in which
        // case an id is derived from the current user name.
        if ( Boolean.getBoolean("createproject.default.useUserId") ) {
            final String currentUser = securityService.getCurrentUser();
            String projectId = currentUser;
            // The base folder is read from the same property as getCustomLocation and given a
            // leading slash, e.g. "users" becomes "/users" and an unset value becomes "/".
            String property = System.getProperty("createproject.default.location", "");
            if ( !property.startsWith("/") ) {
                property = '/' + property;
            }
            final ILocation location = Location.getLocation("default", property, null);
            final IRepositoryConnection connection = repositoryService.getConnection(location);
            ILocation projectLoc = location.append(projectId);
            int counter = 1;
            // A candidate is taken only when no repository folder of that name exists under the
            // base and the tracker cannot resolve a project with that id. For user "jo" with "jo"
            // and "jo1" taken, the loop tries "jo1" then "jo2" and stops at "jo2".
            while ( connection.exists(projectLoc) || !trackerService.getTrackerProject(projectId).isUnresolvable()) {
                projectId = currentUser + counter;
                projectLoc = location.append(projectId);
                counter++;
            }
            // Plus signs, dashes and at signs become underscores, e.g. "jo-x@y" gives "jo_x_y";
            // the uniqueness loop above checked the name before this replacement.
            return projectId.replaceAll("\\+|-|@", "_") ;
        }
        return null;
    }

    /**
     * Reads the tracker prefix stored in the project descriptor under the given folder. Returns
     * null when the descriptor is absent, or when reading or parsing fails in any way, including a
     * missing trackerPrefix element.
     */
    public static String getTrackerPrefixFromLocation(String location) {
        // A relative path gets a leading slash, e.g. "team/p1" becomes "/team/p1"; null is passed
        // on as is.
        if (location != null && !location.startsWith("/")) {
            location = '/' + location;
        }
        final ILocation locationObject = Location.getLocation("default", location, null);
        final ILocation projectXmlLoc = locationObject.append(".cydevia/cydevia-project.xml");
        if (repositoryService.getConnection(projectXmlLoc).exists(projectXmlLoc)) {
            final InputStream content = repositoryService.getConnection(projectXmlLoc).getContent(projectXmlLoc);
            try {
                final Document document = DOMHelper.parseDocument(content, "UTF-8");
                final Element prefixField = DOMHelper.getElementByAttributeValue(document.getDocumentElement(), "id", "trackerPrefix");
                return prefixField.getTextContent();
            } catch (Exception e) {
                return null;
            }
        }
        return null;

    }

    /**
     * Creates or marks a project and answers the callback with its reloaded data. The first
     * transaction records whether a project descriptor already existed and performs the creation;
     * the second transaction needs the project to exist, so it must run after the first has
     * completed.
     */
    public static void createProject(final JSNewProjectWizardData data, final AsyncCallback<JSNewProjectWizardAdvanedData> callback) {
        final JSNewProjectWizardAdvanedData resultData = new JSNewProjectWizardAdvanedData();
        // One-element arrays and the shared map let the anonymous runnables hand results from the
        // first transaction to the second.
        final boolean[] pastProject = new boolean[1];
        final Map<String, Set<String>> rolesChanged = new HashMap<String, Set<String>>();
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                final ILocation projectXmlLoc = getProjectLocation(data).append(".cydevia/cydevia-project.xml");
                // Checked before creation, so it reflects the folder's state before this call;
                // true means the descriptor was already there.
                pastProject[0] = repositoryService.getConnection(projectXmlLoc).exists(projectXmlLoc);
                resultData.createReport = createProject(data, resultData, rolesChanged);
            }
        });
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                // Every work item of the project is reported as changed before roles and fields
                // are set.
                refreshWorkItems(data.project.getId());
                // Role setup, lead and start date are applied only when no descriptor existed
                // before; the start date is today's date without a time.
                if (!pastProject[0]) {
                    adjustChangedRoles(rolesChanged, data.project.getId());
                    final ITrackerProject trackerProject = trackerService.getTrackerProject(data.project.getId());
                    if (!trackerProject.isUnresolvable()) {
                        trackerProject.setLead(trackerService.getTrackerUser(securityService.getCurrentUser()));
                        trackerProject.setValue("start", new DateOnly(new Date()));
                        if (data.markMode) {
                            trackerProject.setValue("trackerPrefix", data.project.getValue("trackerPrefix"));
                        }
                        trackerProject.save();
                    }
                }

                // In mark mode the prefix entered in the wizard is written to the tracker project,
                // whether or not a descriptor already existed.
                if (data.markMode) {
                    final ITrackerProject trackerProject = trackerService.getTrackerProject(data.project.getId());
                    if (!trackerProject.isUnresolvable()) {
                        trackerProject.setValue("trackerPrefix", data.project.getValue("trackerPrefix"));
                        trackerProject.save();
                    }
                }

                loadAdvancedData(data.project.getId(), resultData);
            }
        });
        // Only reached when neither transaction threw, so failures surface as exceptions rather
        // than through onFailure.
        callback.onSuccess(resultData);

    }

    /**
     * Role assignment runs inside a context that ignores permission checks, closed by
     * try-with-resources even when an assignment fails.
     */
    private static void adjustChangedRoles(final @NotNull Map<String, Set<String>> rolesChanged, final @NotNull String projectId) {
        try (final IgnorePermissionsContext ctx = new IgnorePermissionsContext()) {
            adjustChangedRolesImpl(rolesChanged, projectId);
        }
    }

    /**
     * With no recorded role changes the current user becomes project administrator. Otherwise each
     * recorded role is stripped of a leading "<projectId>-" and given to its users in the project
     * context, e.g. for project "p1" the key "p1-dev" becomes "dev" while "dev" stays "dev".
     */
    private static void adjustChangedRolesImpl(final @NotNull Map<String, Set<String>> rolesChanged, final @NotNull String projectId) {
        final IContextId ctxid = projectService.getProject(projectId).getContextId();
        if (rolesChanged.isEmpty()) {
            addCurrentUserAsProjectAdmin(ctxid);
        } else {
            final String prefix = projectId + '-';
            for (Map.Entry<String, Set<String>> e : rolesChanged.entrySet()) {
                String role = e.getKey();
                if (role.startsWith(prefix)) {
                    role = role.substring(prefix.length());
                }
                for (String user : e.getValue()) {
                    securityService.addContextRoleToUser(user, role, ctxid);
                }
            }
        }
    }

    protected static void addCurrentUserAsProjectAdmin(IContextId ctxid) {
        // The role name comes from a system property and falls back to "project_admin".
        securityService.addContextRoleToUser(securityService.getCurrentUser(), System.getProperty("projectadmin.role.name", "project_admin"), ctxid);
    }

    /**
     * Queries all work items of the project with no query and no sort, and reports their URIs to
     * the data service in one batch.
     */
    protected static void refreshWorkItems(final String projectId) {
        final ITrackerProject project = trackerService.getTrackerProject(projectId);
        final IPObjectList workItems = project.queryWorkItems(null, null);
        final HashSet<SubterraURI> uris = new HashSet<SubterraURI>();
        for ( final Iterator<IWorkItem> iterator = workItems.iterator(); iterator.hasNext(); ) {
            final IWorkItem workItem = iterator.next();
            uris.add(workItem.getUri());
        }
        trackerService.getDataService().objectsChanged(uris);
    }

    /**
     * Reloads the stored project and makes the tracker prefix read-only in the returned form.
     */
    protected static void loadAdvancedData(String id, JSNewProjectWizardAdvanedData resultData) {
        resultData.project = (JSProject) PObjectDataProvider.transformInstance(projectService.getProject(id), null, false, null, null, false, true, null);
        resultData.project.setReadOnly("trackerPrefix");
    }

    protected static ILocation getProjectLocation(JSNewProjectWizardData data) {
        // Mark mode uses the "location" field; creation reads "locationCounted" instead. A
        // relative path gets a leading slash and a null value stays null.
        String strLocation = (String) data.project.getValue(data.markMode ? "location" : "locationCounted");
        if ( strLocation != null && !strLocation.startsWith("/") ) {
            strLocation = '/' + strLocation;
        }
        return Location.getLocation("default", strLocation, null);
    }

    @SuppressWarnings("unchecked")
    public static String createProject(JSNewProjectWizardData data, JSNewProjectWizardAdvanedData resultData, Map<String, Set<String>> rolesChanged) {
        final ILocation location = getProjectLocation(data);
        Map paramValues = new HashMap();
        // The map passed in is the same object the caller later passes to adjustChangedRoles after
        // creation.
        paramValues.put("__rolesChanged", rolesChanged);
        if (data.selectedTemplate != null && data.selectedTemplate.parameters != null) {
            for (JSProjectTemplate.Parameter parameter : data.selectedTemplate.parameters) {
                // Template parameter values are keyed by parameter id.
                paramValues.put(parameter.id, parameter.value);
            }
        }
        // Put after the template parameters, so a template parameter with id "tracker-prefix" is
        // replaced by the wizard's prefix.
        paramValues.put("tracker-prefix", data.project.getValue("trackerPrefix"));
        // Without a selected template the id is null, as with the placeholder template that the
        // no-templates policy returns.
        String templateId = data.selectedTemplate != null ? data.selectedTemplate.id : null;
        final String id = (String) data.project.getValue("id");

        final IProjectLifecycleManager lifecycleManager = projectService.getLifecycleManager();
        try {
            if ( data.markMode ) {
                lifecycleManager.markAsProject(location, id, templateId, paramValues);
            } else {
                lifecycleManager.createProject(location, id, templateId, paramValues);
            }
        } catch (ProjectCreationException e) {
            // Checked creation failures are rethrown unchecked, which also aborts the caller's
            // transaction.
            throw new RuntimeException("Error creating project in repository.", e);
        }
        return Localization.getString("administration.createProject.projectCreated");
    }

    /**
     * Runs the update in a transaction and passes the result to the RPC callback.
     */
    public static void updateAndvanced(final JSNewProjectWizardAdvanedData data, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(updateAndvanced(data));
            }
        });
    }

    /**
     * Writes the client form back to the stored project; the result is true whenever the update
     * does not throw.
     */
    public static Boolean updateAndvanced(JSNewProjectWizardAdvanedData data) {
        PObjectDataProvider.updateInstance(data.project);
        return true;
    }

    /**
     * The project is removed from the recently visited list only after the lifecycle manager
     * deletes it without throwing.
     */
    public static void deleteProject(final String id) {
        projectService.getLifecycleManager().deleteProject(id);
        ProjectTreeProvider.removeProjectFromRecentlyVisited(id);
    }

    /**
     * Same order as deleteProject; returns true when no exception is thrown.
     */
    public static Boolean unmarkProject(final String id) {
        projectService.getLifecycleManager().unmarkProject(id);
        ProjectTreeProvider.removeProjectFromRecentlyVisited(id);
        return true;
    }

    /**
     * Moves a project by running a project management job and blocking until it ends. The job is
     * given unmark, mark and move-folder set together, and the caller's right to delete the
     * project is checked before any job is created.
     */
    public static String moveProject(String projectId, String strLocation) {
        final IProject project = projectService.getProject(projectId);
        projectService.getDataService().getPersistencePolicy().checkCanDeleteInstance(project);
        final IJobService jobService = (IJobService) PlatformContext.getPlatform().lookupService(IJobService.class);
        final IJobManager mgr = jobService.getJobManager();
        final IJobUnitRepository repo = jobService.getJobUnitRepository();
        try {
            // The job unit is taken from the "project.management" factory and cast to the project
            // management type.
            IProjectManagementJobUnit unit = (IProjectManagementJobUnit) repo.getJobUnitFactory("project.management").createJobUnit("Moving project " + projectId);
            unit.setProject(projectId);
            String loc = strLocation;
            // A relative target path gets a leading slash, e.g. "archive/p1" becomes
            // "/archive/p1".
            if (loc != null && !loc.startsWith("/")) {
                loc = '/' + loc;
            }
            final ILocation location = Location.getLocation("default", loc, null);
            unit.setLocation(location);
            unit.setUnmark(true);
            unit.setMark(true);
            unit.setMoveFolder(true);
            IJob job = mgr.spawnJob(unit, null);
            job.schedule();
            try {
                // Blocks the calling thread until the job ends; an interrupt is rethrown as a
                // runtime error.
                job.join();
            } catch ( InterruptedException e ) {
                throw new RuntimeException("Error moving project in repository.", e);
            }

            // Work items are refreshed whether or not the job succeeded, before the outcome is
            // checked.
            refreshWorkItems(projectId);

            // Any aborted job or any status type other than OK is an error. An aborted job gives
            // "Error moving project in repository."; a failed job with message "m" gives "Error
            // moving project in repository: m", with the status error attached as the cause.
            if ( JobState.STATE_ABORTED.equals(job.getState()) || !IJobStatus.JobStatusType.STATUS_TYPE_OK.equals(job.getStatus().getType()) ) {
                final StringBuilder buf = new StringBuilder();
                buf.append("Error moving project in repository");
                if ( !JobState.STATE_ABORTED.equals(job.getState())
                        && job.getStatus().getMessage() != null ) {
                    buf.append(": ");
                    buf.append(job.getStatus().getMessage());
                } else {
                    buf.append('.');
                }

                Throwable error = null;
                if ( job.getStatus() != null ) {
                    error = job.getStatus().getError();
                }
                throw new RuntimeException(buf.toString(), error);
            }

            return Localization.getString("administration.moveProject.projectMoved");
        } catch (GenericJobException e) {
            throw new RuntimeException("Error moving project in repository.", e);
        }
    }

    /**
     * A template without an id is saved with null properties; otherwise its fields are converted
     * into properties first.
     */
    public static void saveProjectTemplate(JSProjectTemplate JSTemplate, String serverPath) {
        Properties props = null;
        if (JSTemplate.id != null) {
            props = jsTemplateToProps(JSTemplate);
        }
        projectService.getLifecycleManager().saveProjectTemplate(JSTemplate.id, props, serverPath);
    }

    /**
     * Maps name, description and the default flag into properties; "distributions" is set only
     * when at least one distribution is given.
     */
    private static Properties jsTemplateToProps(JSProjectTemplate jsTemplate) {
        Properties props = new Properties();
        props.put("name", jsTemplate.name);
        props.put("description", jsTemplate.description);
        props.put("templateLocation", jsTemplate.defaultTemplate);
        String distributions = getDistributionsString(jsTemplate.licenses);
        if (distributions != null) {
            props.put("distributions", distributions);
        } else {
            props.remove("distributions");
        }
        return props;
    }

    /**
     * The source template's current fields are converted and passed with the new id, so the copy
     * takes the client's values rather than only the stored ones.
     */
    public static void duplicateProjectTemplate(JSProjectTemplate jsTemplate, String newTemplateId, String serverPath) {
        final Properties props = jsTemplateToProps(jsTemplate);
        projectService.getLifecycleManager().duplicateProjectTemplate(jsTemplate.id, props, newTemplateId, serverPath);
    }

    public static Set<String> getAllProjectTemplateIDs() {
        return projectService.getLifecycleManager().getAllProjectTemplateIDs();
    }

    /**
     * Joins distributions with semicolons, e.g. {"a", "b"} gives "a;b" in the set's iteration
     * order; a null or empty set gives null.
     */
    private static String getDistributionsString(Set<String> distributions) {
        if (distributions != null && !distributions.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String dist : distributions) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(dist);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Converts every template, module templates or not as the flag selects, without parameters,
     * records whether the current user may use each one, and sorts by name ignoring case.
     */
    public static List<JSProjectTemplate> getAllProjectTemplates(boolean moduleTemplates) {
        final List<IProjectTemplate> templates = projectService.getLifecycleManager()
                .getAllProjectTemplates(moduleTemplates);
        final List<JSProjectTemplate> jsTemplates = new LinkedList<>();
        for (final IProjectTemplate temp : templates) {
            final JSProjectTemplate jsTemp = new JSProjectTemplate(temp.getId(),
                    temp.getName(), temp.getDescription(), null, temp.isDefault(), temp.getDistributions());
            jsTemp.available = temp.isAvailableForCurrentUser();
            jsTemp.customIco = temp.getCustomIco();
            jsTemplates.add(jsTemp);
        }

        // sort the list
        final Comparator<JSProjectTemplate> comparator = new Comparator<JSProjectTemplate>() {
            @Override
            public int compare(JSProjectTemplate o1, JSProjectTemplate o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        };
        Collections.sort(jsTemplates, comparator);

        return jsTemplates;
    }

    /**
     * Lists the projects the current user may read under the group owning the root of the default
     * repository, in the group's sorted order.
     */
    public static ArrayList<JSProject> getAllProjects() {
        final ArrayList<JSProject> result = new ArrayList<JSProject>();
        final ILocation loc = Location.getLocationWithRepository("default", "/");
        final IProjectGroup group = projectService.getProjectGroupOwningLocation(loc);

        final IPObjectList containedProjects = group.getSortedDeepContainedProjects();

        for (final Iterator iter = containedProjects.iterator(); iter.hasNext(); ) {
            final IProject project = (IProject) iter.next();

            // check permissions
            if ( trackerService.getDataService().getPersistencePolicy().canReadInstance(project) ) {
                final JSProject jsProject = (JSProject) PObjectDataProvider.transformInstance(project, null,
                        true, null, null, true, false, null);

                // the client gets the project without its URI
                jsProject.setUri(null);
                result.add(jsProject);
            }
        }

        return result;
    }
}
