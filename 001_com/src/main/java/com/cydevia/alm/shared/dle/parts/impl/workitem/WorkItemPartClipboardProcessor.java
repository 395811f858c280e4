/*
 * Applies the clipboard rules for one work item part in the document editor. Before a cut or copy,
 * processBeforeCutCopy stores the copy flag, the layout type ids and the document revision in the
 * part's id handler. When the part is pasted, processForPasting reads these values back. It then
 * decides whether the part stays as it is, becomes a new work item, or becomes a reference to an
 * existing one, and whether a layout must be found or created. Rejected parts are removed and
 * reported as messages on the shared DlePasteContext, which also carries per-part state while the
 * layouter processes the content.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.dle.layouts.DleLayoutsModel;
import com.cydevia.alm.shared.dle.layouts.LayoutEditorProvider;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.impl.DlePartFactory;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class WorkItemPartClipboardProcessor {

    @NotNull
    private final WorkItemPart part;

    WorkItemPartClipboardProcessor(@NotNull WorkItemPart part) {
        this.part = part;
    }

    /**
     * The handler is filled before copyIdFromIdHandlerToElement runs, so the element receives the
     * updated values; a cut stores copy as false. The type icon is turned on only when the
     * layouter is not empty.
     */
    void processBeforeCutCopy(boolean cut, @NotNull ModelObjectReference documentReference) {
        part.idHandler.setCopy(!cut);
        part.idHandler.setLayoutWorkItemType(part.layouter.getLayoutWorkItemType().getId());
        part.idHandler.setLayoutContentType(part.layouter.getLayoutContentType().getId());
        part.idHandler.setDocumentRevision(documentReference.actualRevision());

        part.copyIdFromIdHandlerToElement();

        if (!part.layouter.isEmpty()) {
            part.layouter.showTypeIcon(true);
        }
    }

    /**
     * Returns false when the part is not pasted; true means it was kept and its content was
     * processed. External parts stay references. Internal parts dropped into their own document
     * get a new id unless they are restored. Internal parts from another document become
     * references.
     */
    boolean processForPasting(@NotNull DlePasteContext pasteContext) {
        if (part.idHandler.isExternal()) {
            // A reference that is already present in the target document is rejected as a
            // duplicate and removed.
            if (pasteContext.documentContainsPart(part.getId())) {
                excludeAlreadyexistingWI(pasteContext);
                return false;
            }
            if (pasteContext.isFromSameDocument()) {
                //drag and drop on the same document
                part.cleanAditionalParamsAndCopyToElement();
            } else {
                if (!handleExternalWIFromAnotherDocument(pasteContext)) {
                    return false;
                }
            }
        } else {
            if (pasteContext.isFromSameDocument()) {
                // The part is restored only when its id is absent from the document and the id
                // generator reports it as initially referenced. Every other case gets a new work
                // item id.
                if (pasteContext.documentContainsPart(part.getId())
                    || !part.idGenerator.isInitiallyReferencedPart(part.getId())) {
                    //normal case
                    convertToNewWI(pasteContext);
                } else {
                    //just return it back
                    part.cleanAditionalParamsAndCopyToElement();
                    // Takes the restored part off the mediator's list of deleted parts.
                    pasteContext.getEventContext().getMediator().removeWorkItemFromDeleted(part);
                }
            } else {
                // An internal work item from another document that already exists here is rejected
                // the same way as a duplicate reference.
                if (pasteContext.documentContainsPart(part.getId())) {
                    excludeAlreadyexistingWI(pasteContext);
                    return false;
                }
                if (!convertToExternal(pasteContext)) {
                    return false;
                }
            }
        }
        // Checked again after the branches because convertToExternal can turn an internal part
        // into an external one.
        if (part.idHandler.isExternal()) {
            pasteContext.externalWorkItemAdded(part.idHandler.getWorkItemReference());
        }
        processContentForPasting(pasteContext);
    
        return true;
    }

    /**
     * The reference and external flag are set on the shared paste context only for the length of
     * the layouter call. The finally block resets them to null and false, even on an exception, so
     * the next pasted part does not see this part's values.
     */
    private void processContentForPasting(final @NotNull DlePasteContext pasteContext) {
        try {
            pasteContext.setCurrentObjectReference(part.idHandler.getWorkItemReference());
            pasteContext.setCurrentWorkItemExternal(part.idHandler.isExternal());
            part.layouter.processForPasting(pasteContext);
        } finally {
            pasteContext.setCurrentObjectReference(null);
            pasteContext.setCurrentWorkItemExternal(false);
        }
    }

    /**
     * Turns a work item pasted from another document into a reference. Without permission to
     * insert referenced work items, the part is removed and false is returned. The layout lookup
     * uses the type ids recorded at copy time. A part whose handler reports it as new skips the
     * project assignment and the conversion.
     */
    private boolean convertToExternal(@NotNull DlePasteContext pasteContext) {
        if (!pasteContext.getDlePermissions().canInsertReferencedWorkItems()) {
            pasteContext.addMessage(pasteContext.getEventContext().getUiContext()
                    .localization()
                    .getString("richtext.toolbar.markWI.paste.noPermissionToInsertReferencedWorkItems"));
            part.remove(); 
            return false;
        }
    
        String workItemTypeId = part.getIdHandler().getLayoutWorkItemType();
        String contentTypeId = part.getIdHandler().getLayoutContentType();
        int layoutIndex = pasteContext.getLayoutEditorProvider().getFirstLayoutForWorkItemType(workItemTypeId, contentTypeId, true);
        if (!part.getIdHandler().isNew()) {
            updateProjectIdForExternalWI(pasteContext);
            part.convertToExternal();
        }
        //creating a missing layout requires the manage document permission
        if (layoutIndex < 0 && !pasteContext.getDlePermissions().canManageDocument()) {
            pasteContext.addMessage(pasteContext.getEventContext().getUiContext()
                    .localization()
                    .getString("dle.workitem.paste.permission.manageDocument"));
            return false;
        }
        // A negative index means no layout exists for this pair of work item type and content
        // type, so one is created; otherwise the found index is reused.
        if (layoutIndex < 0) {
            createLayoutForPart(pasteContext);
        } else {
            //already exists, so, will only show it
            part.setLayoutIndex(layoutIndex);
        }
    
        part.cleanAditionalParamsAndCopyToElement();
        return true;
    }

    /**
     * Adds a localized message naming the part id, then removes the part from the pasted content.
     */
    private void excludeAlreadyexistingWI(final @NotNull DlePasteContext pasteContext) {
        pasteContext.addMessage(
                pasteContext.getEventContext().getUiContext()
                        .localization()
                        .getString("richtext.toolbar.markWI.paste.workItemsAlreadyExist", new String[]{part.getId()}));
        part.remove();
    }

    /**
     * Keeps an external reference pasted from another document, fitting it to this document's
     * layouts and project. When the stored revision is empty but a document revision was recorded
     * at copy time, that revision is used. For example, revision "" with document revision "42"
     * becomes "42". Always returns true.
     */
    private boolean handleExternalWIFromAnotherDocument(final @NotNull DlePasteContext pasteContext) {
        adjustLayout(pasteContext);
        updateProjectIdForExternalWI(pasteContext);
        String revison = part.getIdHandler().getRevision();
        String documentRevision = part.getIdHandler().getDocumentRevision();
        if (JSSharedUtil.isEmptyString(revison) && !JSSharedUtil.isEmptyString(documentRevision)) {
            part.getIdHandler().setRevision(documentRevision);
        }
        part.cleanAditionalParamsAndCopyToElement();
        return true;
    }

    /**
     * A project id from the handler's parameters wins; when it is null, the paste source's project
     * id is used.
     */
    private void updateProjectIdForExternalWI(final @NotNull DlePasteContext pasteContext) {
        String workItemProjectId = part.getIdHandler().getProjectIdFromParameters();
        if (workItemProjectId == null) {
            workItemProjectId = pasteContext.getFromProjectId();
        }
        part.getIdHandler().setProjectId(workItemProjectId);
    }

    /**
     * Only pastes from another document need a layout lookup. After the generator gives the
     * handler a new id, the element's title attribute and its "id" field text are set to that id,
     * and the mediator is told a part was created. Always returns true.
     */
    private boolean convertToNewWI(final @NotNull DlePasteContext pasteContext) {
        if (!pasteContext.isFromSameDocument()) {
            adjustLayout(pasteContext);
        }
        part.idGenerator.convertToNewWorkItem(part.idHandler);
        part.cleanAditionalParamsAndCopyToElement();
        part.getElement().setAttribute("title", part.idHandler.getId());
        part.updateFieldPlainText("id", part.idHandler.getId());
        
        pasteContext.getEventContext().getMediator().partCreated(part);
        return true;
    }

    /**
     * Looks up the first layout for the recorded work item type and content type. If one is found,
     * the part points at it and gets a new layouter built from that layout, its element and its id
     * handler; otherwise a layout is created.
     */
    private void adjustLayout(final @NotNull DlePasteContext pasteContext) {
        String workItemTypeId = part.getIdHandler().getLayoutWorkItemType();
        String contentTypeId = part.getIdHandler().getLayoutContentType();
        int layoutIndex = pasteContext.getLayoutEditorProvider().getFirstLayoutForWorkItemType(
                workItemTypeId, contentTypeId, true);
        if (layoutIndex < 0) {
            createLayoutForPart(pasteContext);
        } else {
            part.setLayoutIndex(layoutIndex);
            WorkItemLayout layout = pasteContext.getLayoutEditorProvider().getLayout(layoutIndex);
            part.layouter = DlePartFactory.createWorkItemLayouterImpl(
                    layout, part.getElement(), part.getIdHandler());
        }
    }

    /**
     * Builds a hidden layout for a work item type that has no layout yet. The content type
     * defaults to DESCRIPTION when the handler holds no content type id.
     */
    private void createLayoutForPart(final @NotNull DlePasteContext pasteContext) {
        LayoutContentType contentType = LayoutContentType.DESCRIPTION;
        String contentTypeId = part.getIdHandler().getLayoutContentType();
        if (contentTypeId != null) {
            contentType = LayoutContentType.byId(contentTypeId);
        }
        
        DleLayoutsModel layoutsModel = pasteContext.getEventContext().getModel().getLayoutsModel();
        LayoutEditorProvider layoutsEditorProvider = layoutsModel.getLayoutsEditorProvider();
        // The part's index is set to the current layout count before the layout is added. For
        // example, with 3 layouts at indices 0 to 2, the part gets index 3.
        part.setLayoutIndex(layoutsEditorProvider.getLayoutsCount());
        
        String workItemTypeId = part.getIdHandler().getLayoutWorkItemType();
        // The type option starts out built only from the type id; the project's own option
        // replaces it below when one matches.
        JSModuleRenderingLayout layout = new JSModuleRenderingLayout(workItemTypeId, new JSEnumOption(workItemTypeId, workItemTypeId, null), contentType.getId());
        layout.setLayouter(layoutsEditorProvider.getLayouter(contentType.getId()));
        
        List<JSEnumOption> types = layoutsModel.getData().types;
        boolean projectContainsType = false;
        // Linear search over the project's types by id; the first match supplies both the type and
        // the label.
        for (JSEnumOption type : types) {
            if (type.id.equals(workItemTypeId)) {
                projectContainsType = true;
                layout.setType(type);
                layout.setLabel(type.getLabel());
                break;
            }
        }
    
        // A type missing from the project is flagged, and if it has no icon URL it gets the
        // generic icon path.
        if (!projectContainsType) {
            layout.setTypeNotInProject(true);
            if (layout.type.iconURL == null) {
                //show generic icon if type is no longer in project
                layout.type.iconURL="/cydevia/ria/images/enums/type_generic.gif";
            }
        }
    
        layout.setHidden(true);
        layoutsEditorProvider.addLayout(layout);
    }

}
