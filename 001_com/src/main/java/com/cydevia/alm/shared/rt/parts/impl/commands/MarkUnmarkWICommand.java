/*
 * Turns selected content into a work item part, or turns a single work item part back into normal
 * content. prepare picks the parts. A part given to the constructor takes priority over the
 * selection. A cursor inside one part, or a selection spanning one part, goes through a
 * single-part check. A wider selection must consist entirely of NormalPart instances. The chosen
 * parts go into a shared list and are registered for removal. execute creates a child undoable
 * command from the mediator, then merges several parts into one new work item part or marks or
 * unmarks the single part. undo and redo delegate to that child command.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DleEditablePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.toolbar.DleMarkWorkItemButton;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.CaptionPart;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;

import org.jetbrains.annotations.NotNull;

public class MarkUnmarkWICommand implements CommonHybridCommand {

    @NotNull
    private final DleModel model;

    private final int selectedLayout;
    /**
     * Filled by prepare and read by execute. A prepare that returns true leaves at least one
     * entry, which the single-part branch of execute needs when it reads index 0.
     */
    private final StrictListImpl<DleEditablePart> parts = new StrictListImpl<DleEditablePart>();

    /**
     * Created at the start of execute; undo and redo use it, so they need execute to have run.
     */
    private CommonUndoableCommand childCommand;

    /**
     * When set, prepare ignores the selection and checks only this part.
     */
    private CommonRichTextPart preprocessedSinglePart;

    public MarkUnmarkWICommand(@NotNull DleModel model, int selectedLayout) {
        this.model = model;
        this.selectedLayout = selectedLayout;
    }

    public MarkUnmarkWICommand(@NotNull DleModel model, int selectedLayout, CommonRichTextPart preprocessedSinglePart) {
        this(model, selectedLayout);
        this.preprocessedSinglePart = preprocessedSinglePart;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        CommonSelectionWithParts selection = transaction.getEventContext().getSelection();

        if (preprocessedSinglePart != null) {
            return prepareForOne(preprocessedSinglePart, transaction);

        } else if (selection instanceof SelectionInsideEditablePart) {
            return prepareForOne(((SelectionInsideEditablePart) selection).getPart(), transaction);

        } else if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
            // A selection covering exactly one part is handled like a cursor inside that part.
            if (selectionOfParts.isOnlyOne()) {
                return prepareForOne(selectionOfParts.getStartPart(), transaction);
            } else {
                return prepareForMany(selectionOfParts, transaction);
            }
        }

        return false;
    }

    /**
     * Records the part and registers it for removal only when
     * DleMarkWorkItemButton.canBeExecutedOnPart allows it. Otherwise nothing is added and prepare
     * returns false.
     */
    private boolean prepareForOne(@NotNull CommonRichTextPart part, @NotNull CommonPrepareCommandTransaction transaction) {
        if (DleMarkWorkItemButton.canBeExecutedOnPart(part)) {
            parts.add((DleEditablePart) part);
            transaction.partForRemove(part);
            return true;
        }

        return false;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        DleEventContext dleEventContext = (DleEventContext) transaction.getEventContext();
        childCommand = dleEventContext.getMediator().createUndoableCommand();

        // More than one entry means a multi-part selection was accepted, and those parts are
        // merged. With one entry, a NormalPart is marked and a WorkItemPart is unmarked. Any other
        // part type is left unchanged.
        if (parts.size() > 1) {
            executeOnMany(transaction);
        } else {
            CommonRichTextPart part = parts.get(0);
            if (part instanceof NormalPart) {
                mark((NormalPart) part, transaction);
            } else if (part instanceof WorkItemPart) {
                WorkItemPart workItemPart = (WorkItemPart) part;
                workItemPart.unmark(transaction);
            }
        }
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        childCommand.undo(context);
    }

    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        childCommand.redo(context);
    }

    /**
     * Creates a work item part directly before the normal part, using the chosen layout and the
     * model's document reference. It then moves the content across, applies the layout template,
     * puts the cursor where marking leaves it, shows the type icon and decoration, and reports the
     * new part as created.
     */
    protected void mark(@NotNull NormalPart part, @NotNull CommonCommandTransaction transaction) {
        DleEventContext eventContext = (DleEventContext) transaction.getEventContext();

        WorkItemPart workItemPart = eventContext.getParts().createBefore(part).workItem(selectedLayout, eventContext.getUiContext(), model.getDocumentReference());

        // A CaptionPart hands over only its caption paragraph and is not removed here; any other
        // part gives up all its content and then removes itself.
        if (part instanceof CaptionPart) {
            ((CaptionPart) part).moveCaptionPToPart(workItemPart, part.getElement());

        } else {
            part.moveContentToPart(workItemPart, eventContext.getUiContext());
            part.remove();
        }

        workItemPart.applyTemplate(model.getLayoutsModel().getLayoutResolver());
        workItemPart.getSelectionHelper().moveCursor(eventContext).toPositionAfterMarking();
        model.getContentModel().showTypeIconAndDecoration(workItemPart);

        transaction.partCreated(workItemPart);
    }

    /**
     * A part that is not a NormalPart clears the list and its visit returns false, so the result
     * is true only if the list is non-empty after the visit. Parts already passed to partForRemove
     * stay registered on the transaction.
     */
    private boolean prepareForMany(@NotNull SelectionOfParts selection, @NotNull final CommonPrepareCommandTransaction transaction) {
        selection.visitSelectedParts(new PartVisitor<CommonRichTextPart>() {
            @Override
            public boolean visit(@NotNull CommonRichTextPart part) {
                if (part instanceof NormalPart) {
                    parts.add((DleEditablePart) part);
                    transaction.partForRemove(part);
                    return true;
                }
                parts.clear();
                return false;
            }
        });
        return !parts.isEmpty();
    }

    private void executeOnMany(@NotNull CommonCommandTransaction transaction) {
        DleEventContext eventContext = (DleEventContext) transaction.getEventContext();

        // The new work item is placed before the first selected part, so the merged content
        // appears where the selection began.
        WorkItemPart workItemPart = eventContext.getParts().createBefore(parts.get(0)).workItem(selectedLayout, eventContext.getUiContext(), model.getDocumentReference());

        moveContentFromParts(eventContext, workItemPart);

        workItemPart.applyTemplate(model.getLayoutsModel().getLayoutResolver());
        workItemPart.getSelectionHelper().moveCursor(eventContext).toPositionAfterMarking();
        model.getContentModel().showTypeIconAndDecoration(workItemPart);

        transaction.partCreated(workItemPart);
    }

    /**
     * Moves each part's content, in list order, into the work item part, and throws
     * IllegalStateException for a work item or heading part. A br is appended between two
     * consecutive plain paragraphs (ParagraphPart but not CaptionPart). For example, paragraphs A
     * and B followed by caption C give A, br, B, C.
     */
    private void moveContentFromParts(@NotNull DleEventContext eventContext, @NotNull WorkItemPart workItemPart) {
        boolean wasParagraph = false;
        for (DleEditablePart part : parts) {
            if (part instanceof WorkItemOrHeadingPart) {
                throw new IllegalStateException("Part: " + part);
            }

            boolean isParagraph = part instanceof ParagraphPart && !(part instanceof CaptionPart);
            if (wasParagraph && isParagraph) {
                appendBr(workItemPart);
            }
            wasParagraph = isParagraph;

            if (part instanceof CaptionPart) {
                ((CaptionPart) part).moveCaptionPToPart(workItemPart, part.getElement());

            } else {
                part.moveContentToPart(workItemPart, eventContext.getUiContext());
                part.remove();
            }
        }
    }

    private void appendBr(@NotNull WorkItemPart workItemPart) {
        // Builds a br from the work item part's own element and appends it as a single rich text
        // node.
        RichTextNodeFactory factory = new RichTextNodeFactory(null);
        HtmlElement br = workItemPart.getElement().createNewElement().br();
        workItemPart.append(new StrictListImpl<RichTextNode>(new RichTextNode[] { factory.createFor(br) }));
    }
}
