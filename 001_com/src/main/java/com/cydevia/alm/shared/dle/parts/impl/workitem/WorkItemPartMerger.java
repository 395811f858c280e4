/*
 * Compares and merges one work item part when a document that was also changed elsewhere is saved.
 * It works with three versions, original, current server and client, and this part holds the
 * result. Id handlers are compared as strings. Content is rendered and compared only when the work
 * item's current revision is newer than the original document's revision. External work items are
 * not content-merged. Rendering uses editor contexts built from the persist context's original or
 * current document.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

/**
 * One part merger per part
 */
public class WorkItemPartMerger {

    @NotNull
    private final WorkItemPart part;

    public WorkItemPartMerger(@NotNull WorkItemPart part) {
        this.part = part;
    }

   /**
    * Different id handler strings mean different parts. When the work item has a newer revision,
    * this part's original rendering is compared with the other part's current rendering; otherwise
    * matching handlers are enough. A part that is not a work item part is never the same.
    */
   boolean isSame(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart currentPart) {
       if (currentPart instanceof WorkItemPart) {
           WorkItemPart current = (WorkItemPart) currentPart;
           if (!part.getIdHandler().toString().equals(current.getIdHandler().toString())) {
               return false;
           }

           if (isNewerRevision(context.current)) {
               //need to compare content
               String thisRendered = renderedEditableContent(context.original, part, false);
               String currentRendered = renderedEditableContent(context.current, current, true);
               return JSSharedUtil.areEqual(thisRendered, currentRendered);
           }
           return true;
       }
       return false;
   }

    /**
     * Two work item parts whose elements share an id count as a content-only change.
     */
    public boolean isOnlyContentOfWorkItemChanged(@NotNull DlePart originalPart) {
        if (originalPart instanceof WorkItemPart) {
            return part.getElement().getId().equals(originalPart.getElement().getId());
        }
        return false;
    }

    /**
     * Requires both parts to be work item parts whose id matches this part's id. A content
     * conflict found by the layouter is recorded in the persist report for this work item, yet
     * true is still returned, so a conflict does not stop the merge.
     */
    boolean isMergeable(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart,
            @NotNull CommonRichTextPart serverPart) {
        if (originalPart instanceof WorkItemPart && serverPart instanceof WorkItemPart
                && part.getId().equals(serverPart.getId())) {
            if (((WorkItemPart) originalPart).getIdHandler().isExternal()) {
                //do not check for external WI
                return true;
            } else {
                if (isNewerRevision(context.current)) {
                    //if revision numbers are not different then the real ones,
                    // we do not need to render and compare
                    // because viewHtml must be the same.
                    insertRenderedEditableContent(context.original, (WorkItemPart) originalPart, false);
                    insertRenderedEditableContent(context.current, (WorkItemPart) serverPart, true);
                    boolean isContentMergeable = part.layouter.isMergeable(context,
                            ((WorkItemPart) originalPart).layouter, ((WorkItemPart) serverPart).layouter);
                    if(!isContentMergeable) {
                        context.current.dle().getPersistContext().getReport().addWIwithConflict(part.idHandler.getWorkItemReference());
                    }                    
                }
                return true;
            }
        }
        return false;
    }

