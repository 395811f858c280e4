/*
 * Supplies the image context actions for the document editor. On top of the inherited image
 * actions, it always turns on fit-to-width. It also offers an edit action when an image's source
 * resolves to a diagram. The diagram is looked up first among the document's attachments and then
 * among the attachments of the work item that holds the image.
 */
package com.cydevia.alm.shared.dle.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.actions.DleDiagramActionProvider;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.sidebar.attachments.DleAttachmentsSidebar;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.DiagramActionProvider;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.rt.contextactions.EditImageAction;
import com.cydevia.alm.shared.rt.contextactions.ElementActionsProvider;
import com.cydevia.alm.shared.rt.contextactions.ImageActionsProviderImpl;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.ui.shared.diagrams.Diagram;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleImageActionsProvider extends ImageActionsProviderImpl {

    @NotNull
    private final DleModel model;

    public DleImageActionsProvider(@NotNull ContextActionsManager manager, UiContext context, DleModel model) {
        super(manager, context, model);
        this.model = model;
    }

    @Override
    protected boolean addFitToWidthAction() {
        // Fit-to-width is offered for every image in this editor.
        return true;
    }

    @Override
    @Nullable
    protected ElementActionsProvider.ElementAction getDiagramAction(@NotNull HtmlElement element, @NotNull CommonEventContextWithParts eventContext) {
        DleAttachmentsSidebar sidebar = model.getSidebarModel().getAttachmentsSidebar();
        // The first lookup uses the document's own attachments and document reference. A null
        // result means the image source did not resolve to a diagram there.
        Diagram diagram = Diagram.fromImageUrl(context, element.getAttribute().src(), sidebar.getDelegate().getAttachments(), model.getDocumentReference());
        if (diagram == null) {
            CommonRichTextPart part = eventContext.getParts().getPartFor(element);
            // Only an image inside a work item part gets a second lookup. That lookup uses the
            // work item's attachments and its work item reference in place of the document
            // reference.
            if (part instanceof WorkItemPart) {
                WorkItemReference wiReference = ((WorkItemPart) part).getIdHandler().getWorkItemReference();
                Attachments workItemAttachments = sidebar.getDelegate().getWIAttachments(wiReference);
                diagram = Diagram.fromImageUrl(context, element.getAttribute().src(), workItemAttachments, wiReference);
            }
        }
        if (diagram != null) {
            DiagramActionProvider updateDiagramAction = new DleDiagramActionProvider(model);
            return new EditImageAction<>(eventContext.getNodeReference(element), element, diagram, context, updateDiagramAction);
        }
        // When neither lookup finds a diagram, the image gets no edit action.
        return null;
    }

}
