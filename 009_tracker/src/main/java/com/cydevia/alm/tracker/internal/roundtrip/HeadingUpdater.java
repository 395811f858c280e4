/*
 * Brings a module's heading work items in line with the headings found in a round-tripped Word
 * document. updateHeadings walks the heading data. It updates headings that still exist in the
 * module through the supplied IWorkItemUpdater and creates the rest. It then removes headings that
 * the old module's page referenced but the document no longer contains. For each created heading,
 * the id attribute of its Word heading element is rewritten to point at the new work item, and
 * comments keyed by the document's id are re-keyed to it in the shared headingCommentsMap.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.roundtrip.wml.WordWorkItemData;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class HeadingUpdater {

    /**
     * Keyed by the id the document carried; each entry is stamped with the module's project id and
     * dataRevision before it is used.
     */
    private Map<WorkItemId, WordWorkItemData> headingsData;
    private IWorkItemUpdater workItemUpdater;
    private IModule module;
    private IModule oldModule;
    /**
     * Shared with the caller: updateHeadings moves entries from a document id to the id of the
     * heading it creates, so the map is only complete after that call.
     */
    private Map<WorkItemId, List<String>> headingCommentsMap;
    private ITrackerService trackerService;
    /**
     * When null, every heading is treated as new and created, without looking up any existing work
     * item.
     */
    private String dataRevision;

    public HeadingUpdater(final Map<WorkItemId, WordWorkItemData> headingsData,
            final IWorkItemUpdater workItemUpdater, final IModule module, final IModule oldModule,
            final Map<WorkItemId, List<String>> headingCommentsMap, final String dataRevision) {
        this.headingsData = headingsData;
        this.workItemUpdater = workItemUpdater;
        this.module = module;
        this.oldModule = oldModule;
        this.headingCommentsMap = headingCommentsMap;
        this.dataRevision = dataRevision;
        trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    public List<IWorkItemUpdater.IUpdateInfo> updateHeadings() throws ConflictRoundTripException {
        final List<IWorkItemUpdater.IUpdateInfo> infos = new ArrayList<>();
        final List<WorkItemId> currentHeadingIds = new ArrayList<>();
        for (WorkItemId id : headingsData.keySet()) {
            final WordWorkItemData data = headingsData.get(id);
            data.setProjectId(module.getProject().getId());
            data.setRevision(dataRevision);
            boolean newHeading = dataRevision == null;
            if (!newHeading) {
                // A heading counts as existing only if its id resolves to a work item that the
                // current module contains; otherwise a new heading is created.
                newHeading = true;
                IWorkItem workItem = trackerService.getWorkItem(id.getProjectId(), id.getWorkItemId());
                if (!workItem.isUnresolvable() && module.containsWorkItem(workItem)) {
                    newHeading = false;
                }
            }

            IWorkItemUpdater.IUpdateInfo updateInfo;
            if (!newHeading) {
                // Recorded with the module's project id just set on data, not with the project id
                // of the map key.
                currentHeadingIds.add(new WorkItemId(data.getProjectId(), data.getId()));
                updateInfo = workItemUpdater.update(data);
            } else {
                updateInfo = createHeading(data);
                WorkItemId headingId = new WorkItemId(updateInfo.getWorkItem().getProjectId(), updateInfo.getWorkItem().getId());
                currentHeadingIds.add(headingId);
                // comments attached to the temporary id move to the newly created heading
                List<String> commentIds = headingCommentsMap.remove(id);
                if (commentIds != null) {
                    headingCommentsMap.put(headingId, commentIds);
                }
            }
            // Kept when there is no old work item or some field changed, so existing headings left
            // untouched are not reported.
            if (updateInfo.getOldWorkItem() == null || !updateInfo.getUpdatedFields().isEmpty()) {
                infos.add(updateInfo);
            }
        }
        // Must run after the loop, because it compares against every gathered id, including those
        // of headings created above.
        deleteUnreferencedHeadings(currentHeadingIds, infos);
        return infos;
    }

    private IWorkItemUpdater.IUpdateInfo createHeading(final WordWorkItemData data) {
        // Only the title is copied onto the new heading, and it is saved first so that its id
        // exists when it is written into the heading element.
        IWorkItem workItem = module.createWorkItem(module.getHeadingWorkItemType().getId());
        workItem.setTitle((String) data.getValue("title"));
        workItem.save();
        updateHeadingWorkItemReference(data.getHeadingElement(), new WorkItemId(module.getProjectId(), workItem.getId()));
        return new BasicWorkItemUpdater.UpdateInfo(workItem, null);
    }

    private void updateHeadingWorkItemReference(final Element headingElement, final WorkItemId workItemId) {
        // Overwrites the element's id attribute with a reference rendered relative to the module's
        // project, so the document now points at the created work item.
        headingElement.setAttribute("id", new ModuleWorkItemReference(workItemId, 0, 0, false, null).toString(module.getProjectId()));
    }

    private void deleteUnreferencedHeadings(final List<WorkItemId> currentHeadingIds, final List<IWorkItemUpdater.IUpdateInfo> infos) {
        final List<WorkItemId> referencedHeadingIds = getReferencedHeadingIds(oldModule);
        for (WorkItemId headingId : referencedHeadingIds) {
            if (!currentHeadingIds.contains(headingId)) {
                IWorkItem workItem = trackerService.getWorkItem(headingId.getProjectId(), headingId.getWorkItemId());
                // A heading that was dropped from the document is removed only if it still
                // resolves and the current module contains it; its info is built with null first
                // and the removed work item second.
                if (!workItem.isUnresolvable() && module.containsWorkItem(workItem)) {
                    module.removeWorkItem(workItem);
                    infos.add(new BasicWorkItemUpdater.UpdateInfo(null, workItem));
                }
            }
        }
    }

    private static List<WorkItemId> getReferencedHeadingIds(final IModule oldModule) {
        final List<WorkItemId> headingIds = new ArrayList<>();
        final ModulePageParser.IHandler handler = new ModulePageParser.IHandler() {
            public boolean workItem(final ModulePageParser.State state) {
                return true;
            }

            public boolean levelUp(final int pos, final int level) {
                return true;
            }

            public boolean levelDown(final int pos, final int level) {
                return true;
            }

            public boolean heading(final ModulePageParser.State state) {
                // A heading stored without a project id belongs to the old module's project; for
                // example, id 42 with no project becomes (old module's project, 42).
                String workItemProjectId = state.projectId != null ? state.projectId : oldModule.getProjectId();
                headingIds.add(new WorkItemId(workItemProjectId, state.id));
                return true;
            }
        };
        // Parses the old module's home page content; only the heading callback gathers ids, and
        // every callback returns true.
        ModulePageParser.getInstance().parsePage(handler, oldModule.getHomePageContent().getContent(), false);
        return headingIds;
    }
}
