/*
 * Deletes whatever a selection across several parts covers. The constructor sorts the visited
 * parts: the first and last go to partsToChange, partsToRemove or a merge, and the parts in
 * between are removed. A partly selected simple last part is either merged with a partly selected
 * first part or trimmed by its own range. prepare registers all of this with the transaction, and
 * the merge command is prepared too. execute trims the last part, then the first, removes the
 * whole parts, and then places the caret.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.list.MergeListsCommand;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes the parts covered by a multi-part selection; partially selected first and last parts
 * are trimmed and, where possible, merged.
 */
public class RemoveSelectedPartsCommand implements CommonCommand {
    /**
     * Index 0 always goes to processFirstPart. The last index goes to processLastPart only when
     * size > 1, so a single part is handled as the first part. For example, 4 parts give first,
     * remove, remove, last.
     */
    public RemoveSelectedPartsCommand(@NotNull final SelectionOfParts selection) {
        this.selection = selection;
        StrictListImpl<CommonRichTextPart> parts = collectParts(selection);

        int size = parts.size();
        for (int i = 0; i < size; i++) {
            final CommonRichTextPart part = parts.get(i);
            if (i == 0) {
                processFirstPart(part);
            } else if ((size > 1) && (i + 1 == size)) {
                processLastPart(part);
            } else {
                partsToRemove.add(part);
            }
        }
    }

    @NotNull
    private final SelectionOfParts selection;

    @NotNull
    private final StrictListImpl<CommonRichTextPart> partsToChange = new StrictListImpl<CommonRichTextPart>();
    @NotNull
    private final StrictListImpl<CommonRichTextPart> partsToRemove = new StrictListImpl<CommonRichTextPart>();

    /**
     * Stays null unless both ends are partly selected parts of a matching kind.
     */
    private CommonCommand mergeCommand;

    /**
     * Set only when the first part is a partly selected simple part; processLastPart reads it to
     * decide whether to merge.
     */
    private CommonRichTextPart partialySelectedFirstPart;
    private HtmlRange rangeForDeleteFromLastPart;

    /** Nullable */
    private CommonRichTextPart partForCursor;

    /**
     * A partly selected simple part is kept and trimmed later. Otherwise the whole part is removed
     * and the caret is aimed at the following part.
     */
    private void processFirstPart(@NotNull final CommonRichTextPart part) {
        if (isPartialySeletedSimplePart(part)) {
            partsToChange.add(part);
            partialySelectedFirstPart = part;
        } else {
            partsToRemove.add(part);
            partForCursor = part.getNextPart();
        }
    }

    /**
     * A null part fails both instanceof checks and returns false.
     */
    private boolean isSimplePartWithoutStructure(@Nullable final CommonRichTextPart part) {
        if (part instanceof ParagraphPart || part instanceof RpeHeadingPart) {
            return true;
        }
        return false;
    }

    /**
     * Paragraph or heading pairs merge through MergeEditableAndSimplePartCommand, and pairs of
     * lists merge through MergeListsCommand. If the first part was not partly selected, the field
     * is null and the last part is only trimmed. Every partial case records the part of the
     * selection inside this part and clears the caret target.
     */
    private void processLastPart(@NotNull final CommonRichTextPart lastPart) {
        if (isPartialySeletedSimplePart(lastPart)) {
            if (isSimplePartWithoutStructure(partialySelectedFirstPart) && isSimplePartWithoutStructure(lastPart)) {
                mergeCommand = new MergeEditableAndSimplePartCommand((EditablePart) partialySelectedFirstPart, (SimplePart) lastPart);
            } else  if ((partialySelectedFirstPart instanceof ListPart) && (lastPart instanceof ListPart)) {
                mergeCommand = new MergeListsCommand(partialySelectedFirstPart.getElement(), lastPart.getElement(), (ListPart)partialySelectedFirstPart, (ListPart)lastPart);
            } else {
                partsToChange.add(lastPart);
            }

            rangeForDeleteFromLastPart = selection.getRange().intersect(HtmlRange.createForNodeContents(lastPart.getElement()));
            partForCursor = null;
        } else {
            partsToRemove.add(lastPart);
            partForCursor = lastPart.getNextPart();
        }
    }

    /**
     * A non-simple part never counts as partly selected, and a simple part counts only if its
     * whole content is not inside the selection.
     */
    private boolean isPartialySeletedSimplePart(@NotNull final CommonRichTextPart part) {
        if (part instanceof SimplePart) {
            final SimplePart simplePart =  (SimplePart)part;

            return (!simplePart.getSelectionHelper().isWholeContentInside(selection.getRange(), null));
        }
        return false;
    }

    @NotNull
    private StrictListImpl<CommonRichTextPart> collectParts(@NotNull final SelectionOfParts selection) {
        final StrictListImpl<CommonRichTextPart> parts = new StrictListImpl<CommonRichTextPart>();
        selection.visitSelectedParts(new PartVisitor<CommonRichTextPart>() {
            @Override
            public boolean visit(@NotNull CommonRichTextPart part) {
                parts.add(part);
                return true;
            }
        });
        return parts;
    }

    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        for (CommonRichTextPart part : partsToChange) {
            transaction.partForChange(part);
        }
        for (CommonRichTextPart part : partsToRemove) {
            transaction.partForRemove(part);
        }

        if (mergeCommand != null) {
            mergeCommand.prepare(transaction);
        }
        return true;
    }

    /**
     * The last part is trimmed before the first. The first part's range runs from the selection
     * start to the end of its element, and its deletion result becomes the candidate selection.
     */
    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        if (rangeForDeleteFromLastPart != null) {
            CellUtils.deleteWithRespectToTable(rangeForDeleteFromLastPart);
        }

        HtmlRange rangeToSelect = null;

        if (partialySelectedFirstPart != null) {
            final HtmlRange selectedRangeFromFirstPart = HtmlRange.atPoint(selection.getRange().getStart()).endOf(partialySelectedFirstPart.getElement());
            rangeToSelect = CellUtils.deleteWithRespectToTable(selectedRangeFromFirstPart);
        }

        // If the caret target is itself being removed, the target is dropped.
        for (CommonRichTextPart part : partsToRemove) {
            if (partForCursor == part) {
                partForCursor = null;
            }
            part.remove();
        }

        final CommonEventContextWithParts eventContext = transaction.getEventContext();

        // The caret goes to the first of these that applies: the merge command, the recorded next
        // part, the range left by trimming the first part, or the start of a paragraph ensured at
        // the end of the parts.
        if (mergeCommand != null) {
            mergeCommand.execute(transaction);
        } else if (partForCursor != null) {
            final HtmlElement partContainer = ObjectUtils.notNull(partForCursor.getElement().getParent());
            eventContext.setCursorOnNextAppropriatePlace(transaction, partContainer, partForCursor);
        } else {
            if (rangeToSelect != null) {
                eventContext.setHtmlRange(rangeToSelect);
            } else {
                final ParagraphPart paragraphPart = eventContext.getParts().ensureParagraphAtTheEnd(transaction);
                if (paragraphPart != null) {
                    paragraphPart.getSelectionHelper().moveCursor(eventContext).toStart();
                }
            }
        }
    }
}
