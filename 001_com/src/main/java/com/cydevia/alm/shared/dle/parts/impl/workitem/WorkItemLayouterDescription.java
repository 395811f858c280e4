/*
 * Lays out a work item whose only editable content is its description. Non-editable pieces (fields
 * at start, referenced comments, fields at end) are rendered around the description. Nearly every
 * content operation is handed to a WorkItemLayouterWithDescriptionDelegate: emptiness checks,
 * pasting, appending, moving content, cursor fixing, persisting, merging and title derivation.
 * Most entry points that change or compare content call cleanUp first. cleanUp reorders the type
 * icon, top panel container and field elements inside the layouter element, so the delegate always
 * works on the same child order. Merging requires the other layouters to be of this class so that
 * their delegates can be paired.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.WorkItemPartCursorMover;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtStart;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayouterDescription extends WorkItemLayouterNormalBase implements WorkItemLayouterWithDescription {

    /**
     * Holds all description logic for this layouter. It is created once per instance, after the
     * superclass constructor has run, and every description-related method below goes through it.
     */
    @NotNull
    private final WorkItemLayouterWithDescriptionDelegate descriptionDelegate = new WorkItemLayouterWithDescriptionDelegate(this);

    public WorkItemLayouterDescription(@NotNull HtmlElement layouterElement,
                                       @NotNull DocumentWorkItemElementIdHandler idHandler,
                                       @NotNull WorkItemLayout layout) {
        super(layouterElement, idHandler, layout);
    }


    @Override
    protected void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, boolean withNotEdiableContent) {
        // With withNotEdiableContent false, only the description is rendered. With true, the order
        // is fields at start, description, referenced comments, fields at end.
        if (withNotEdiableContent) {
            renderFieldsAtStart(builder, context);
        }
        renderDescription(builder, context);
        if (withNotEdiableContent) {
            renderReferencedComments(builder, context);
            renderFieldsAtEnd(builder, context);
        }

    }


    @Override
    public boolean isEmpty() {
        // Only the description decides emptiness, so a work item with filled fields or referenced
        // comments but no description text counts as empty.
        return descriptionDelegate.isDescriptionEmpty();
    }

    @Override
    public boolean isDescriptionEmpty() {
        return descriptionDelegate.isDescriptionEmpty();
    }

    @Override
    public void cleanUp() {
        // The top panel must be placed before fields-at-start, because the target index for
        // fields-at-start depends on whether a top panel container exists.
        moveTypeIconToRightPlace();
        moveTopPanelContainerToRightPlace();
        moveFieldsAtStartElementToRightPlace();
        moveFieldsAtEndElementToRightPlace();
        descriptionDelegate.cleanUp();
    }

    private void moveTopPanelContainerToRightPlace() {
        HtmlNode topContainer = element.findDescendant(WorkItemTopPanelContainer.TOP_PANEL_CONTAINER_SELECTOR);

        // Inserts only when the container is not already the child at index 1, so repeated cleanUp
        // calls leave a correct layout untouched.
        if (topContainer != null && topContainer != element.getChild(1)) {
            element.insertChild(1, topContainer);
        }
    }

    protected void moveFieldsAtStartElementToRightPlace() {
        HtmlNode fieldsAtStartElement = element.findDescendant(FieldsAtStart.SELECTOR);
        HtmlNode topContainer = element.findDescendant(WorkItemTopPanelContainer.TOP_PANEL_CONTAINER_SELECTOR);

        // With a top panel container present, fields-at-start goes to index 2, right after it.
        // Without one it goes to index 1. As with the top panel, nothing moves if the element
        // already sits there.
        int child = topContainer != null ? 2 : 1;

        if (fieldsAtStartElement != null && fieldsAtStartElement != element.getChild(child)) {
            element.insertChild(child, fieldsAtStartElement);
        }
    }

    @Override
    public void processForPasting(@NotNull DlePasteContext pasteContext) {
        // Cleans up first so the delegate prepares pasted content from the normalized child order.
        cleanUp();
        descriptionDelegate.processForPasting(pasteContext);
    }

    @Override
    public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
        descriptionDelegate.processForWorkItemOverwrite(overwriteContext);
    }

    @Override
    public final void append(@NotNull StrictList<RichTextNode> content) {
        cleanUp();
        descriptionDelegate.append(content);
    }

    @Override
    public void moveContentToPart(@NotNull EditablePart newPart, @NotNull UiContext context) {
        cleanUp();
        descriptionDelegate.moveContentToPart(newPart, context);

    }

    @Override
    @NotNull
    public PartCursorFixer fixCursor() {
        // Caret positions at the start or end of the part snap to the bounds of the description.
        // Positions in the middle are returned unchanged.
        return new PartCursorFixer() {
            @NotNull
            @Override
            public HtmlRangePoint atStart() {
                return descriptionDelegate.fixCursorAtStartOfDescription();
            }

            @NotNull
            @Override
            public HtmlRangePoint inTheMiddle(@NotNull HtmlRangePoint currentPoint) {
                return currentPoint;
            }

            @NotNull
            @Override
            public HtmlRangePoint atEnd() {
                return descriptionDelegate.fixCursorAtEndOfDescription();
            }
        };
    }

    @NotNull
    @Override
    public WorkItemPartCursorMover moveCursor(@NotNull DleEventContext eventContext) {
        return new WorkItemPartCursorMover(eventContext, fixCursor());
    }

    @Override
    @Nullable
    public HtmlRangePoint fixCursorMoving(@NotNull HtmlRangePoint caret, @NotNull HtmlEvent event) {
        return null;
    }

    @Override
    @NotNull
    public PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange range, @NotNull WorkItemPart part, @NotNull DleModel model) {
        return new WorkItemLayouterDescriptionKeyDownHandler(event, range, part, model, this);
    }

    @Override
    public void persistWorkItemFields(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context) {
        cleanUp();
        descriptionDelegate.persistDescription(workItem, context);
    }

    @Override
    @Nullable
    public HtmlNode getNodeBeforeDescription() {
        // Called first so that the fieldsAtStart field is set before it is read. The node returned
        // is, in order of preference, the fields-at-start element, the top panel element, or the
        // type icon element.
        initFieldsAtStart();
        if (fieldsAtStart != null && fieldsAtStart.getElement() != null) {
            HtmlElement fieldsElement = fieldsAtStart.getElement();
            if (fieldsElement != null) {
                return fieldsElement;
            }
        }
        HtmlElement topPanelElement = getTopPanelElement();
        if (topPanelElement != null) {
            return topPanelElement;
        }
        return getTypeIconElement();
    }

    @Override
    @Nullable
    public HtmlNode getNodeAfterDescription() {
        return getFieldsAtEndElement();
    }

    @NotNull
    @Override
    public HtmlRange getContentRange() {
        return descriptionDelegate.getDescriptionRange();
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        // Both simple formatting and remove-formatting are confined to a single range, the
        // description, so fields and other non-editable content are never reformatted.
        return new ImmutableStrictList<HtmlRange>(descriptionDelegate.getDescriptionRange());
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        return new ImmutableStrictList<HtmlRange>(descriptionDelegate.getDescriptionRange());
    }

    @NotNull
    @Override
    public HtmlRange insertElementContentAtCursor(@NotNull HtmlRange range, @NotNull HtmlElement contentForPaste) {
        // Only the children of contentForPaste are inserted at the cursor, not the wrapper element
        // itself.
        return HtmlUtils.insertNodesAtCursor(range, contentForPaste.getChildNodes());
    }

    @Override
    public boolean isMergeable(@NotNull RichTextMergeContext context, @NotNull WorkItemLayouter originalPartLayouter, @NotNull WorkItemLayouter serverPartLayouter) {
        // Returns false unless both the original and the server layouters are description
        // layouters, since their delegates are needed for the comparison.
        if (!(originalPartLayouter instanceof WorkItemLayouterDescription) || !(serverPartLayouter instanceof WorkItemLayouterDescription)) {
            return false;
        }

        WorkItemLayouterDescription originalLayouter = (WorkItemLayouterDescription) originalPartLayouter;
        WorkItemLayouterDescription serverLayouter = (WorkItemLayouterDescription) serverPartLayouter;

        // All three layouters are cleaned up so the delegates compare content in the same
        // normalized child order.
        cleanUp();

        originalLayouter.cleanUp();

        serverLayouter.cleanUp();
        return descriptionDelegate.isMergeable(context, originalLayouter.descriptionDelegate, serverLayouter.descriptionDelegate);
    }

    @Override
    public boolean merge(@NotNull RichTextMergeContext context, @NotNull WorkItemLayouter originalPartLayouter, @NotNull WorkItemLayouter clientPartLayouter) {
        // As in isMergeable, both other layouters must be description layouters. Once that holds,
        // the method reports true after the delegate merge.
        if (!(originalPartLayouter instanceof WorkItemLayouterDescription) || !(clientPartLayouter instanceof WorkItemLayouterDescription)) {
            return false;
        }
        WorkItemLayouterDescription originalLayouter = (WorkItemLayouterDescription) originalPartLayouter;
        WorkItemLayouterDescription clientLayouter = (WorkItemLayouterDescription) clientPartLayouter;
        cleanUp();

        originalLayouter.cleanUp();

        clientLayouter.cleanUp();

        descriptionDelegate.merge(context, originalLayouter.descriptionDelegate, clientLayouter.descriptionDelegate);

        return true;
    }

    @NotNull
    @Override
    public String getTocLabel() {
        // When the layout has a title field element, the label comes from getTocLabelLazyLoad.
        // Otherwise it is derived from the description.
        HtmlElement fieldElement = findFieldElement("title");
        if (fieldElement != null) {
            return getTocLabelLazyLoad();
        }
        return descriptionDelegate.getDerivedTitleFromDescription();
    }

    @NotNull
    @Override
    public String getTitleOrDerivedTitle() {
        // Unlike getTocLabel, this always uses the title derived from the description, even when a
        // title field exists.
        return descriptionDelegate.getDerivedTitleFromDescription();
    }

    @Override
    public void applyTemplate(@NotNull WorkItemLayoutResolver layouterResolver) {
        // The template is applied only when the description is empty, so existing description text
        // is never overwritten. The template description HTML comes from the layout resolved for
        // the id handler's layout and goes into the description range.
        if (isEmpty()) {
            WorkItemLayout layout = layouterResolver.getLayout(idHandler.getLayout());
            applyValueFromTemplate(layout.getTemplateDescriptionHtml(), getContentRange());
        }
    }
}
