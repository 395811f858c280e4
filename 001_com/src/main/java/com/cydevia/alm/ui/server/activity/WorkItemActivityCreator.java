/*
 * Turns persistence events into activity-stream entries for work items. handleEventInternal runs
 * handleEventTx inside a transaction with baseline search disabled. handleEventTx walks created,
 * then modified, then deleted objects and keeps only those whose prototype is named "WorkItem".
 * For each one it builds a ChangeInfo and hands it to the injected WorkItemActivitySource through
 * processCreate, processUpdate or processDelete. Created objects are filtered first: automated
 * test cases, and work items in modules created by the same event, are dropped as whole groups
 * when the count checks in TestManagementService or TrackerService reject them.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.spi.cache.DoNotSearchInBaselineContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/*
 * A persistence listener that creates activity for work items changes.
 */
public class WorkItemActivityCreator extends ActivityPersistenceListener {
    private static final Logger log = Logger.getLogger(WorkItemActivityCreator.class);
    /**
     * Receives every create, update and delete produced here; the constructor registers it with
     * the activity stream service.
     */
    private final WorkItemActivitySource source;
    private ITestManagementService testManagementService;

    @Inject
    public WorkItemActivityCreator(WorkItemActivitySource source, IActivityStreamService activityService, ITestManagementService testManagementService) {
        this.source = source;
        this.testManagementService = testManagementService;
        activityService.registerSource(source);
    }

