/*
 * Decides what a key press does in the part-based editor. handle first blocks changing keys when
 * the selection or the page can't be edited; only Enter alone or tab gets through, and only for
 * work item part selections. handleImpl then tries, in order, a move to the next cell by the
 * part's key handler, the model's shortcuts, and handling by selection type. Inside an editable
 * part, keys go to the part's handler, the part is recorded as changed on the command stack, and
 * backspace and delete go to BackspaceOrDeleteHandler. For a selection of parts, only delete,
 * clipboard and cursor keys act.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.commands.CommandStackFingerPrint;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.BackspaceOrDeleteHandler;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.commands.RemoveSelectedPartsCommand;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

public class CommonPartKeyDownHandler<C extends CommonEventContextWithParts> extends
        CommonPartEventHandler<C> {

    /**
     * Together with fingerPrint, limits the changed-part command to one per part and command stack
     * state. Both start null.
     */
    private String previousModifiedPartId;
    private CommandStackFingerPrint fingerPrint;

    public CommonPartKeyDownHandler(@NotNull CommonModel<C> model) {
        super(model, false);
    }

    @Override
    protected void handle(@NotNull final AbstractEvent<C> event) {
        final CommonSelectionWithParts selection = event.getEventContext().getSelection();
        // Example: on a read-only page with the selection in a work item part, Enter alone or tab
        // goes on to handleImpl, while a letter key just has its default cancelled. Non-changing
        // keys always pass.
        if (isChangingKey(event.getBasicEvent()) && (!selection.isEditable() || !getModel().isPageEditable())) {
            // 9 = tab
            if (selection instanceof SelectionInsideWorkItemPart && (event.getBasicEvent().isKey().enterOnly() || event
                    .getBasicEvent().getKeyCode() == 9)) {
                handleImpl(event);
            } else {
                event.getBasicEvent().preventDefault();
            }
            return;
        }
        handleImpl(event);
    }

    protected void handleImpl(@NotNull final AbstractEvent<C> event) {
        final CommonSelectionWithParts selection = event.getEventContext().getSelection();
        boolean selectionInsideEditablePart = selection instanceof SelectionInsideEditablePart;
        if (selectionInsideEditablePart) {
            EditablePart part = ((SelectionInsideEditablePart) selection).getPart();
            // The part builds a key handler for this event and range. If that handler moves to the
            // next cell, the event is consumed and the toolbar refreshed, and shortcuts are
            // skipped.
            PartKeyDownHandlerBase keyDownHandler = part.
                    getKeyDownHandler(event, ((SelectionInsideEditablePart) selection).getRange(), getModel());
            if (keyDownHandler.moveToNextCell(event.getEventContext(), event.getEventContext().getSelection().isEditable())) {
                event.getBasicEvent().preventDefault();
                getModel().updateToolbarEtc(event.getEventContext());
                return;
            }
        }

        // A shortcut handled by the model stops all further handling; this code does not cancel
        // its default.
        if (getModel().handleShortcut(event.getBasicEvent())) {
            getModel().updateToolbarEtc(event.getEventContext());
            return;
        }

        if (selectionInsideEditablePart) {
            handleInEditablePart(event, (SelectionInsideEditablePart) selection);
        } else if (selection instanceof SelectionOfParts) {
            handleForParts(event, (SelectionOfParts) selection);
        } else if (!Shortcuts.copy.is(event.getBasicEvent())) {
            event.getBasicEvent().preventDefault();
        }
    }

    protected void handleInEditablePart(
            @NotNull final AbstractEvent<C> event, @NotNull SelectionInsideEditablePart selection) {
        SharedEvent basicEvent = event.getBasicEvent();
        // Non-changing keys do nothing here and keep the browser default.
        if (isChangingKey(basicEvent)) {
            // Checked again because handle lets Enter and tab through for work item part
            // selections on a read-only page, and handleImpl is protected.
            if (!getModel().isPageEditable()) {
                basicEvent.preventDefault();
                return;
            }
            EditablePart part = selection.getPart();
            // A second key handler is built for the same event. If it consumes the key, no
            // changed-part command is recorded.
            PartKeyDownHandlerBase keyDownHandler = part.getKeyDownHandler(event, selection.getRange(), getModel());
            if (keyDownHandler.handle()) {
                basicEvent.preventDefault();
                getModel().updateToolbarEtc(event.getEventContext());
                return;
            }

            // record the part as changed once per part and command stack state
            if (!JSSharedUtil.areEqual(part.getId(), previousModifiedPartId)
                    || !getModel().getCommandStack().getFingerPrint().equals(fingerPrint)) {
                previousModifiedPartId = part.getId();
                getModel().getCommandStack().executeCommand(createCommand(part));

                // Read after executing so the stored fingerprint already includes this command;
                // otherwise the next key in the same part would never match it.
                fingerPrint = getModel().getCommandStack().getFingerPrint();
            }
            // Called for every changing key the part handler did not consume, though it acts only
            // on backspace and delete.
            handleBackspaceOrDelete(event, selection, keyDownHandler);
        }
    }

    private void handleBackspaceOrDelete(
            @NotNull final AbstractEvent<C> event,
            @NotNull SelectionInsideEditablePart selection,
            @NotNull PartKeyDownHandlerBase keyDownHandler) {

        SharedEvent basicEvent = event.getBasicEvent();
        boolean backspace = basicEvent.isKey().backspace();
        if (backspace || basicEvent.isKey().delete()) {
            // The browser's own deletion is cancelled. BackspaceOrDeleteHandler works on the
            // selection and the handler's ranges, and a null result leaves the selection
            // unchanged. The event is then flagged as handled and the toolbar update is delayed.
            basicEvent.preventDefault();
            UiContext context = event.getEventContext().getUiContext();
            HtmlRange newRange = new BackspaceOrDeleteHandler(backspace, context).handle(selection.getRange(),
                    keyDownHandler.getRangesForDeleteOrBackspace());
            if (newRange != null) {
                event.getEventContext().setHtmlRange(newRange);
            }
            event.getBasicEvent().getCustomInfo().setBackspaceOrDeleteHandled(true);
            getModel().updateToolbarEtcWithDelay(event.getEventContext());
        }
    }

    private void handleForParts(
            @NotNull AbstractEvent<C> event,
            @NotNull SelectionOfParts selection) {

        SharedEvent basicEvent = event.getBasicEvent();
        final C eventContext = event.getEventContext();

        if (Shortcuts.delete.is(basicEvent)) {
            basicEvent.preventDefault();
            getModel().getCommandStack().executeCommand(createDeleteCommand(selection));

            // If the selection is still a selection of parts after the delete, the toolbar is left
            // as it is.
            if (event.getEventContext().getSelection() instanceof SelectionOfParts) {
                return;
            }
            getModel().updateToolbarEtc(eventContext);
        } else if (isClipboardKey(basicEvent)) {
            getModel().updateToolbarEtc(eventContext);
        } else if (!isCursorMovingKey(basicEvent)) {
            basicEvent.preventDefault();
        }
    }

    @NotNull
    private CommonCommand createDeleteCommand(@NotNull SelectionOfParts selection) {
        return new RemoveSelectedPartsCommand(selection);
    }

    @NotNull
    private CommonCommand createCommand(@NotNull final CommonRichTextPart part) {
        // execute is empty; prepare marks the part for change on the transaction and returns true.
        return new CommonCommand() {

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {

            }

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                transaction.partForChange(part);
                return true;
            }
        };
    }

    private static boolean isClipboardKey(@NotNull SharedEvent event) {
        return Shortcuts.clipboardKey.is(event);
    }

    public static boolean isCursorMovingKey(@NotNull SharedEvent event) {
        // Modifiers are not checked, so shift with an arrow also counts as cursor moving.
        int keyCode = event.getKeyCode();
        // down, end, home, left, page down, page up, right, up
        return (keyCode == 40) || (keyCode == 35) || (keyCode == 36)
                || (keyCode == 37) || (keyCode == 34)
                || (keyCode == 33) || (keyCode == 39)
                || (keyCode == 38);
    }

    /**
     * A clipboard shortcut is never a changing key. Any other key is changing unless it matches
     * one of the exclusions below. Meta with Enter passes the meta exclusion, while meta with any
     * other key is excluded. Tab is excluded only with alt or meta, and the letter keys listed are
     * excluded only when platform ctrl is the sole modifier.
     */
    public static boolean isChangingKey(@NotNull SharedEvent event) {
        if (isClipboardKey(event)) {
            return false;
        }

        int keyCode = event.getKeyCode();
        return !((keyCode == 18) // alt
                || (keyCode == 17) // ctrl
                || (event.metaKeys().isMeta() && keyCode != 13) // meta without enter
                || (keyCode == 40) // down
                || (keyCode == 35) // end
                || (keyCode == 27) // esc
                || (keyCode == 36) // home
                || (keyCode == 37) // left
                || (keyCode == 34) // page down
                || (keyCode == 33) // page up
                || (keyCode == 39) // right
                || (keyCode == 16) // shift
                || (keyCode == 38) // up
                || (keyCode == 116) // F5
                // ctrl+F
                || (event.metaKeys().isPlatformCtrlOnly() && keyCode == 70)
                // ctrl+A
                || (event.metaKeys().isPlatformCtrlOnly() && keyCode == 65)
                // ctrl+R
                || (event.metaKeys().isPlatformCtrlOnly() && keyCode == 82)
                // tab key
                || (event.metaKeys().isAlt() && keyCode == 9)
                || (event.metaKeys().isMeta() && keyCode == 9)
                || Shortcuts.findReplace.is(event)
                || Shortcuts.print.is(event)
                || Shortcuts.styleNormal.is(event)
                || Shortcuts.styleHeading1.is(event)
                || Shortcuts.styleHeading2.is(event)
                || Shortcuts.styleHeading3.is(event)
                || Shortcuts.superscript.is(event)
                || Shortcuts.subscript.is(event)
                || Shortcuts.alignLeft.is(event)
                || Shortcuts.alignCenter.is(event)
                || Shortcuts.alignRight.is(event)
                || Shortcuts.insertLink.is(event)
                || Shortcuts.strikeThrough.is(event)
                || Shortcuts.save.is(event));
    }

}
