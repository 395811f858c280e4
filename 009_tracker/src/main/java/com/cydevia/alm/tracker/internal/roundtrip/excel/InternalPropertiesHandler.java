/*
 * Stores hidden round-trip metadata of an exported sheet as named string values in the
 * "CydeviaProperties" table, read once through a PropertiesPersistor. Setters change only the
 * in-memory values; save() writes them to the internal data sheet. Getters turn stored ids and
 * paths back into live objects through the tracker service, and only the module lookup is cached.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the hidden round-trip metadata of an exported sheet, such as source project, document,
 * editable fields and test run state, in the CydeviaProperties table.
 */
public class InternalPropertiesHandler {

    // internal properties
    private static final String PROP_PROJECT_ID = "project.id";
    /**
     * Keys of the stored values; changing any of them makes metadata in earlier exported sheets
     * unreadable.
     */
    private static final String PROP_MODULE_LOCATION = "module.location";
    private static final String PROP_ALLOW_DOCUMENT_STRUCTURE_CHANGES = "allowDocumentStructureChanges";
    private static final String PROP_EDITABLE_FIELDS = "editableFields";
    private static final String PROP_TEST_RUN = "testRun";
    private static final String PROP_TEST_RUN_REVISION = "testRunRevision";

    private static final String PROPERTIES_TABLE = "CydeviaProperties";

    @NotNull
    private final ITrackerService trackerService;
    @NotNull
    private final PropertiesPersistor persistor;
	private IModule cachedModule = null;

    public InternalPropertiesHandler(@NotNull RoundTripSmlDocument rtDocument, @NotNull ITrackerService trackerService) {
        // The persistor reads the existing table right away, so getters work without a prior save.
        persistor = new PropertiesPersistor(rtDocument, PROPERTIES_TABLE);
        this.trackerService = trackerService;
    }

    public void save() {
        // false selects the internal data sheet, unlike the user-visible Properties table.
        persistor.save(false);
    }

    public void clear() {
        // Empties only the in-memory values; the sheet changes when save() is called afterwards.
        persistor.clear();
    }

    public void setProject(@Nullable IProject project) {
        String projectId = (project != null) ? project.getId() : null;
        persistor.setProperty(PROP_PROJECT_ID, projectId);
    }

    public void setModule(@Nullable IModule module) {
        // The module is stored by its location path, which getModule resolves against the stored
        // project.
        String moduleLocationPath = (module != null) ? module.getModuleLocation().getLocationPath() : null;
        persistor.setProperty(PROP_MODULE_LOCATION, moduleLocationPath);
    }

    @Nullable
    public IModule getModule() {
        // Only a found module is cached; while the lookup yields null it is repeated on every
        // call. The cache is not reset by setModule.
        if(cachedModule == null) {
            ITrackerProject project = getProject();
            String moduleLocationPath = persistor.getProperty(PROP_MODULE_LOCATION);
            // Both the project id and the module path must be stored; either missing gives null.
            if (project != null && moduleLocationPath != null) {
            	ILocation location = Location.getLocation(moduleLocationPath);
            	cachedModule = trackerService.getModuleManager().getModule(project, location);
            }
        }
        return cachedModule;
    }

    @Nullable
    public ITrackerProject getProject() {
        ITrackerProject project = null;
        String projectId = persistor.getProperty(PROP_PROJECT_ID);
        if (projectId != null) {
            // The project is looked up anew on every call.
            project = trackerService.getTrackerProject(projectId);
        }
        return project;
    }

    public void setAllowDocumentStructureChange(boolean allow) {
        persistor.setBooleanProperty(PROP_ALLOW_DOCUMENT_STRUCTURE_CHANGES, allow);
    }

    public boolean getAllowDocumentStructureChange() {
        // A missing or non-"true" value reads as false.
        return persistor.getBooleanProperty(PROP_ALLOW_DOCUMENT_STRUCTURE_CHANGES);
    }

    public void setEditableFields(@Nullable List<String> editableFields) {
        persistor.setListProperty(PROP_EDITABLE_FIELDS, editableFields);
    }

    @NotNull
    public List<String> getEditableFieldIds() {
        // A missing value gives whatever CollectionsUtil.fromString returns for null, declared
        // non-null here.
        return persistor.getListProperty(PROP_EDITABLE_FIELDS);
    }

    public void setTestRun(boolean testRun) {
        persistor.setBooleanProperty(PROP_TEST_RUN, testRun);
    }

    public boolean isTestRun() {
        return persistor.getBooleanProperty(PROP_TEST_RUN);
    }

    public void setTestRunRevision(@NotNull String testRunRevision) {
        persistor.setProperty(PROP_TEST_RUN_REVISION, testRunRevision);
    }

    @Nullable
    public String getTestRunRevision() {
        // Null when no revision has been stored.
        return persistor.getProperty(PROP_TEST_RUN_REVISION);
    }

}
