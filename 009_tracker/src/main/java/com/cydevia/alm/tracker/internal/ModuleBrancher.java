/*
 * One-shot builder that branches a document (module) into a duplicate. Options are set with
 * filterBy and copyWorkflowStatusAndSignatures; execute then creates the duplicate through the
 * BasicModuleDuplicator, rebuilds its home page from the source's content parts, copies custom
 * fields and any custom round-trip template, and saves it. The duplicate field doubles as the
 * executed marker, so options cannot change once it exists. Work item parts stay references to the
 * source's items, filtered by query if one is set, while linked headings get new heading items in
 * the duplicate.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IModuleBrancher;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ModuleBrancher implements IModuleBrancher {

    private final IModule source;
    private final ITrackerService trackerService;
    private final BasicModuleDuplicator basicDuplicator;

    /**
     * A null or empty query means no filtering.
     */
    private String query;
    private boolean copyStatusAndSignatures;

    private IModule duplicate;
    private Set<IWorkItem> filteredWorkItems;
    /**
     * Collects the new home page HTML part by part during execute.
     */
    private StringBuilder result;

    public ModuleBrancher(IModule source, ITrackerService trackerService, BasicModuleDuplicator basicDuplicator) {
        this.source = source;
        this.trackerService = trackerService;
        this.basicDuplicator = basicDuplicator;

        // Only resolvable, non-old-style sources with both collaborators present are accepted; the
        // fields are assigned first, but the constructor throws before an invalid instance can be
        // used.
        if (source == null || source.isUnresolvable()) {
            throw new IllegalArgumentException("source is null or unresolvable.");
        }
        if (source.isOldStyleModule()) {
            throw new IllegalArgumentException("source old style module.");
        }
        if (trackerService == null) {
            throw new IllegalArgumentException("trackerService is null.");
        }
        if (basicDuplicator == null) {
            throw new IllegalArgumentException("basicDuplicator is null.");
        }
    }

    @Override
    @NotNull
    public ModuleBrancher filterBy(String query) {
        checkNotExecuted();
        this.query = query;
        return this;
    }

    @Override
    @NotNull
    public ModuleBrancher copyWorkflowStatusAndSignatures(boolean value) {
        checkNotExecuted();
        this.copyStatusAndSignatures = value;
        return this;
    }

    private void checkNotExecuted() {
        // A duplicate exists once initialize has run, and that is what marks the branching as
        // executed.
        if (duplicate != null) {
            throw new IllegalStateException("Branching was already executed.");
        }
    }

    private void initialize() {
        duplicate = basicDuplicator.create();
        // Status and signatures are copied only for an unfiltered source that has a revision;
        // otherwise the type is copied and the workflow is reset.
        if (copyStatusAndSignatures) {
            if (isFiltered()) {
                throw new RuntimeException("Workflow status and signatures cannot be copied for a filtered document");
            }
            if (source.getRevision() == null) {
                throw new RuntimeException("Workflow status and signatures cannot be copied for a head document");
            }
            basicDuplicator.copyTypeWithStatusAndSignatures();
        } else {
            basicDuplicator.copyTypeAndResetWorkflow();
        }
        // The duplicate is saved before the branch links, attachments and other data are copied
        // onto it.
        duplicate.save();
        IModule branchedFrom = source;
        // A head source has no revision, so the branch records the versioned instance at the
        // source's current data revision instead.
        if (branchedFrom.getRevision() == null) {
            branchedFrom = (IModule) branchedFrom.getDataSvc().getVersionedInstance(branchedFrom.getObjectId(), branchedFrom.getDataRevision());
        }
        duplicate.setBranchedFrom(branchedFrom);
        duplicate.setBranchedWithQuery(query);
        basicDuplicator.copyAttachments();
        basicDuplicator.copyPdfExportConfiguration();
        basicDuplicator.copyHeadingSidebarFields();
        if (isFiltered()) {
            // Computed once per execute, so each work item part needs only a set lookup.
            filteredWorkItems = getFilteredWorkItems(source, query);
        }
        result = new StringBuilder();
    }

    private boolean isFiltered() {
        return !ObjectUtils.emptyString(query);
    }

    private void duplicateCustomFields() {
        String errorReport = basicDuplicator.duplicateCustomFields(duplicate);
        if (errorReport != null) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("dialog.reuseDocuments.message.documentCustomFieldsProblem") + Localization.getString("definition.colon") + "<br/>" + errorReport);
        }
    }

    @NotNull
    private Set<IWorkItem> getFilteredWorkItems(@NotNull IModule module, @NotNull String query) {
        Set<IWorkItem> workItems = module.filterWorkItems(query);
        return removeWorkItemRevisions(ObjectUtils.notNull(workItems));
    }

    @NotNull
    private Set<IWorkItem> removeWorkItemRevisions(@NotNull Set<IWorkItem> workItems) {
        Set<IWorkItem> result = new HashSet<IWorkItem>();
        for (IWorkItem workItem : workItems) {
            if (workItem.getRevision() != null) {
                workItem = trackerService.getWorkItem(workItem.getProjectId(), workItem.getId());
            }
            result.add(workItem);
        }
        return result;
    }

    @Override
    @NotNull
    public IModule execute() {
        initialize();
        // Parts come from the source's home page HTML in order, and each part that survives
        // filtering appends its output to result in that same order.
        String html = source.getHomePageContent().convertToHTML().getContent();
        List<ModulePagePart> parts = ModuleUtils.getContentPartsNew(html, source.getProjectId());
        for (ModulePagePart part : parts) {
            if (!isFilteredOut(part)) {
                processPart(part);
            }
        }
        ((Module) duplicate).initHomePageContent(Text.html(result.toString()));
        // Custom fields are copied after the home page content is set; any reported problem aborts
        // with a user-facing error that lists it.
        duplicateCustomFields();
        IWordRoundTripService roundTripService = source.getTrackerService().getWordRoundTripService();
        // A round-trip template is copied only when the source has a custom one.
        if (roundTripService.hasCustomRoundTripTemplate(source)) {
            IWordRoundTripService.IRoundTripTemplate sourceRoundTripTemplate = roundTripService.getRoundTripTemplate(source);
            roundTripService.setRoundTripTemplate(duplicate, sourceRoundTripTemplate.getContent());
        }
        duplicate.save();
        return duplicate;
    }

    private void processPart(ModulePagePart part) {
        if (part.isWorkItem()) {
            // Work item parts are written as external references, passing the source's revision,
            // which is null for a head source.
            part.appendAsExternal(result, duplicate.getProjectId(), source.getRevision());
        } else if (part.isHeading()) {
            processHeading(part);
        } else { // html content
            part.appendNormalPartWithoutComments(result);
        }
    }

    private void processHeading(ModulePagePart part) {
        // Headings without a work item id are copied as they are; linked headings get a fresh
        // heading item in the duplicate, titled from the source heading at the source's revision.
        if (part.getWorkItemId() == null) {
            part.append(result);
        } else {
            IWorkItem oldHeading = getWorkItemWithRevision(part, source.getRevision());
            IWorkItem newHeading = duplicate.createWorkItem(duplicate.getHeadingWorkItemType().getId());
            newHeading.setTitle(oldHeading.getTitle());
            newHeading.save();
            part.appendHeadingWithNewId(result, newHeading.getId());
        }
    }

    private boolean isFilteredOut(ModulePagePart part) {
        // Without a query the set stays null and nothing is filtered out; only work item parts can
        // ever be filtered.
        if (part.isWorkItem() && filteredWorkItems != null) {
            IWorkItem workItem = getWorkItem(part);
            return !filteredWorkItems.contains(workItem);
        }
        return false;
    }

    private IWorkItem getWorkItemWithRevision(ModulePagePart part, String revision) {
        // A null revision means the source is the head, so the current work item is used.
        if (revision == null) {
            return getWorkItem(part);
        }
        return trackerService.getWorkItemWithRevision(part.getWorkItemProjectId(), part.getWorkItemId(), revision);
    }

    private IWorkItem getWorkItem(ModulePagePart part) {
        return trackerService.getWorkItem(part.getWorkItemProjectId(), part.getWorkItemId());
    }

}
