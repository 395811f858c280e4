/*
 * Keeps the mapping from repository locations to project ids, read from a projects XML file in the
 * default repository, and uses it to decide which contexts are projects. The constructor loads the
 * file as the system user and registers listeners: changes to the file record its revision and, on
 * the pulling job thread, reload and diff it through hup. markLocationAsProject and unmarkProject
 * write a changed copy of the file and register transaction synchronizations, so the in-memory map
 * changes only after commit; the context service is then asked to reconsider the location. The
 * nested serializer converts between the map and XML, and both parsing and marking validate
 * entries with checkProposedProjectIdAndLocation.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.ProjectCreationException;
import com.cydevia.alm.projects.UserProjectCreationException;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.service.repository.listeners.job.PullingJob;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.repository.internal.context.RepositoryContextService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.FileChangesListenerAdapter;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectRecognizer implements IProjectRecognizer {

    /**
     * Head-revision location of the projects file; loadConfigurationImpl derives revision-pinned
     * locations from it with setRevision.
     */
    @NotNull
    private static final ILocation FILE_LOCATION = Location.getLocationWithRepository("default", "/.cydevia/projects.xml");
    @NotNull
    private static final Logger log = Logger.getLogger(ProjectRecognizer.class);

    @NotNull
    private final ITransactionService tx;
    @NotNull
    private final IRepositoryService rs;
    @NotNull
    private final IDataService dataSvc;

    /**
     * Stays null until setContextService is called; every use goes through getContextService,
     * which passes it to ObjectUtils.notNull.
     */
    @Nullable
    private IContextService contextService = null;
    /**
     * Live mapping, guarded by synchronizing on the map itself; readers take copies through
     * getLocation2projectId, and its keys also define which per-project files the second listener
     * watches.
     */
    @NotNull
    private final Map<ILocation, String> location2projectId;
    /**
     * Lazily filled cache guarded by its own monitor; an empty map means not yet computed, and
     * saveProjectConfig clears it so the next read rebuilds it.
     */
    @NotNull
    private final Map<String, Collection<ILocation>> projectId2historicalLocations = new HashMap<String, Collection<ILocation>>();

    /**
     * Latest revision seen by either listener, or fetched from the repository on first use by
     * hasBeenModifiedSince.
     */
    @Nullable
    private String projectsLastRevision = null;

    /**
     * Every thread records the revision, but only the pulling job thread reloads the file through
     * hup; elsewhere the map is changed by the Mark and UnMark synchronizations.
     */
    @NotNull
    private final IFileChangesListener projectsXmlListener = new FileChangesListenerAdapter() {
        public void resourceModified(ILocation loc) {
            projectsLastRevision = loc.getRevision();
            if (PullingJob.isPullingJobThread()) {
                hup(projectsLastRevision);
            }
        }
    };

    /**
     * A change to any project's own configuration file only updates the revision, so
     * hasBeenModifiedSince also reports it, but the mapping is not reloaded.
     */
    @NotNull
    private final IFileChangesListener cydeviaProjectXmlListener = new FileChangesListenerAdapter() {
        public void resourceModified(ILocation loc) {
            projectsLastRevision = loc.getRevision();
        }
    };

    @NotNull
    private static final String CYDEVIA_FOLDER_NAME = ".cydevia";

    /**
     * The map must be loaded before registerCydeviaProjectListener runs, because that method
     * builds its watched paths from the map's keys.
     */
    public ProjectRecognizer(@NotNull ITransactionService tx, @NotNull IRepositoryService rs, @NotNull ISecurityService ss, @NotNull IDataService dataSvc) {
        this.tx = tx;
        this.rs = rs;
        this.dataSvc = dataSvc;
        this.location2projectId = loadConfiguration(ss, null);
        rs.addFileChangesListener(projectsXmlListener, Collections.singleton(FILE_LOCATION));
        registerCydeviaProjectListener();
    }

    /**
     * Returns an insertion-ordered snapshot taken under the lock, so callers may change or iterate
     * it without holding the lock.
     */
    @NotNull
    private Map<ILocation, String> getLocation2projectId() {
        synchronized (location2projectId) {
            return new LinkedHashMap<ILocation, String>(location2projectId);
        }
    }

    /**
     * Builds one watched path per project, for example /a becomes /a/.cydevia/cydevia-project.xml,
     * then removes and re-adds the listener so the watched set follows the current projects;
     * called after every add and remove.
     */
    private void registerCydeviaProjectListener() {
        Collection<ILocation> locs = new HashSet<ILocation>(location2projectId.size());
        for (ILocation loc : location2projectId.keySet()) {
            locs.add(loc.append(".cydevia/cydevia-project.xml"));
        }
        rs.removeFileChangesListener(cydeviaProjectXmlListener);
        rs.addFileChangesListener(cydeviaProjectXmlListener, locs);
    }

    /**
     * Loads with ignoreErrors false, so a projects file that cannot be parsed makes construction
     * fail with a RuntimeException.
     */
    @NotNull
    private Map<ILocation, String> loadConfiguration(@NotNull ISecurityService ss, @Nullable final String revision) {

        return ss.doAsSystemUser(new PrivilegedAction<Map<ILocation, String>>() {

            @Override
            public Map<ILocation, String> run() {
                return loadConfigurationImpl(revision, false);
            }
        });

    }

    /**
     * A null revision reads the head; if the file does not exist, a warning is logged and an empty
     * map is returned.
     */
    @NotNull
    private Map<ILocation, String> loadConfigurationImpl(@Nullable String revision, boolean ignoreErrors) {
        ILocation loc = revision != null ? FILE_LOCATION.setRevision(revision) : FILE_LOCATION;
        IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(loc);
        if (conn.exists(loc)) {
            InputStream content = conn.getContent(loc);
            return ConfigurationSerializer.parse(content, ignoreErrors);
        }
        log.warn("Projects (" + loc.getLocationPath() + ") configuration not found in the repository, no projects will exist");
        return new LinkedHashMap<ILocation, String>();
    }

    /**
     * Calculates locations for the same project under which given project was under in the past.
     */
    @NotNull
    public Collection<ILocation> getHistoricalLocations(String projectId) {
        Collection<ILocation> result;
        // The cache is filled while its lock is held, so concurrent callers do not fill it twice;
        // the fill runs as the system user because it reads every revision of the projects file.
        synchronized (projectId2historicalLocations) {
            if (projectId2historicalLocations.isEmpty()) {
                ISecurityService ss = PlatformContext.getPlatform().lookupService(ISecurityService.class);
                ss.doAsSystemUser(new PrivilegedAction<Void>() {

                    @Override
                    public Void run() {
                        determineHistoricalLocations();
                        return null;
                    }
                });
            }
            // The cached set itself is returned. For example, if project "x" was at /a in one
            // revision and at /b in a later one, the result holds both /a and /b, in the order of
            // the revision list.
            result = projectId2historicalLocations.get(projectId);
        }
        if (result == null) {
            result = Collections.emptySet();
        }

        return result;
    }

    /**
     * Runs with the cache lock held by getHistoricalLocations. Each revision is parsed with
     * ignoreErrors true, and any exception for one revision is swallowed, so that revision adds
     * nothing while the others are still read.
     */
    private void determineHistoricalLocations() {
        // we deliberately ignore errors as we are only interested in existing locations
        IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(FILE_LOCATION);
        if (!conn.exists(FILE_LOCATION)) {
            return;
        }
        List<IRevisionMetaData> rmds = conn.getRevisionsMetaData(FILE_LOCATION, false);
        for (IRevisionMetaData rmd : rmds) {
            String revision = rmd.getName();
            try {
                Map<ILocation, String> loc2proj = loadConfigurationImpl(revision, true);
                for (Entry<ILocation, String> e : loc2proj.entrySet()) {
                    String projectId = e.getValue();
                    Collection<ILocation> locs = projectId2historicalLocations.get(projectId);
                    if (locs == null) {
                        locs = new LinkedHashSet<ILocation>();
                        projectId2historicalLocations.put(projectId, locs);
                    }
                    locs.add(e.getKey());
                }
            } catch (Exception e) {
                // ignore as we are only interested in existing locations
            }
        }
    }

    @Nullable
    public ContextNature determineContextNature(IContext ctx) {
        ILocation ctxLocation = ctx.getLocation();

        // Works on a snapshot, so the lock is not held during the loop.
        Map<ILocation, String> location2projectId = getLocation2projectId();
        String prjId = location2projectId.get(ctxLocation);
        if (prjId != null) {
            return ContextNature.PROJECT_NATURE;
        }

        for (ILocation loc : location2projectId.keySet()) {

            if (loc.hasRootLocation(ctxLocation)) {
                // it means there is a project under the context location and
                // therefore ctx is a child of a potential project node.
                // So let's wait and see how the location of the future project node changes.
                return null;
            }
        }

        return ContextNature.IGNORE_NATURE;
    }

    @NotNull
    private SubterraURI createProjectURI(@NotNull IContextId ctxId, @NotNull String prjId) {
        ILocalId localId = LocalId.getLocalId("Project", prjId);
        IObjectId objectId = ObjectId.getCrossContextObjectId(ctxId, localId);
        SubterraURI projectURI = dataSvc.getSubterraURIForObjectId(objectId);
        return projectURI;
    }

    @NotNull
    public SubterraURI getContextObjectURI(IContextId contextId) {
        if (contextId == null) {
            throw new IllegalArgumentException("Parameter contextId must not be null.");
        }
        String prjId = RepositoryContextService.getProjectIdFromContextId(contextId);
        if (prjId != null) {
            return createProjectURI(contextId, prjId);
        } else {
            IObjectId objectId = ProjectsPersitenceModule.createProjectGroupObjectId(contextId);
            return dataSvc.getSubterraURIForObjectId(objectId);
        }
    }

    public void setContextService(IContextService contextService) {
        this.contextService = contextService;
    }

    @NotNull
    private IContextService getContextService() {
        return ObjectUtils.notNull(this.contextService);
    }

    public void locationsMoved(List movedPairs) {
        // we are not interested in this case
    }

    /**
     * Callers hold the location2projectId lock. Before the put, any entry whose location is an
     * ancestor or descendant of loc, or that has the same id, is removed. For example, with
     * {/a:"x", /b:"y"}, adding /a/c:"y" drops /a (ancestor) and /b (same id), leaving {/a/c:"y"}.
     */
    private void addLocation2ProjectMapping(@NotNull ILocation loc, @NotNull String projectId) {
        Iterator<Entry<ILocation, String>> iter = location2projectId.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<ILocation, String> entry = iter.next();
            ILocation eLoc = entry.getKey();
            String eProjectId = entry.getValue();
            if (eLoc.hasRootLocation(loc) || loc.hasRootLocation(eLoc) || projectId.equals(eProjectId)) {
                // can't have projects under other projects
                // same project ID can't be defined multiple times
                iter.remove();
            }
        }
        location2projectId.put(loc, projectId);
        registerCydeviaProjectListener();
    }

    /**
     * Callers hold the location2projectId lock; the listener's watched paths are rebuilt
     * afterwards.
     */
    private void removeLocation2ProjectMapping(@NotNull ILocation loc) {
        location2projectId.remove(loc);
        registerCydeviaProjectListener();
    }

    /**
     * Must run inside a transaction, since registerSynchronization throws ProjectCreationException
     * otherwise. Only a copy of the map is changed and saved here; the live map is updated by
     * MarkSynchronization after commit, and a rollback leaves it unchanged.
     */
    public void markLocationAsProject(ILocation l, String projectId) {
        if (l.getRepositoryName() == null) {
            throw new IllegalArgumentException("Location must be absolute. Location: " + l);
        }
        if (projectId == null) {
            throw new IllegalArgumentException("Project ID can't be null.");
        }

        // The returned id is the trimmed one, and the file and the later mapping both use it.
        projectId = checkProposedProjectIdAndLocation(projectId, l);

        registerSynchronization(new MarkSynchronization(l, projectId));
        Map<ILocation, String> newLoc2projectConfig = getLocation2projectId();
        newLoc2projectConfig.put(l, projectId);
        saveProjectConfig(newLoc2projectConfig);
    }

    /**
     * Matches the id case-sensitively and takes the first location found; an unknown id returns
     * before any transaction work.
     */
    public void unmarkProject(String projectId) {
        ILocation loc = null;
        Map<ILocation, String> newLoc2projectConfig = getLocation2projectId();
        for (Entry<ILocation, String> e : newLoc2projectConfig.entrySet()) {
            if (e.getValue().equals(projectId)) {
                loc = e.getKey();
                break;
            }
        }
        if (loc == null) {
            // it's already unmarked
            return;
        }

        registerSynchronization(new UnMarkSynchronization(loc));
        newLoc2projectConfig.remove(loc);
        saveProjectConfig(newLoc2projectConfig);
    }

    /**
     * Serializes the whole map into the projects file, replacing its previous content. The
     * historical cache is cleared because its contents were derived from the file's revisions.
     */
    private void saveProjectConfig(@NotNull Map<ILocation, String> location2projectId) {
        InputStream content = ConfigurationSerializer.serialize(location2projectId);
        rs.getConnection(FILE_LOCATION).setContent(FILE_LOCATION, content);
        synchronized (projectId2historicalLocations) {
            projectId2historicalLocations.clear();
        }
    }

    @Nullable
    public String getProjectIdForLocation(ILocation loc) {
        synchronized (location2projectId) {
            return location2projectId.get(loc);
        }
    }

    @Nullable
    public String hasBeenModifiedSince(String revision) {
        if (projectsLastRevision == null) {
            projectsLastRevision = rs.getReadOnlyConnection(FILE_LOCATION).getLastRevision(FILE_LOCATION);
        }

        return ObjectUtils.notNull(projectsLastRevision).equals(revision) ? null : projectsLastRevision;
    }

    /**
     * Reloads the given revision with errors ignored and compares it with the live map by location
     * key only. For example, old {/a, /b} and new {/b, /c} give added {/c} and removed {/a}.
     */
    private void hup(@Nullable String revision) {
        final Map<ILocation, String> newConfig = loadConfigurationImpl(revision, true);
        Map<ILocation, String> added = new HashMap<ILocation, String>(newConfig);
        Map<ILocation, String> removed;
        synchronized (location2projectId) {
            // determine added and removed locations
            added.keySet().removeAll(location2projectId.keySet());
            removed = new HashMap<ILocation, String>(location2projectId);
            removed.keySet().removeAll(newConfig.keySet());

            for (Entry<ILocation, String> e : added.entrySet()) {
                addLocation2ProjectMapping(e.getKey(), e.getValue());
            }
            for (ILocation loc : removed.keySet()) {
                removeLocation2ProjectMapping(loc);
            }
        }

        // The reconsider calls happen after the lock is released, added locations first and then
        // removed ones.
        Set<ILocation> reconsider = new LinkedHashSet<ILocation>(added.keySet());
        reconsider.addAll(removed.keySet());
        for (ILocation loc : reconsider) {
            getContextService().reconsiderLocation(loc);
        }
    }

    /**
     * Any failure here, for example when no transaction is active, is wrapped in
     * ProjectCreationException, so marking fails before the file is written.
     */
    private void registerSynchronization(@NotNull Synchronization sync) {
        try {
            tx.getTransaction().registerSynchronization(sync);
        } catch (Exception e) {
            throw new ProjectCreationException("Unable to register transaction sync, method probably called out of transaction", e);
        }
    }

    @SuppressWarnings("unused")
    private class MarkSynchronization implements Synchronization {

        @NotNull
        private final ILocation loc;
        @NotNull
        private final String projectId;

        public MarkSynchronization(@NotNull ILocation loc, @NotNull String projectId) {
            this.loc = loc;
            this.projectId = projectId;
        }

        public void afterCompletion(int status) {
            if (Status.STATUS_COMMITTED == status) {
                synchronized (location2projectId) {
                    addLocation2ProjectMapping(loc, projectId);
                }

                getContextService().reconsiderLocation(loc);
            }
        }

        public void beforeCompletion() {
        }
    }

    @SuppressWarnings("unused")
    private class UnMarkSynchronization implements Synchronization {

        @NotNull
        private final ILocation loc;

        public UnMarkSynchronization(@NotNull ILocation loc) {
            this.loc = loc;
        }

        public void afterCompletion(int status) {
            if (Status.STATUS_COMMITTED == status) {
                synchronized (location2projectId) {
                    removeLocation2ProjectMapping(loc);
                }
                getContextService().reconsiderLocation(loc);
            }
        }

        public void beforeCompletion() {
        }
    }

    /**
     * The XML has a projects root holding project elements with id, optional repository and path
     * attributes; a missing repository attribute means "default".
     */
    public static class ConfigurationSerializer {

        /**
         * serialize appends the current date and a newline to this text, so each save writes a
         * different comment.
         */
        @NotNull
        public static final String COMMENT = "" + "\n" + //
                "Cydevia for Subversion projects configuration\n" + //
                "\n" + //
                "WARNING: This file contains core configuration of Cydevia Server, do not modify\n" + //
                "the content manually, unless you are absolutely sure what you are doing!\n" + //
                "\n" + //
                "Modified by Cydevia ";

        @NotNull
        public static final String PROJECTS_ELM = "projects";
        @NotNull
        public static final String PROJECT_ELM = "project";
        @NotNull
        public static final String ID_ATTR = "id";
        @NotNull
        public static final String REPOSITORY_ATTR = "repository";
        @NotNull
        public static final String PATH_ATTR = "path";

        @NotNull
        public static Map<ILocation, String> parse(@NotNull InputStream serialized, boolean ignoreErrors) {
            Map<ILocation, String> config = new LinkedHashMap<ILocation, String>();
            try {
                Document doc = DOMHelper.parseDocument(serialized, "UTF-8");
                Element projectsElm = doc.getDocumentElement();
                List<Element> projectElms = DOMHelper.getContainedElements(projectsElm, PROJECT_ELM);
                for (Element projectElm : projectElms) {
                    String id = DOMHelper.getAttributeValue(projectElm, ID_ATTR);
                    // Falls back to "default", which pairs with serialize omitting the attribute
                    // for that repository.
                    String repo = DOMHelper.getAttributeValue(projectElm, REPOSITORY_ATTR, "default");
                    String path = DOMHelper.getAttributeValue(projectElm, PATH_ATTR);
                    if (id != null && path != null) { // strict parsing
                        ILocation loc = Location.getLocationWithRepository(repo, path);
                        try {
                            id = checkProposedProjectIdAndLocation(id, loc, config);
                            config.put(loc, id);
                        } catch (UserProjectCreationException e) {
                            if (!ignoreErrors) {
                                log.error("Invalid project '" + id + "', skipping. - " + e.getMessage() + ", config: " + projectElm);
                            }
                        }
                    } else {
                        if (!ignoreErrors) {
                            log.error("Missing required id or path project attributes, skipping project. Project element:" + projectElm);
                        }
                    }
                }
                return config;
            } catch (Exception e) {
                // With ignoreErrors set, a document that cannot be parsed yields whatever entries
                // were collected before the failure, often an empty map.
                if (!ignoreErrors) {
                    throw new RuntimeException("FATAL ERROR: Unable to parse projects configuration.", e);
                }
            }
            return config;
        }

        @NotNull
        public static InputStream serialize(@NotNull Map<ILocation, String> config) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serialize(config, out);
            return new ByteArrayInputStream(out.toByteArray());
        }

        @SuppressWarnings("deprecation")
        public static void serialize(@NotNull Map<ILocation, String> config, @NotNull OutputStream out) {
            try {
                Document doc = DOMHelper.createDocument();
                Element projectsElm = doc.createElement(PROJECTS_ELM);
                doc.appendChild(projectsElm);
                projectsElm.appendChild(doc.createComment(COMMENT + new Date() + "\n"));
                for (Entry<ILocation, String> entry : config.entrySet()) {
                    ILocation loc = entry.getKey();
                    String projectId = entry.getValue();
                    Element projectElm = doc.createElement(PROJECT_ELM);
                    projectsElm.appendChild(projectElm);
                    projectElm.setAttribute(ID_ATTR, projectId);
                    String repoName = loc.getRepositoryName();
                    if (!"default".equals(repoName)) {
                        projectElm.setAttribute(REPOSITORY_ATTR, loc.getRepositoryName());
                    }
                    projectElm.setAttribute(PATH_ATTR, loc.getLocationPath());
                }
                DOMHelper.writeDocument(doc, out);
            } catch (Exception e) {
                throw new RuntimeException("FATAL ERROR: Unable to create XML document.", e);
            }
        }

    }

    @NotNull
    public String checkProposedProjectIdAndLocation(String projectId, ILocation location) {
        List<IContextId> allCtxIds = getContextService().getAllSubcontextIds(getContextService().getRootContextId());
        Set<ILocation> realLocations = new HashSet<ILocation>();
        for (final IContextId id : allCtxIds) {
            IContext ctx = getContextService().getContextforId(id);
            ILocation ctxLoc = ctx.getLocation();
            if (ctxLoc != null) {
                realLocations.add(ctxLoc);
            }
        }
        Map<ILocation, String> realLoc2projectId = getLocation2projectId();
        realLoc2projectId.keySet().retainAll(realLocations);

        return checkProposedProjectIdAndLocation(projectId, location, realLoc2projectId);
    }

    @NotNull
    public static String checkProposedProjectIdAndLocation(String projectId, ILocation location, @NotNull Map<ILocation, String> config) {
        if (location == null) {
            throw new UserProjectCreationException(Localization.getString("core.projects.message.projectLocationNotSpecified"));
        }
        if (projectId == null) {
            throw new UserProjectCreationException(Localization.getString("core.projects.message.projectIdNotSpecified"));
        }

        // canonical form
        if (!location.equals(Location.getCanonicalLocation(location))) {
            throw new UserProjectCreationException(Localization.getString("core.projects.message.projectLocationContainsInvalidComponents"));
        }

        projectId = projectId.trim();
        if ("".equals(projectId)) {
            throw new UserProjectCreationException(Localization.getString("core.projects.message.projectIdCannotBeEmpty"));
        }
        for (String knownId : config.values()) {
            if (projectId.equalsIgnoreCase(knownId)) {
                throw new UserProjectCreationException(Localization.getString("core.projects.message.projectIdClashesWithExistingProjectId", //
                        new String[] { projectId, knownId }));
            }
        }

        if (".cydevia".equals(location.getFirstComponent())) {
            throw new UserProjectCreationException(Localization.getString("core.projects.message.cannotHaveProjectIn", new String[] { "/.cydevia" }));
        }
        for (ILocation existingLoc : config.keySet()) {
            if (existingLoc.equals(location)) {
                throw new UserProjectCreationException(Localization.getString("core.projects.message.givenLocationAlreadyIsProject"));
            }
            if (existingLoc.hasRootLocation(location)) {
                throw new UserProjectCreationException(Localization.getString("core.projects.message.thereIsAlreadyAnotherProject"));
            }

            if (location.hasRootLocation(existingLoc)) {
                throw new UserProjectCreationException(Localization.getString("core.projects.message.cannotCreateProjectUnderAnotherProject"));
            }
        }

        checkProjectId(projectId);

        return projectId;
    }

    /**
     * Any character other than ASCII letters, digits, underscore, hyphen or dot is rejected, so
     * "my-proj_1.0" passes and "a/b" fails.
     */
    private static void checkProjectId(@NotNull String newID) throws UserProjectCreationException {
        if (Pattern.matches(".*[^A-Za-z0-9_\\-\\.].*", newID)) {
            throw new UserProjectCreationException(Localization.getString("core.projects.message.projectIdContainsInvalidCharacters"));
        }

        if (newID.indexOf(' ') != -1) {
            throw new UserProjectCreationException(Localization.getString("core.projects.message.projectIdCannotContainSpaceCharacter"));
        }
    }
}
