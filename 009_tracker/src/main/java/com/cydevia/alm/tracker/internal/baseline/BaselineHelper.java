/*
 * Computes the differences between two repository revisions of a project for time points,
 * categories, work items and plans. For each kind, a lister builds a list of two-element IPObject
 * arrays holding the object at the first and at the second revision, with null standing for
 * absence. compareTypeSets sorts those pairs into created, deleted and modified sets, and
 * compareBaselines wraps the four results in a BaselineDiff. Time points and categories are
 * located through each object's history, while work items and plans are read from the project's
 * document storage at each revision.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITypeInfo;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.IPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BaselineHelper {
    private static final Logger log = Logger.getLogger(BaselineHelper.class);

    /**
     * Both services are looked up once, when the class is initialized, so the platform must be
     * running before this class is first used.
     */
    private static IPersistenceEngine persistenceEngine = ((IPersistenceEngine) PlatformContext.getPlatform().lookupService(
            IPersistenceEngine.class));
    private static final IPrototypeService prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(
            IPrototypeService.class);

    /**
     * Work item fields that the diff skips; the set is unmodifiable and keeps this order.
     */
    public static final Set DIFF_IGNORED_FIELDS = Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(new String[] { "updated",
            "previousStatus", "plannedStart", "plannedEnd" })));

    /**
     * Orders history entries by revision with the repository's comparator, and maps the
     * binary-search key to the target revision so it can be compared with IPObject entries.
     */
    private static class HistoryComparator implements Comparator {
        private final Comparator revisionsComparator;
        private final String rev;

        public HistoryComparator(Comparator revisionsComparator, String rev) {
            this.revisionsComparator = revisionsComparator;
            this.rev = rev;
        }

        private String getRev(Object o) {
            // Identity check: the search key is the same String instance as rev, so it is returned
            // as it is, while any other argument is treated as an IPObject and its revision is
            // read.
            if (o == this.rev) {
                return this.rev;
            }
            return ((IPObject) o).getRevision();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return this.revisionsComparator.compare(getRev(o1), getRev(o2));
        }
    }

    public static IBaselineDiff compareBaselines(IProject project, String r1, String r2, IProgressMonitor progress) {
        IProgressMonitor mon = progress;
        // Without a monitor from the caller, progress goes to a new LoggingProgressMonitor whose
        // task is named after both revisions, for example "12-15", with five units.
        if (mon == null) {
            mon = new LoggingProgressMonitor();
            mon.beginTask(r1 + '-' + r2, 5);
        }
        IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(
                IRepositoryService.class);
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        IDiffManager diffManager = dataService.getDiffManager();
        // The comparator comes from the repository holding the project, so revision strings are
        // ordered the way that repository orders them.
        Comparator revisionComparator = repositoryService.getRepository(project.getLocation()).getRevisionComparator();
        HistoryComparator hc1 = new HistoryComparator(revisionComparator, r1);
        HistoryComparator hc2 = new HistoryComparator(revisionComparator, r2);

        mon.subTask("Processing time points");
        // Time points and categories are compared with no ignored fields, unlike work items and
        // plans below.
        ITypeInfo timepts = compareTypeSets(listTimePointsInRevisions(hc1, hc2, dataService), Collections.EMPTY_SET,
                diffManager);

        mon.subTask("Processing categories");
        ITypeInfo cats = compareTypeSets(listCategoriesInRevisions(hc1, hc2, dataService), Collections.EMPTY_SET,
                diffManager);

        mon.subTask("Listing work items in revisions " + r1 + " and " + r2);
        List w = listWorkItemsInRevisions(project, r1, r2, dataService);
        mon.subTask(w.size() + " differences found.");
        mon.subTask("Comparing work items...");
        // Work items skip DIFF_IGNORED_FIELDS, while plans further down use the list defined by
        // IPlan.
        ITypeInfo wis = compareTypeSets(w, DIFF_IGNORED_FIELDS, diffManager);

        mon.subTask("Listing plans in revisions " + r1 + " and " + r2);
        List p = listPlansInRevisions(project, r1, r2, dataService);
        mon.subTask(p.size() + " differences found.");
        mon.subTask("Comparing plans...");
        ITypeInfo plans = compareTypeSets(p, IPlan.DIFF_IGNORED_FIELDS, diffManager);

        return new BaselineDiff(timepts, cats, wis, plans);
    }

    private static List listCategoriesInRevisions(HistoryComparator hc1, HistoryComparator hc2, IDataService dataService) {
        return listObjsInRevisions("Category", null, hc1, hc2, dataService);
    }

    private static List listTimePointsInRevisions(HistoryComparator hc1, HistoryComparator hc2, IDataService dataService) {
        return listObjsInRevisions("TimePoint", null, hc1, hc2, dataService);
    }

    private static List listPlansInRevisions(IProject project, String r1, String r2, IDataService dataService) {
        return listObjectsInRevisions("Plan", project, r1, r2, dataService);
    }

    private static List listWorkItemsInRevisions(IProject project, String r1, String r2, IDataService dataService) {
        return listObjectsInRevisions("WorkItem", project, r1, r2, dataService);
    }

    private static List listObjsInRevisions(String protoName, String query, HistoryComparator hc1, HistoryComparator hc2,
            IDataService dataService) {
        List result = new ArrayList();
        // A null query lists every instance of the prototype; each one's history is then searched
        // for the version current at each of the two revisions.
        IPObjectList list = dataService.searchInstances(protoName, query, null);
        for (int i = 0, siz = list.size(); i < siz; i++) {
            IPObjectList history = dataService.getObjectHistory((IPObject) list.get(i));
            IPObject o1 = findHistoryObject(history, hc1);
            IPObject o2 = findHistoryObject(history, hc2);
            // Equal pairs are dropped, including both null when the object existed at neither
            // revision; a null on one side later marks the object as created or deleted.
            if (!ObjectUtils.equalsWithNull(o1, o2)) {
                result.add(new IPObject[] { o1, o2 });
            }
        }
        return result;
    }

    private static List listObjectsInRevisions(String protoName, IProject project, String r1, String r2,
            IDataService dataService) {
        List result = new ArrayList();
        List<IPObject> revisionWis1 = getRevisionObjects(protoName, project, r1, dataService);
        List<IPObject> revisionWis2 = getRevisionObjects(protoName, project, r2, dataService);

        // Objects are matched across revisions by the object name of their local id. Each
        // second-revision object is paired with its first-revision match, or with null, and kept
        // only when the two differ. The names collected here let the second loop add
        // first-revision objects that are missing from the second revision as [object, null]
        // pairs.
        List<String> procesedObjectNames = new ArrayList();
        for (IPObject iPObject : revisionWis2) {
            ILocalId localId = iPObject.getLocalId();
            procesedObjectNames.add(localId.getObjectName());
            IPObject wiByLocalId = getObjectByLocalId(revisionWis1, localId);
            if (!ObjectUtils.equalsWithNull(wiByLocalId, iPObject)) {
                result.add(new IPObject[] { wiByLocalId, iPObject });
            }
        }

        for (IPObject iPObject : revisionWis1) {
            if (!procesedObjectNames.contains(iPObject.getLocalId().getObjectName())) {
                IPObject[] objects = new IPObject[2];
                objects[0] = iPObject;
                result.add(objects);
            }
        }

        return result;
    }

    private static IPObject getObjectByLocalId(List<IPObject> revisionWis, ILocalId localId) {
        for (IPObject iPObject : revisionWis) {
            // Linear scan, so matching costs one pass over the first-revision list for each
            // second-revision object.
            if (localId.getObjectName().equals(iPObject.getLocalId().getObjectName())) {
                return iPObject;
            }
        }
        return null;
    }

    private static List<IPObject> getRevisionObjects(String protoName, IProject project, String r1, IDataService dataService) {
        List<IPObject> result = new ArrayList<IPObject>();
        IDocumentPersistenceModule documentPersistenceModule = findDocumentPersistenceModule(persistenceEngine);
        try {
            Collection documentStorages = documentPersistenceModule.getDocumentStorages(project.getContextId());
            // Only the first storage returned for the project context is read.
            IDocumentStorage ds = (IDocumentStorage) documentStorages.iterator().next();
            Collection revisionObjects = ds.getAllPrimaryObjects(r1, prototypeService.getDataPrototype(protoName));
            for (Iterator iterator = revisionObjects.iterator(); iterator.hasNext();) {
                ILocalId localId = (ILocalId) iterator.next();
                // Each local id is pinned to the requested revision before it becomes a
                // cross-context id, so getInstance loads that revision's version of the object.
                localId = localId.setRevision(r1);
                IObjectId objectId = ObjectId.getCrossContextObjectId(project.getContextId(), localId);
                IPObject workItem = dataService.getInstance(objectId);
                result.add(workItem);
            }

        } catch (UnknownContextException e) {
            // An unknown project context is logged at debug level and gives an empty list, so
            // every object of the other revision then shows up as created or deleted.
            log.debug(e);
        }
        return result;
    }

    /**
     * Returns the first module that is an IDocumentPersistenceModule, or null when there is none.
     */
    private static IDocumentPersistenceModule findDocumentPersistenceModule(IPersistenceEngine engine) {
        Collection modules = engine.getPersistenceModules();
        for (Iterator iter = modules.iterator(); iter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule) iter.next();
            if ((module instanceof IDocumentPersistenceModule)) {
                return (IDocumentPersistenceModule) module;
            }
        }
        return null;
    }

    private static IPObject findHistoryObject(IPObjectList history, HistoryComparator hc) {
        // binarySearch needs the history sorted ascending by revision. On an exact hit that entry
        // is used; on a miss, -ix - 2 is the entry just before the insertion point, the latest
        // version older than the target. Example: revisions 10, 20, 30 with target 25 give ix = -3
        // and index 1, revision 20; target 5 gives ix = -1 and index -1, so null because the
        // object did not yet exist.
        int ix = Collections.binarySearch(history, hc.rev, hc);
        if (ix < 0) {
            ix = -ix - 2;
        }
        return ix >= 0 ? (IPObject) history.get(ix) : null;
    }

    private static ITypeInfo compareTypeSets(List pairs, Set ignoredFields, IDiffManager diffManager) {
        // Linked sets keep the order of the input pairs in the result.
        Set created = new LinkedHashSet();
        Set deleted = new LinkedHashSet();
        Set modifs = new LinkedHashSet();
        for (int i = 0, siz = pairs.size(); i < siz; i++) {
            IPObject[] revs = (IPObject[]) pairs.get(i);

            IPObject r1Dao = revs[0];
            IPObject r2Dao = revs[1];

            if (r1Dao == null) {
                created.add(r2Dao);
            } else if (r2Dao == null) {
                deleted.add(r1Dao);
            } else {
                try {
                    // Unresolvable objects are not diffed. If both sides are unresolvable the pair
                    // is dropped; if one side is, the object is reported as created or deleted
                    // using the other side.
                    if (r1Dao.isUnresolvable() && r2Dao.isUnresolvable()) {
                        log.error("Unable to get object for baseline comparison\n  Revision 1: " + r1Dao
                                + "\n  Revision 2: " + r2Dao + "\nThe object will be missing in the comparison report.");
                        continue;
                    } else if (r1Dao.isUnresolvable()) {
                        log.error("Unable to get initial object for baseline comparison\n  Revision 1: " + r1Dao
                                + "\nThe object will appear as created in the comparison report.");
                        created.add(r2Dao);
                        continue;
                    } else if (r2Dao.isUnresolvable()) {
                        log.error("Unable to get final object for baseline comparison\n  Revision 2: " + r2Dao
                                + "\nThe object will appear as deleted in the comparison report.");
                        deleted.add(r1Dao);
                        continue;
                    }
                    // Only pairs with at least one change outside the ignored fields become a
                    // ModificationDiff, which is built on the second-revision object.
                    IFieldDiff[] diffs = diffManager.generateDiff(r1Dao, r2Dao, ignoredFields);
                    if (diffs.length != 0) {
                        modifs.add(new ModificationDiff(r2Dao, diffs));
                    }
                } catch (Exception ex) {
                    // A failure on one pair is logged and skips only that object, so the rest of
                    // the comparison still completes.
                    log.error("Error during baseline comparison\n  Revision 1: " + r1Dao + "\n  Revision 2: " + r2Dao
                            + "\nThe object will be missing in the comparison report.", ex);
                }
            }
        }

        return new TypeInfo(created, deleted, modifs);
    }

    private BaselineHelper() {
    }
}