    void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart,
            @NotNull CommonRichTextPart clientPart) {
        // All three ids must match and both other parts must be work item parts; otherwise an
        // IllegalArgumentException is thrown.
        if (!part.getId().equals(originalPart.getId()) || !part.getId().equals(clientPart.getId())) {
            throw new IllegalArgumentException("Ids are different");
        }
        if (!(originalPart instanceof WorkItemPart) || !(clientPart instanceof WorkItemPart)) {
            throw new IllegalArgumentException("Invalid type of part");
        }

        mergeImpl(context, (WorkItemPart) originalPart, (WorkItemPart) clientPart);
    }

    private void mergeImpl(@NotNull RichTextMergeContext context, @NotNull WorkItemPart originalPart,
            @NotNull WorkItemPart clientPart) {
        //merge result will be put into "part"

        part.getIdHandler().mergeFrom(originalPart.getIdHandler(), clientPart.getIdHandler());
        // The id handler is merged even for external work items; only the content merge is skipped
        // for them.
        if (clientPart.getIdHandler().isExternal()) {
            return;
        }

        // This part gets the current rendering and the original part gets the original rendering,
        // so the layouter merges like-for-like content. When it reports true, the merged children
        // go to the client part.
        insertRenderedEditableContent(context.current, part, true);
        insertRenderedEditableContent(context.original, originalPart, false);
        if (part.layouter.merge(context, originalPart.layouter, clientPart.layouter)) {
            moveContentTo(clientPart);
        }
    }

    /**
     * The client element's children are cleared and replaced by this part's children, then the
     * client's layouter is reset.
     */
    private void moveContentTo(@NotNull WorkItemPart clientPart) {
        //move merged content to the client part
        clientPart.getElement().getChildNodes().clear();
        clientPart.getElement().getChildNodes().addAll(part.getElement().getChildNodes().toArrayList());
        clientPart.layouter.reset();
    }

    @NotNull
    public static RichTextRenderingContext createContextForEditor(@NotNull RichTextRenderingContext context,
            @NotNull DocumentReference documentReference) {

        // Creates an editor-target context for the given document that shares the source context's
        // field renderer and persist context.
        RichTextRenderingContext contextForEditor = new RichTextRenderingContext(context.getUiContext(),
                RichTextRenderTarget.EDITOR)
                .setMainObjectReference(documentReference);
        contextForEditor.dle().setFieldRenderer(context.dle().getFieldRenderer());
        contextForEditor.dle().setPersistContext(context.dle().getPersistContext());
        return contextForEditor;
    }

    private boolean isNewerRevision(@NotNull RichTextRenderingContext context) {
        DlePersistContext persistContext = ObjectUtils.notNull(context.dle().getPersistContext());
        DocumentWorkItemElementIdHandler idHandler = part.idHandler;
        return isNewerRevision(persistContext, idHandler);
    }

    /**
     * Checks whether the current revision of the work item is newer than the revision of the original document.
     * If the revisions are missing or cannot be compared, the current revision is assumed to be newer.
     */
    public static boolean isNewerRevision(DlePersistContext persistContext, DocumentWorkItemElementIdHandler idHandler) {
        String originalRevision = persistContext.getOriginalDocument().getReference().actualRevision();
        String currentRevision = idHandler.getWorkItemReference().getCurrent(
                persistContext.getTransaction()).getReference().actualRevision();
        // Revisions are compared as numbers. For example, original "5" and current "7" give true,
        // while "7" and "7" give false. A null or non-numeric value such as "abc" ends in true.
        if (originalRevision != null && currentRevision != null) {
            try {
                if (Long.parseLong(originalRevision) < Long.parseLong(currentRevision)) {
                    return true;
                }
                return false;
            } catch (NumberFormatException e) {
                //could not compare
            }
        }
        return true;
    }

    @NotNull
    public static RichTextRenderingContext createRenderingContext(@NotNull RichTextRenderingContext context,
            boolean current) {
        DlePersistContext persistContext = context.dle().getPersistContext();
        // When current is true, the persist context's current document is used; otherwise the
        // original one.
        Document document = current ? persistContext.getCurrentDocument() : persistContext.getOriginalDocument();
        return createContextForEditor(context, document.getReference());
    }

    @NotNull
    private static String renderedEditableContent(@NotNull RichTextRenderingContext context,
            @NotNull WorkItemPart part, boolean current) {
        RichTextRenderingContext contextForEditor = createRenderingContext(context, current);

        // Renders only the editable content, into a builder chosen by the editor render target.
        HtmlBuilder builder = contextForEditor.getRenderTarget().selectBuilderTarget(contextForEditor.getUiContext()
                .createHtmlBuilderFor());
        part.layouter.renderEditableContentOnly(builder, contextForEditor);
        return builder.toString();
    }

    private static void insertRenderedEditableContent(@NotNull RichTextRenderingContext context,
            @NotNull WorkItemPart part, boolean current) {
        //renders the editable content and replaces the part's content with it
        String html = renderedEditableContent(context, part, current);
        StrictList<HtmlNode> nodes = context.dle().getPersistContext().getTransaction().documents()
                .parseHtmlFragment(html);
        // The fragment must parse to exactly one node, the wrapper element whose children replace
        // the part's children. Any other count, including zero, throws an IllegalStateException
        // that reports the size.
        if (nodes.size() != 1) {
            throw new IllegalStateException("size: " + nodes.size());
        }
        HtmlElement element = nodes.get(0).asElement();

        part.getElement().getChildNodes().clear();
        part.getElement().getChildNodes().addAll(element.getChildNodes().toArrayList());
        part.layouter.reset();
    }


}
