/*
 * Base for key handlers of editable parts. It turns Enter, Backspace and Delete outside special
 * elements into commands on the shared command stack, and subclasses fill in the Enter variants
 * and Backspace at the start. List Enter, list merging, new lines and table rows also become
 * commands bound to this part. The constructor rejects a selection lying outside the part.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.dle.toolbar.EnterKeyInList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.list.DeleteLastListItemCommand;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.actions.list.MergeListItemsCommand;
import com.cydevia.alm.shared.rt.actions.list.MergeListsCommand;
import com.cydevia.alm.shared.rt.events.CellElementShrinker;
import com.cydevia.alm.shared.rt.events.KeyDownHandlerBase;
import com.cydevia.alm.shared.rt.events.parts.CommonPartCellElementShrinker;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.commands.DeleteNotWorkItemPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertNewLineCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertNewRowInTableCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.MergeEditableAndSimplePartCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.SplitListItemCommand;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PartKeyDownHandlerBase extends KeyDownHandlerBase {
    @NotNull
    private final EditablePart part;
    @NotNull
    protected final CommandStackFacade commandStack;

    public PartKeyDownHandlerBase(@NotNull SharedEvent event, @NotNull HtmlRange selectedRange, @NotNull EditablePart part, @NotNull CommandStackFacade commandStack) {
        super(event, selectedRange);

        this.part = part;
        this.commandStack = commandStack;

        // The range's common ancestor must be the part element or inside it; otherwise later
        // commands would act on the wrong part.
        if (!part.getElement().isOrHasDescendant(selectedRange.analyze().getCommonAncestorContainer())) {
            throw new IllegalStateException("Range is not inside the part.");
        }
    }

    /**
     * Casts the context, so a context that is not CommonEventContextWithParts throws
     * ClassCastException.
     */
    @Override
    protected void setSelection(HtmlRange range, CommonEventContextBase context) {
        ((CommonEventContextWithParts) context).setHtmlRange(range);
    }

    @Override
    protected void insertNewLine() {
        commandStack.executeCommand(new InsertNewLineCommand(selectedRange, part));
    }

    @Override
    protected void insertNewRowInTable() {
        commandStack.executeCommand(new InsertNewRowInTableCommand(selectedRange, part));
    }

    @Override
    protected void handleEnterInListItem(@NotNull HtmlElement listItem) {
        // An empty item that is last in its list is deleted; an empty item elsewhere gets the list
        // Enter command; a non-empty item is split at the selection.
        if (HtmlUtils.isEmptyOrOnlyWhitespaceNode(listItem)) {
            HtmlElement listElement = ListUtils.findParentListElement(listItem);
            HtmlNode lastChild = listElement.getLastChild();
            if (lastChild == listItem) {
                commandStack.executeCommand(new DeleteLastListItemCommand(part, listItem));
            } else {
                commandStack.executeCommand(EnterKeyInList.getDleCommand(part, listItem));
            }
        } else {
            commandStack.executeCommand(new SplitListItemCommand(selectedRange, part, listItem));
        }
    }

    @Override
    protected void mergeListItemsImpl(@NotNull HtmlElement parentListElement, @NotNull HtmlElement firstListItem, @NotNull HtmlElement secondListItem) {
        commandStack.executeCommand(new MergeListItemsCommand(parentListElement, firstListItem, secondListItem, part));
    }

    @Override
    protected void mergeListsImpl(@NotNull HtmlElement firstList, @NotNull HtmlElement secondList) {
        // Each list may belong to the previous, current or next part, so both owners are looked up
        // among these three.
        CommonRichTextPart previousPart = part.getPreviousPart();
        CommonRichTextPart nextPart = part.getNextPart();
        EditablePart firstPart = findEditablePartForElement(previousPart, part, nextPart, firstList);
        EditablePart secondPart = findEditablePartForElement(previousPart, part, nextPart, secondList);
        commandStack.executeCommand(new MergeListsCommand(firstList, secondList, firstPart, secondPart));
    }

    @NotNull
    private EditablePart findEditablePartForElement(@Nullable CommonRichTextPart previousPart, @NotNull CommonRichTextPart part, @Nullable CommonRichTextPart nextPart, @NotNull HtmlNode list) {
        // Checked in the order previous, current, next, and the first part containing the list
        // wins. A list in none of the three throws.
        if (previousPart != null && previousPart.getElement().isOrHasDescendant(list)) {
            return (EditablePart) previousPart;
        }
        if (part.getElement().isOrHasDescendant(list)) {
            return (EditablePart) part;
        }
        if (nextPart != null && nextPart.getElement().isOrHasDescendant(list)) {
            return (EditablePart) nextPart;
        }
        throw new IllegalArgumentException("We try to merge not consecutive lists");
    }

    @Override
    protected CellElementShrinker createCellElementShrinker() {
        return new CommonPartCellElementShrinker(selectedRange, part, commandStack);
    }

    @Override
    protected boolean handleOutsideSpecialElements() {
        // Keys other than these three return false and are left unhandled here.
        if (event.isKey().enter()) {
            return handleEnter();
        } else if (event.isKey().backspace()) {
            return handleBackspace();
        } else if (event.isKey().delete()) {
            return handleDelete();
        } else {
            return false;
        }
    }

    /**
     * Returns true even when no branch matches, for example Alt+Enter, so that Enter is consumed
     * with no action.
     */
    private boolean handleEnter() {
        if (event.metaKeys().isNone()) {
            handleNormalEnter();
        } else if (event.metaKeys().isShiftOnly()) {
            handleShiftEnter();
        } else if (event.metaKeys().isPlatformCtrlOnly()) {
            handleCtrlEnter();
        }
        return true;
    }

    protected void handleNormalEnter() {
    }

    protected void handleShiftEnter() {
    }

    protected void handleCtrlEnter() {
    }

    protected boolean handleBackspace() {
        // Only a collapsed caret at the very start counts; a selection or a caret mid-part returns
        // false and is left to default handling.
        if (selectedRange.isCollapsed() && part.getSelectionHelper().isCursor(selectedRange.getStart()).atStart()) {
            handleBackspaceAtStart();
            return true;
        } else {
            return false;
        }
    }

    protected boolean handleDelete() {
        // As with Backspace, this acts only on a collapsed caret at the part's end.
        if (selectedRange.isCollapsed() && part.getSelectionHelper().isCursor(selectedRange.getStart()).atEnd()) {
            handleDeleteAtEnd();
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    public abstract ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace();

    protected void handleBackspaceAtStart() {
    }

    protected void handleDeleteAtEnd() {
        final CommonRichTextPart nextPart = part.getNextPart();
        // Merges only with an editable ParagraphPart that follows. Otherwise an empty normal text
        // part is deleted, and in other cases nothing happens.
        if (nextPart instanceof ParagraphPart && nextPart.isEditable()) {
            commandStack.executeCommand(new MergeEditableAndSimplePartCommand(part, (ParagraphPart) nextPart));
        } else if (isEmptyNormalTextPart()) {
            commandStack.executeCommand(new DeleteNotWorkItemPart(part));
        }
    }

    protected boolean isEmptyNormalTextPart() {
        if (part instanceof NormalTextPart) {
            // Works on a deep clone so cleanUp does not alter the live element while the check
            // runs.
            HtmlElement clone = (HtmlElement) part.getElement().cloneNode(true);
            new RichTextFragment(new RichTextNodeFactory(clone), new SimpleRichTextChildNodesProxy(clone)).cleanUp();
            return HtmlUtils.containsOnlyWhiteSpace(clone);
        } else {
            return false;
        }
    }

    @Override
    protected void insertNewLineImpl(boolean allowCommandMerging, @Nullable HtmlRange range) {
        // A null range falls back to the handler's selected range.
        commandStack.executeCommand(new InsertNewLineCommand(allowCommandMerging, range == null ? selectedRange : range, part));
    }
}