    @Override
    protected void handleEventInternal(final IPersistenceEvent event) {
        TransactionExecuter.execute(new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                // try-with-resources closes the context even when handleEventTx throws, so the
                // no-baseline setting does not outlive this transaction.
                try (DoNotSearchInBaselineContext context = new DoNotSearchInBaselineContext()) {
                    handleEventTx(event);
                    return null;
                }
            }
        });
    }

    /**
     * Matches on the prototype name only, so other objects in the same event, such as modules,
     * produce no activity here.
     */
    private boolean isProtoHandled(IPObject obj) {
        return "WorkItem".equals(obj.getPrototype().getName());
    }

    private void handleEventTx(final IPersistenceEvent event) {
        String rev = event.getRevision();
        String prevRev = event.getPreviousRevision();

        IPObjectList created = filterCreatedObjects(event.getCreated());

        Iterator createdIter = created.iterator();
        while (createdIter.hasNext()) {
            IPObject obj = (IPObject) createdIter.next();
            if (isProtoHandled(obj)) {
                try {
                    // The two flags differ per loop: false/true here, true/true for modified and
                    // true/false for deleted. This matches handleCreation reading only the after
                    // state and handleDeletion only the before state.
                    final ChangeInfo change = ChangeInfo.create(obj, rev, prevRev, false, true);
                    handleCreation(change);
                    change.forget();
                } catch (final Exception ex) {
                    log.error("Error while creating activity", ex);
                }
            }
        }

        Iterator modifiedIter = event.getModified().iterator();
        while (modifiedIter.hasNext()) {
            IPObject obj = (IPObject) modifiedIter.next();
            if (isProtoHandled(obj)) {
                try {
                    final ChangeInfo change = ChangeInfo.create(obj, rev, prevRev, true, true);
                    handleModification(change);
                    change.forget();
                } catch (final Exception ex) {
                    log.error("Error while creating activity", ex);
                }
            }
        }

        Iterator deletedIter = event.getDeleted().iterator();
        while (deletedIter.hasNext()) {
            IPObject obj = (IPObject) deletedIter.next();
            if (isProtoHandled(obj)) {
                try {
                    final ChangeInfo change = ChangeInfo.create(obj, rev, prevRev, true, false);
                    handleDeletion(change);
                    change.forget();
                } catch (final Exception ex) {
                    log.error("Error while creating activity", ex);
                }
            }
        }
    }

    /**
     * An empty list is returned as is. Otherwise the objects are copied, the rejected groups are
     * removed from the copy, and the rest are wrapped in a new PObjectList on the same data
     * service.
     */
    private IPObjectList filterCreatedObjects(IPObjectList created) {
        if (!created.isEmpty()) {
            List<IPObject> createdObjects = new ArrayList<IPObject>(created);
            // The analysis reads the original list, so each group's count is taken before any
            // removal and neither filter changes the other's count.
            CreatedObjectsAnalysis analysis = analyzeCreatedObjects(created);
            removeTooManyCreatedAutomatedTestCases(createdObjects, analysis);
            removeTooManyWorkItemsInCreatedModule(createdObjects, analysis);

            return (IPObjectList) new PObjectList(created.getDataService(), createdObjects);
        } else {
            return created;
        }
    }

    private CreatedObjectsAnalysis analyzeCreatedObjects(IPObjectList created) {
        CreatedObjectsAnalysis analysis = new CreatedObjectsAnalysis();

        Collection<IModule> createdModules = new ArrayList<IModule>();
        Iterator iter = created.iterator();
        while (iter.hasNext()) {
            IPObject object = (IPObject) iter.next();

            if (object instanceof IWorkItem) {
                IWorkItem workItem = (IWorkItem) object;

                // A work item can be both an automated test case and a member of a created module.
                // If both filters reject it, the second removeAll simply finds it already gone.
                if (testManagementService.isAutomatedTestCase(workItem)) {
                    analysis.automatedTestCases.add(object);
                }

                IModule module = workItem.getModule();
                if (module != null) {
                    Collection<IPObject> workItems = analysis.createdWorkItemsByModule.get(module);
                    if (workItems == null) {
                        workItems = new ArrayList<IPObject>();
                        analysis.createdWorkItemsByModule.put(module, workItems);
                    }
                    workItems.add(workItem);
                }
            }

            if (object instanceof IModule) {
                createdModules.add((IModule) object);
            }
            // Every inspected created object is forgotten here, whether or not it is a work item
            // or module.
            object.forget();
        }

        // Only keep work items of modules that were created in the same event
        analysis.createdWorkItemsByModule.keySet().retainAll(createdModules);

        // After retainAll, a work item created in a module that already existed is no longer in
        // the map, so the per-document limit only applies to documents created in this same event.
        return analysis;
    }

    private void removeTooManyCreatedAutomatedTestCases(Collection<IPObject> created, CreatedObjectsAnalysis analysis) {
        int automatedTestCasesCount = analysis.automatedTestCases.size();
        // When the check rejects the count, all automated test cases of the event are removed, not
        // just the excess. For example, a rejected count of 50 drops all 50.
        if (!TestManagementService.notifyAboutCreatedAutomatedTestCases(automatedTestCasesCount)) {
            created.removeAll(analysis.automatedTestCases);
            String msgFormat = "Activities about %d created automated test cases were not published (maximum count of activities about created automated test cases was exceeded)";
            log.info(String.format(msgFormat, automatedTestCasesCount));
        }
    }

    private void removeTooManyWorkItemsInCreatedModule(List<IPObject> createdObjects, CreatedObjectsAnalysis analysis) {
        Iterator<Map.Entry<IModule, Collection<IPObject>>> iterator = analysis.createdWorkItemsByModule.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<IModule, Collection<IPObject>> entry = iterator.next();

            Collection<IPObject> workItemsInCreatedModule = entry.getValue();
            // Each created module is checked on its own. For example, with module A holding 3 new
            // items and module B holding 200, only B's items are removed if the check rejects 200.
            if (!TrackerService.notifyAboutWorkItemsInCreatedDocument(workItemsInCreatedModule.size())) {
                createdObjects.removeAll(workItemsInCreatedModule);
                String msgFormat = "Activities about %d work items created in a document were not published (maximum count of activities about work items created in a document was exceeded)";
                log.info(String.format(msgFormat, workItemsInCreatedModule.size()));
            }
        }
    }

    private void handleCreation(ChangeInfo change) {
        source.processCreate((IWorkItem) change.after, change.revMeta);
    }

    private void handleModification(ChangeInfo change) {
        IWorkItem before = (IWorkItem) change.before;
        IWorkItem after = (IWorkItem) change.after;

        // No activity is produced when either state is missing or unresolvable, because no diff
        // can be built from it.
        if (before == null || before.isUnresolvable() || after == null || after.isUnresolvable()) {
            return;
        }

        IDiffManager diffManager = before.getDataSvc().getDiffManager();
        // The diff skips IWorkItem.DIFF_IGNORED_FIELDS and orders fields by IWorkItem.FIELD_ORDER.
        // The resulting IChange is what the source renders as the list of updated fields.
        IChange diff = diffManager.generateChange("", new Date(), null, before, after, IWorkItem.DIFF_IGNORED_FIELDS, IWorkItem.FIELD_ORDER);

        source.processUpdate(before, after, diff, change.revMeta);
    }

    private void handleDeletion(ChangeInfo change) {
        source.processDelete((IWorkItem) change.before, change.revMeta);
    }

    /**
     * Holds the groups of created objects that the filters may drop as a unit.
     */
    private static class CreatedObjectsAnalysis {
        public Collection<IPObject> automatedTestCases = new ArrayList<IPObject>();
        /**
         * Keyed by module; after analysis it holds only modules that were themselves created in
         * the event.
         */
        public Map<IModule, Collection<IPObject>> createdWorkItemsByModule = new HashMap<IModule, Collection<IPObject>>();
    }
}
