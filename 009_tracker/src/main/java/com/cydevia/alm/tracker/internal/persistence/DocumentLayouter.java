/*
 * Maps tracker data objects to document storages and to file locations inside them, and maps a
 * file location back to the file of the object that contains it. The persistence module passed to
 * setDocumentPersistenceModule supplies the storages, the object resolver and the file storage, so
 * it must be set before any method that uses it. For a new object, getDocumentStorageForNewObject
 * picks the storage from the object's project or group entity. getLocationForNewObject then builds
 * a path from the prototype name and the object's values, and places comments, attachments and
 * signatures next to their container's file. getContainerLocation, getDocumentFormatForLocation
 * and getLocationsForInvalidate read those same path shapes back, so a change to one layout must
 * be matched in the others.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.UUID;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ILocatedDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IDocumentLayouter;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.usdp.persistence.document.impl.XMLStructuredDocument;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DocumentLayouter implements IDocumentLayouter {

    private static final Logger log = Logger.getLogger(DocumentLayouter.class);

    /**
     * These folder and file names are used both when writing paths in getLocationForNewObject and
     * when reading them back in getContainerLocation, getContainerDirLocation and
     * getLocationsForInvalidate; some methods also spell "workitems" as a literal.
     */
    private static final String TRACKER_FOLDER = "tracker";
    private static final String WORKITEMS_FOLDER = "workitems";
    public static final String WORKITEM_FILE_NAME = "workitem.xml";
    public static final String TESTING_FOLDER = "testing";
    private static final String TESTRUNS_FOLDER = "testruns";
    private static final String TESTRUN_FILE_NAME = "testrun.xml";

    /**
     * Stays null until setDocumentPersistenceModule is called, and every method that reaches
     * storages or the resolver dereferences it.
     */
    private IDocumentPersistenceModule module;
    /**
     * Returned by getDocumentFormatForLocation when no other rule matches; only the value "xml"
     * enables the path rules in getLocationForNewObject.
     */
    private final String defaultFormat;
    
    public DocumentLayouter(String defaultFormat) {
	this.defaultFormat = defaultFormat;
    }
    
    /**
     * Returns the first storage of the object's context, or null when that context is unknown.
     * Project ids with a null context name are the one exception: their context is derived from
     * the project's own object name instead.
     */
    public IDocumentStorage getDocumentStorageForObjectId(IObjectId id) {
        IContextId contextId = id.getContextId();
        if (contextId.getContextName() == null && "Project".equals(id.getLocalId().getPrototypeName())) {
            contextId = getContextForProjectObjectId(id);
        }
        try {
            IDocumentStorage ds = (IDocumentStorage) module.getDocumentStorages(contextId).iterator().next();
            return ds;
        } catch (UnknownContextException e) {
            return null;
        }
    }

    /*
     * Based on Project ObjectId determine in which context it is stored.
     * This has to be determined from its name, as the "Project" is the one object for which the context id is not valid.
     */
    private static IContextId getContextForProjectObjectId(IObjectId projectId) {
        // A null id maps to the global context.
        if (projectId == null) {
            return ContextId.getGlobalContextId();
        }
        IContextId contextId = ContextId.getContextIdFromContext(projectId.getLocalId().getObjectName());        
        return contextId;
    }
    
    private IContextId getContextForURI(SubterraURI uri) {       
        if (uri != null) {
            // Resolves the project or group entity URI to an object id and uses that object's
            // context.
            IObjectId projectId = module.getPersistenceEngine().getObjectResolver().getObjectIdForSubterraURI(uri);
            return projectId.getContextId();
        } else {
            log.error("Returning global context for null project, this is wrong [BUG SOMEWHERE].");
            return ContextId.getGlobalContextId();
        }
    }

    private ILocation getLocationFromObject(IDataObject obj) {
        // getLocationForNewObject treats a null location from the located extension as "no
        // location assigned yet".
        ILocatedDataObject locObj = DataObjectUtils.getLocatedDataObjectExtension(obj);
        return locObj.getLocation();
    }

    @Override
    public IDocumentStorage getDocumentStorageForNewObject(IDataObject obj) {
        IObjectResolver resolver = module.getPersistenceEngine().getObjectResolver();
        String proto = resolver.getDataPrototypeNameForSubterraURI(
                obj.getPrototype());

        // The "project" value takes precedence, and "groupEntity" is read only when it is null;
        // either value must be a SubterraURI or the cast fails.
        SubterraURI groupEntity = (SubterraURI) obj.getValue("project");
        if (groupEntity == null) {
            groupEntity = (SubterraURI) obj.getValue("groupEntity");
        }
        if (groupEntity != null) {
            try {
                // Unlike getDocumentStorageForObjectId, an unknown context here becomes an
                // unchecked exception rather than a null result.
                IContextId contextId = getContextForURI(groupEntity);
                IDocumentStorage ds = (IDocumentStorage) module.getDocumentStorages(contextId)
                        .iterator().next();
                return ds;
            } catch (UnknownContextException e) {
                throw new RuntimeException("INTERNAL ERROR", e);
            }
        } else if (proto.equals("User") || proto.equals("RichPage") || proto.equals("Plan") || proto.equals("RichPageAttachment")) {
            // Objects of these four prototypes that have no project or group entity go to the
            // global context named "default"; any other prototype without either value gets a null
            // storage.
            try {
                IDocumentStorage ds = (IDocumentStorage) module.getDocumentStorages(
                        ContextId.getGlobalContextId("default")).iterator().next();
                return ds;
            } catch (UnknownContextException e) {
                throw new RuntimeException("INTERNAL ERROR", e);
            }
        }
        return null;
    }

    @Override
    public ILocation getLocationForNewObject(IDocumentStorage ds,
            IDataObject obj) {
        // An object that already carries a location keeps it, whatever the default format is.
        ILocation loc = getLocationFromObject(obj);
        if (loc != null) {
            return loc;
        }
        // Path rules apply only when the default format is "xml"; otherwise, and for any prototype
        // without a rule below, control reaches the RuntimeException at the end.
        if (defaultFormat.equals("xml")) {
            IObjectResolver resolver = ds.getDocumentPersistenceModule()
                    .getPersistenceEngine().getObjectResolver();
            String protoName = resolver.getDataPrototypeNameForSubterraURI(
                    obj.getPrototype());
            if ("Module".equals(protoName)) {
                String nameInPortal = (String) obj.getValue("moduleName");
                if (nameInPortal == null) {
                    throw new IllegalArgumentException(
                            "'moduleName' is not set");
                }
                ILocation moduleLoc = CydeviaProperties.MODULES_DIR_NEW;
                // moduleName is required, but moduleFolder is optional.
                String folder = (String)obj.getValue("moduleFolder");
                if (folder != null) {
                    moduleLoc = moduleLoc.append(folder);
                }
                // Example: moduleFolder "Specs" and moduleName "Req" give
                // MODULES_DIR_NEW/Specs/Req plus a file name. getModuleFileName, applied to
                // MODULES_DIR_NEW/Specs, yields module.xml only if that path contains the
                // MODULES_DIR_OLD component sequence, and document.xml otherwise.
                moduleLoc = moduleLoc.append(nameInPortal).
                        append(getModuleFileName(moduleLoc));
                return moduleLoc;
            } else if ("WikiPage".equals(protoName)) {
                String nameInPortal = (String) obj.getValue("pageName");
                if (nameInPortal == null) {
                    throw new IllegalArgumentException("'pageName' is not set");
                }
                // Wiki pages go to _wiki/<spaceId>/<pageName>/page.xml; both values are required
                // and checked before a path is returned.
                ILocation pageLoc = Location.getLocation("_wiki");
                String space = (String) obj.getValue("spaceId");
                if (space == null) {
                    throw new IllegalArgumentException("'space' is not set");
                }
                pageLoc = pageLoc.append(space);
                pageLoc = pageLoc.append(nameInPortal).
                        append("page.xml");
                return pageLoc;
            } else {
                // Every remaining prototype except RichPage and Plan is placed below the .cydevia
                // folder of the storage.
                loc = Location.getLocation(".cydevia");

                if ("TimePoint".equals(protoName)) {
                    // TimePoint, Category and Baseline are single files named after their id; for
                    // example, id "m1" gives .cydevia/tracker/timepoints/m1.xml.
                    return loc.append(TRACKER_FOLDER).append("timepoints").append(
                            obj.getValue("id") + ".xml");
                } else if ("Category".equals(protoName)) {
                    return loc.append(TRACKER_FOLDER).append("categories").append(
                            obj.getValue("id") + ".xml");
                } else if ("Baseline".equals(protoName)) {
                    return loc.append(TRACKER_FOLDER).append("baselines").append(
                            obj.getValue("id") + ".xml");
                } else if ("Comment".equals(protoName)) {
                    // Comments and work records go into the folder of their container's file, with
                    // a name made of a prefix, "*" and a value from UUID.nextUUID().
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "workItem", loc);
                    return loc.append("comment-*" + UUID.nextUUID() + ".xml");
                } else if ("ModuleComment".equals(protoName)) {
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "module", loc);
                    return loc.append("comment-*" + UUID.nextUUID() + ".xml");
                } else if ("TestRunComment".equals(protoName)) {
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "testRun", loc);
                    return loc.append("comment-*" + UUID.nextUUID() + ".xml");
                } else if ("WorkRecord".equals(protoName)) {
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "workItem", loc);
                    return loc.append("workrecord-*" + UUID.nextUUID() +
                            ".xml");
                } else if ("WorkItem".equals(protoName)) {
                    // A work item that belongs to a module goes under that module's "workitems"
                    // folder, and one without a module goes under .cydevia/tracker/workitems; in
                    // both cases it gets its own "*<uuid>" folder holding workitem.xml.
                    SubterraURI moduleURI = (SubterraURI) obj.getValue("module");
                    if (moduleURI != null) {
                        loc = CydeviaProperties.MODULES_DIR_NEW;
                        // When the old and new modules directories differ, the module object is
                        // loaded to check whether its stored absolute location lies under the old
                        // one, and only then is the old directory used. Any failure in this lookup
                        // is logged and the new directory is kept.
                        if (!CydeviaProperties.MODULES_DIR_NEW.equals(CydeviaProperties.MODULES_DIR_OLD)) {
                            try {
                                IDataObject moduleDao = (IDataObject) CollectionsUtil.getFirst(module.getObjects(Collections.singleton(moduleURI)));
                                if (moduleDao != null) {
                                    ILocation moduleLoc = (ILocation) moduleDao.getValue("moduleAbsoluteLocation");
                                    if (moduleLoc != null && moduleLoc.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents())) {
                                        loc = CydeviaProperties.MODULES_DIR_OLD;
                                    }
                                }
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }                            
                        }
                        ILocalId moduleId = resolver.getObjectIdForSubterraURI(moduleURI).getLocalId();
                        String moduleName = moduleId.getObjectName();
                        ILocalId moduleFolderId = moduleId.getContainerId();
                        if (moduleFolderId != null) {
                            loc = loc.append(moduleFolderId.getObjectName());
                        }
                        loc = loc.append(moduleName).append("workitems");
                    } else {
                        loc = loc.append(TRACKER_FOLDER).append(WORKITEMS_FOLDER);
                    }
                    return loc.append(("*" + UUID.nextUUID())).append(
                            WORKITEM_FILE_NAME);
                } else if ("TestRun".equals(protoName)) {
                    // Test runs go to .cydevia/testing/testruns/<id>/testrun.xml, and
                    // getContainerLocation maps their comments, attachments and signatures back to
                    // that testrun.xml.
                    return loc.append(TESTING_FOLDER).append(TESTRUNS_FOLDER)
                            .append((String) obj.getValue("id")).append(
                                    TESTRUN_FILE_NAME);
                } else if ("User".equals(protoName)) {
                    // Users go to .cydevia/user-management/users/<id>/user.xml.
                    return loc.append("user-management").append("users").append(
                            (String) obj.getValue("id")).append("user.xml");
                } else if ("Project".equals(protoName)) {
                    // The project file is always .cydevia/cydevia-project.xml.
                    return loc.append("cydevia-project.xml");
                } else if ("Attachment".equals(protoName)) {
                    String name = (String) obj.getValue("fileName");
                    // Characters matched by the attachment-name pattern become underscores; for
                    // example, "my file:v1.txt" becomes "my_file_v1.txt".
                    name = name.replaceAll(ATTACHMENT_NAME_INVALID_CHARS_REGEX, "_");
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "workItem", loc);
                    // Work item attachments stay in the work item folder itself, named
                    // attachment*<uuid>-<name>. Because hyphens in the generated part are turned
                    // into underscores, the first hyphen in the file name comes right after that
                    // part, and the "attachment" prefix is what getDocumentFormatForLocation
                    // recognises.
                    return loc.append("attachment*" + UUID.nextUUID().replace('-', '_') + "-" + name);
                } else if ("ModuleAttachment".equals(protoName)) {
                    String name = (String) obj.getValue("fileName");
                    name = name.replaceAll(ATTACHMENT_NAME_INVALID_CHARS_REGEX, "_");
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "module", loc);
                    // Module, rich page, wiki page and test run attachments go into an
                    // "attachments" subfolder of their container's folder and keep only the
                    // cleaned file name; getContainerLocation goes two levels up from such a path
                    // to reach the container file.
                    return loc.append("attachments").append(name);
                } else if ("RichPageAttachment".equals(protoName)) {
                    String name = (String) obj.getValue("fileName");
                    name = name.replaceAll(ATTACHMENT_NAME_INVALID_CHARS_REGEX, "_");
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "richPage", loc);
                    return loc.append("attachments").append(name);
                } else if ("WikiPageAttachment".equals(protoName)) {
                    String name = (String) obj.getValue("fileName");
                    name = name.replaceAll(ATTACHMENT_NAME_INVALID_CHARS_REGEX, "_");
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "wikiPage", loc);
                    return loc.append("attachments").append(name);
                } else if ("TestRunAttachment".equals(protoName)) {
                    String name = (String) obj.getValue("fileName");
                    name = name.replaceAll(ATTACHMENT_NAME_INVALID_CHARS_REGEX, "_");
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "testRun", loc);
                    return loc.append("attachments").append(name);
                } else if ("RichPage".equals(protoName)) {
                    return getRichPageLocation(obj);
                } else if ("Plan".equals(protoName)) {
                    return getPlanLocation(obj);
                } else if ("DocumentWorkflowSignature".equals(protoName) || "TestRunWorkflowSignature".equals(protoName)) {
                    // Signatures reach their document or test run through "workflowObject" and go
                    // into a workflowsignatures subfolder beside its file.
                    loc = getLocationForDataObjectAccordingToContainer(ds, resolver, obj, "workflowObject", loc);
                    String name = "workflowsignature-*" + UUID.nextUUID() + ".xml";
                    return loc.append("workflowsignatures").append(name);
                }
            }
        }
        // Reached for formats other than "xml" and for prototypes with no rule above.
        throw new RuntimeException("INTERNAL ERROR: ds=" + ds + ", obj=" + obj);
    }

    /**
     * Rich pages go to RICHPAGE_DIR_NAME/<spaceId>/<pageName>/page.xml, and both values are
     * required.
     */
    @NotNull
    private ILocation getRichPageLocation(@NotNull IDataObject obj) {
        String nameInPortal = (String) obj.getValue("pageName");
        if (nameInPortal == null) {
            throw new IllegalArgumentException("'pageName' is not set");
        }
        String space = (String) obj.getValue("spaceId");
        if (space == null) {
            throw new IllegalArgumentException("'space' is not set");
        }
        return CydeviaProperties.RICHPAGE_DIR_NAME.append(space).append(nameInPortal).
                append("page.xml");
    }

    /**
     * Plans go to .cydevia/planning/plans/<id>/plan.xml, and the id is required.
     */
    @NotNull
    private ILocation getPlanLocation(@NotNull IDataObject obj) {
        String id = (String) obj.getValue("id");
        if (id == null) {
            throw new IllegalArgumentException("'id' is not set");
        }
        return Location.getLocation(".cydevia/planning/plans").
                append(id).append("plan.xml");
    }

    @Override
    public String getDocumentFormatForLocation(IDocumentStorage ds,
            ILocation location) {
        // The attachment check runs first, so attachments/report.xls counts as "attachment", not
        // "excel". It matches both attachment layouts written by getLocationForNewObject: a name
        // starting with "attachment", or any file whose parent folder is "attachments". The suffix
        // checks below are case-sensitive.
        if (location.getLastComponent().startsWith("attachment")
                || location.getParentLocation().getLastComponent().equals("attachments")) {
            return "attachment";
        }
        if (location.getLastComponent().endsWith(".xls"))
            return "excel";
        if (location.getLastComponent().endsWith(".doc"))
            return "word";
        return defaultFormat;
    }

    /**
     * Returns the id of the object that owns a comment, work record or attachment, read from the
     * same value getLocationForNewObject uses for that prototype; every other prototype, including
     * test run attachments and signatures, gives null.
     */
    public IObjectId getContainerForDataObject(IDataObject obj) {
        IObjectResolver resolver = module.getPersistenceEngine()
                .getObjectResolver();
        String protoName = resolver.getDataPrototypeNameForSubterraURI(obj
                .getPrototype());
        if ("Comment".equals(protoName)) {
            SubterraURI wiURI = (SubterraURI) obj.getValue("workItem");
            return resolver.getObjectIdForSubterraURI(wiURI);
        } else if ("ModuleComment".equals(protoName)) {
            SubterraURI moduleURI = (SubterraURI) obj.getValue("module");
            return resolver.getObjectIdForSubterraURI(moduleURI);
        } else if ("TestRunComment".equals(protoName)) {
            SubterraURI moduleURI = (SubterraURI) obj.getValue("testRun");
            return resolver.getObjectIdForSubterraURI(moduleURI);
        } else if ("WorkRecord".equals(protoName)) {
            SubterraURI wiURI = (SubterraURI) obj.getValue("workItem");
            return resolver.getObjectIdForSubterraURI(wiURI);
        } else if ("Attachment".equals(protoName)) {
            SubterraURI wiURI = (SubterraURI) obj.getValue("workItem");
            return resolver.getObjectIdForSubterraURI(wiURI);
        } else if ("ModuleAttachment".equals(protoName)) {
            SubterraURI moduleURI = (SubterraURI) obj.getValue("module");
            return resolver.getObjectIdForSubterraURI(moduleURI);
        } else if ("RichPageAttachment".equals(protoName)) {
            SubterraURI richPageURI = (SubterraURI) obj.getValue("richPage");
            return resolver.getObjectIdForSubterraURI(richPageURI);
        } else if ("WikiPageAttachment".equals(protoName)) {
            SubterraURI wikiPageURI = (SubterraURI) obj.getValue("wikiPage");
            return resolver.getObjectIdForSubterraURI(wikiPageURI);
        }
        return null;
    }

    /**
     * Resolves the container named by containerKey and returns the folder that holds its primary
     * file. If the storage has no location for the container, the path is built by
     * XMLStructuredDocument.createWIPath from the container's object name under
     * fallbackBase/tracker/workitems, whatever kind of object the container is.
     */
    private ILocation getLocationForDataObjectAccordingToContainer(IDocumentStorage ds, IObjectResolver resolver, IDataObject obj, String containerKey, ILocation fallbackBase) {
        SubterraURI wiURI = (SubterraURI) obj.getValue(containerKey);
        IObjectId wiObjId = resolver.getObjectIdForSubterraURI(wiURI);
        String wiName = wiObjId.getLocalId().getObjectName();
        ILocation wiLoc = null;
        try {
            // UnknownObjectException is swallowed here, and the null location that remains selects
            // the fallback path below.
            wiLoc = ds.getPrimaryObjectLocation(wiObjId.getLocalId());
        } catch (UnknownObjectException e) {
            //ignore
        }
        if (wiLoc != null) {
            return wiLoc.getParentLocation();
        }
        return XMLStructuredDocument.createWIPath(
                fallbackBase.append(TRACKER_FOLDER).append(
                        WORKITEMS_FOLDER), wiName);
    }

    public void setDocumentPersistenceModule(IDocumentPersistenceModule module) {
        this.module = module;
    }

    /**
     * Maps a file location to the file of its containing object. The first id in objectIds whose
     * prototype has a rule decides; other ids are skipped, as is a WikiPage whose container is
     * neither a TestRun nor a Plan. Example: for a ModuleAttachment, .../Req/attachments/a.png
     * gives .../Req plus getModuleFileName of the attachment path.
     */
    public ILocation getContainerLocation(ILocation loc,
            Collection<ILocalId> objectIds) {
        if (objectIds != null) {
            for (ILocalId localId : objectIds) {
                if ("ModuleAttachment".equals(localId.getPrototypeName())) {
                    return loc.getParentLocation().getParentLocation().append(getModuleFileName(loc));
                } else if ("RichPageAttachment".equals(localId.getPrototypeName())) {
                    return loc.getParentLocation().getParentLocation().append("page.xml");
                } else if ("WikiPageAttachment".equals(localId.getPrototypeName())) {
                    return loc.getParentLocation().getParentLocation().append("page.xml");
                } else if ("TestRunAttachment".equals(localId.getPrototypeName())) {
                    return loc.getParentLocation().getParentLocation().append(
                            TESTRUN_FILE_NAME);
                } else if ("ModuleComment".equals(localId.getPrototypeName())) {
                    // Comments lie beside the container file, so one level up is enough, whereas
                    // attachments and signatures sit in a subfolder and need two levels.
                    return loc.getParentLocation().append(getModuleFileName(loc));
                } else if ("TestRunComment".equals(localId.getPrototypeName())) {
                    return loc.getParentLocation().append(TESTRUN_FILE_NAME);
                } else if ("DocumentWorkflowSignature".equals(localId.getPrototypeName())) {
                    return loc.getParentLocation().getParentLocation().append(getModuleFileName(loc));
                } else if ("TestRunWorkflowSignature".equals(localId.getPrototypeName())) {
                    return loc.getParentLocation().getParentLocation().append(TESTRUN_FILE_NAME);
                } else if ("WikiPage".equals(localId.getPrototypeName())) {
                    ILocalId containerId = localId.getContainerId();
                    if (containerId != null) {
                        if ("TestRun".equals(containerId.getPrototypeName())) {
                            return loc.getParentLocation().append(TESTRUN_FILE_NAME);
                        } else if ("Plan".equals(containerId.getPrototypeName())) {
                            return loc.getParentLocation().append("plan.xml");
                        }
                        
                    }
                    
                }
            }
        }
        ILocation parent = getContainerDirLocation(loc);
        return parent != null ? parent.append(WORKITEM_FILE_NAME) : null;

    }

    /**
     * Returns the parent folder of loc when any component equals "workitems", and null otherwise;
     * where that component sits in the path is not checked.
     */
    private ILocation getContainerDirLocation(ILocation loc) {
        List comps = loc.getComponents();
        int s = comps.size();
        for (int i = 0; i < s; i++) {
            if (WORKITEMS_FOLDER.equals(comps.get(i))) {
                return loc.getParentLocation();
            }
        }
        return null;
    }

    /**
     * Returns module.xml for paths under the old modules directory and document.xml otherwise;
     * writing and reading back use the same test, so both sides agree on the name.
     */
    private String getModuleFileName(ILocation loc) {
        return loc.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents()) ?
                "module.xml" : "document.xml";
    }
    
    /**
     * Collects the locations to invalidate after loc changed. A work item path adds itself and,
     * when addWIsSublocs is set, every sublocation of its parent folder. A path with a
     * document.xml or module.xml component adds itself plus workitem.xml inside each subfolder of
     * the sibling workitems folder, and the set drops duplicates when both rules apply.
     */
    public Collection getLocationsForInvalidate(IDocumentStorage ds,
            ILocation loc, boolean addWIsSublocs) {
        Set locs = new HashSet();
        ILocation condir = getContainerDirLocation(loc);
        if (condir != null) {
            locs.add(loc);
            if (addWIsSublocs) {
                locs.addAll(getSublocations(condir, ds));
            }
        }
        if (loc.containsComponent("document.xml")
                || loc.containsComponent("module.xml")) {
            locs.add(loc);
            loc = loc.getParentLocation().append("workitems");
            Iterator i = getSublocations(loc, ds).iterator();
            while (i.hasNext()) {
                locs.add(((ILocation) i.next()).append(WORKITEM_FILE_NAME));
            }
            return locs;
        }
        return locs;
    }

    /**
     * DocumentStorage instances list sublocations themselves, and any other storage goes through
     * the engine's file storage. A PersistenceException is logged and an empty set returned, so
     * invalidation goes on with fewer locations.
     */
    private Collection getSublocations(ILocation loc, IDocumentStorage ds) {
        try {
            return (ds instanceof DocumentStorage) ?
                    ((DocumentStorage) ds).getSublocations(loc)
                    : module.getPersistenceEngine().getFileStorage()
                            .getSubLocations(loc, false);
        } catch (PersistenceException pe) {
            log.error(pe.getMessage(), pe);
            return Collections.EMPTY_SET;
        }
    }

    /**
     * The characters replaced with "_" in attachment file names are slash, colon, asterisk,
     * question mark, double quote, angle brackets, pipe, hash, apostrophe, semicolon, dollar,
     * caret, backtick, percent, tilde, space, tab and line breaks.
     */
    private static final String ATTACHMENT_NAME_INVALID_CHARS_REGEX = "[\\/:*?\"<>|#';$^`%~ \t\n\r]";
}
