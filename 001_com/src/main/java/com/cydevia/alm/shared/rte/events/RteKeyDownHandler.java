/*
 * Handles keys going down in the rich text editor. handle enters the editor context, and
 * handleImpl tries a fixed chain of cases in order, stopping at the first that applies. The chain
 * is: blocking changes when read-only, moving between table cells, editor shortcuts, structural
 * edits through the inner handler, save, print, and finally backspace, delete and arrow-key fixes.
 * Every structural edit is wrapped in an editor command and executed on the undo stack.
 * HandlerWithTestSteps keeps edits inside the test steps table when the document has one.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.toolbar.EnterKeyInList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.actions.list.DeleteLastListItemCommand;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.actions.list.MergeListItemsCommand;
import com.cydevia.alm.shared.rt.actions.list.MergeListsCommand;
import com.cydevia.alm.shared.rt.events.BackspaceOrDeleteHandler;
import com.cydevia.alm.shared.rt.events.CellElementShrinker;
import com.cydevia.alm.shared.rt.events.KeyDownHandlerBase;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;
import com.cydevia.alm.shared.rt.parts.EditablePartSelectionHelper;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertNewLineCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertNewRowInTableCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.SplitListItemCommand;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteKeyDownHandler implements HtmlEventHandler {

    @NotNull
    private final RichTextEditor editor;

    public RteKeyDownHandler(@NotNull final RichTextEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, Void>
        () {

            @Override
            public Void run(@NotNull final RteEventContext context) {
                handleImpl(new RteEvent(event, event.getTarget(), context));
                return null;
            }
        });
    }

    protected void handleImpl(@NotNull final RteEvent event) {
        final SharedEvent basicEvent = event.getBasicEvent();
        // The handler captures the selection as it is now; its commands act on that range unless a
        // hook supplies another.
        HandlerWithTestSteps handler = new HandlerWithTestSteps(event);

        // The read-only check comes first, so a changing key never reaches any editing step below.
        if (CommonPartKeyDownHandler.isChangingKey(event.getBasicEvent()) && editor.getModel().isReadOnly()) {
            basicEvent.preventDefault();
            return;
        }

        // The flag tells moveToNextCell whether editing is allowed; when it reports a move, the
        // browser default is cancelled.
        if (handler.moveToNextCell(event.getEventContext(), !editor.getModel().isReadOnly())) {
            basicEvent.preventDefault();
            return;
        }

        // A handled shortcut may change formatting, so the toolbar is refreshed before returning.
        if (editor.handleShortcut(basicEvent)) {
            editor.updateToolbar(event.getEventContext());
            return;
        }

        // Changing keys that the handler does not consume fall through to the remaining steps,
        // including handleBackspaceOrDelete.
        if (CommonPartKeyDownHandler.isChangingKey(basicEvent)) {
            if (handler.handle()) {
                basicEvent.preventDefault();
                return;
            }
        }

        if (Shortcuts.save.is(basicEvent)) {
            basicEvent.preventDefault();
            editor.save();
            return;
        }

        if (Shortcuts.print.is(basicEvent)) {
            basicEvent.preventDefault();
            editor.print();
            return;
        }

        // Reached only when no earlier branch returned; the undo stack records the state for this
        // key before the steps below change the content.
        editor.getUndoStack().rememberStateForKeyDown(event);

        handleBackspaceOrDelete(event);
        fixMovingInEmptyTableCell(event);
    }

    /**
     * Only a collapsed caret moved with left or right is adjusted; when the helper returns a
     * point, the caret is placed there and the browser's own move is cancelled.
     */
    private void fixMovingInEmptyTableCell(@NotNull final RteEvent event) {
        final SharedEvent basicEvent = event.getBasicEvent();
        final boolean right = basicEvent.isKey().right();
        final HtmlRange selection = event.getEventContext().getSelection();
        if (right || basicEvent.isKey().left()) {
            if (selection.isCollapsed()) {
                final HtmlRangePoint point = EditablePartSelectionHelper.fixMovingInEmptyTableCell(selection.getStart(), right);
                if (point != null) {
                    event.getEventContext().setSelection(point.toRange());
                    basicEvent.preventDefault();
                }
            }
        }
    }

    private void handleBackspaceOrDelete(@NotNull final RteEvent event) {
        final SharedEvent basicEvent = event.getBasicEvent();
        final boolean backspace = basicEvent.isKey().backspace();
        if (backspace || basicEvent.isKey().delete()) {
            // The browser never deletes by itself here; the deletion is done entirely by
            // BackspaceOrDeleteHandler, whatever it decides.
            basicEvent.preventDefault();

            final RteEventContext eventContext = event.getEventContext();

            // The body's contents form the single container range passed to the delete logic.
            final ReadOnlyStrictList<HtmlRange> containerRanges = new ImmutableStrictList<HtmlRange>(new HtmlRange[]{getBodyContentRange(eventContext)});
            final HtmlRange newRange = new BackspaceOrDeleteHandler(backspace, eventContext.getUiContext()).handle(eventContext.getSelection(), containerRanges);
            // A null result keeps the current selection as it is.
            if (newRange != null) {
                eventContext.setSelection(newRange);
            }

            // The toolbar is refreshed after every backspace or delete, whether or not the
            // selection changed.
            editor.updateToolbar(eventContext);
        }
    }

    @NotNull
    private static HtmlRange getBodyContentRange(@NotNull final RteEventContext richTextEventContext) {
        return HtmlRange.createForNodeContents(richTextEventContext.getBody());
    }

    /**
     * Binds the shared key-down logic to this editor: each editing hook becomes a command on the
     * editor's undo stack, and selection changes go to the editor's event context.
     */
    private class Handler extends KeyDownHandlerBase {

        @NotNull
        protected final RteEventContext context;

        protected Handler(@NotNull final RteEvent event) {
            super(event.getBasicEvent(), event.getEventContext().getSelection());
            this.context = event.getEventContext();
        }

        @Override
        protected boolean handleOutsideSpecialElements() {
            // Caption paragraphs get their own handling unless Shift alone is held, so Shift+Enter
            // in a caption skips it and inserts a new line instead.
            if (!event.metaKeys().isShiftOnly()) {
                if (handleInsideCaptionParagraph()) {
                    return true;
                }
            }

            // Enter with no modifier or with Shift alone inserts a new line; any other key returns
            // false to the base class.
            if (event.isKey().enter() && (event.metaKeys().isNone() || event.metaKeys().isShiftOnly())) {
                insertNewLine();
                return true;
            }
            return false;
        }

        private void execute(@NotNull RteCommand command) {
            editor.getUndoStack().execute(command);
        }

        @Override
        protected void insertNewLine() {
            insertNewLineImpl(false, null);
        }

        @Override
        protected void insertNewRowInTable() {
            execute(new InsertNewRowInTableCommand.Simple(selectedRange));
        }

        @Override
        protected void insertNewLineImpl(boolean before, @Nullable HtmlRange newRange) {
            // A given newRange takes precedence over the selection captured when the handler was
            // built.
            execute(new InsertNewLineCommand.Simple(newRange == null ? selectedRange : newRange, before));
        }

        @Override
        protected CellElementShrinker createCellElementShrinker() {
            return new RteCellElementShrinker(selectedRange, editor, context);
        }

        @Override
        protected void mergeListItemsImpl(
                @NotNull final HtmlElement parentListElement,
                @NotNull final HtmlElement first,
                @NotNull final HtmlElement second) {
            execute(new MergeListItemsCommand.Simple(parentListElement, first, second));
        }

        @Override
        protected void mergeListsImpl(@NotNull final HtmlElement first, @NotNull final HtmlElement second) {
            execute(new MergeListsCommand.Simple(first, second));
        }

        @Override
        protected void handleEnterInListItem(@NotNull final HtmlElement listItem) {
            // An empty or whitespace-only item is deleted when it is the last child of its list,
            // otherwise it goes through EnterKeyInList's command; a non-empty item is split at the
            // selection.
            if (HtmlUtils.isEmptyOrOnlyWhitespaceNode(listItem)) {
                HtmlElement parent = ListUtils.findParentListElement(listItem);
                if (parent.getLastChild() == listItem) { // clear last item
                    execute(new DeleteLastListItemCommand.Simple(listItem));
                } else {

                    execute(EnterKeyInList.getRteCommand(listItem));
                }
            } else {
                execute(new SplitListItemCommand.Simple(selectedRange, listItem));
            }
        }

        @Override
        protected boolean mergeOrRemoveFirstListItem(@NotNull final HtmlElement listItem, final boolean previous) {
            // Only the previous direction is handled; returning false leaves the other direction
            // to the base class.
            if (!previous) {
                return false;
            }
            execute(EnterKeyInList.getRteCommand(listItem));
            return true;
        }

        @Override
        protected void setSelection(HtmlRange range, CommonEventContextBase ctx) {
            // The context argument is ignored; the selection always goes to this editor's event
            // context.
            context.setSelection(range);
        }
    }

    /**
     * When the document has a test steps table, keys reach the shared logic only while the
     * selection lies inside that table's data cells. Elsewhere handle returns true, which makes
     * handleImpl cancel the key.
     */
    private final class HandlerWithTestSteps extends Handler {

        @SuppressWarnings("synthetic-access")
        protected HandlerWithTestSteps(@NotNull RteEvent event) {
            super(event);
        }

        @Override
        public boolean handle() {
            if (isEditingOutsideTestStepsTable(context)) {
                return true;
            }

            return super.handle();
        }

        private boolean isEditingOutsideTestStepsTable(@NotNull RteEventContext context) {
            HtmlNode table = context.findTestStepsTable();
            if (table != null) {
                HtmlElement firstCell = getFirstCellInTestStepsTable(table);

                // A test steps table without any data cell blocks every key that reaches handle.
                if (firstCell == null) {
                    return true;
                }

                HtmlRange selection = context.getSelection();
                // The allowed range runs from the start of the first data cell to the end of the
                // last one; for example a caret in the first data cell passes, a caret before the
                // table does not.
                if (HtmlRange.startOf(firstCell).endOf(getLastCellInTestStepsTable(table)).contains(selection)) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }

        @Nullable
        private HtmlElement getFirstCellInTestStepsTable(@NotNull HtmlNode table) {
            return (HtmlElement) table.findDescendant(HtmlUtils.TABLE_DATA_CELL_SELECTOR);

        }

        @NotNull
        private HtmlElement getLastCellInTestStepsTable(@NotNull HtmlNode table) {
            return (HtmlElement) HtmlUtils.getLastChildInSubtree(table, HtmlUtils.TABLE_DATA_CELL_SELECTOR);
        }
    }
}
