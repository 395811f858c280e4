/*
 * Keeps a bounded undo/redo history for rich-text part edits. Each command is wrapped when
 * executed: the wrapper runs the command's prepare phase, snapshots the changed and removed parts,
 * runs execute, snapshots the created parts and notifies the stack's listeners. Wrappers that were
 * not refused go onto the undo list; undo moves the newest to the front of the redo list and redo
 * moves it back, and each wrapper rebuilds the parts from its saved snapshots. The part IDs that
 * commands changed, including those of commands dropped once the list fills, feed the
 * changed-parts query and the document-changed flag.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.SharedBrowserProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartUndoState;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandStack<C extends CommonEventContextWithParts> {

    /**
     * Limit checked right after each add to the undo list; reaching it evicts the oldest command.
     */
    private static final int STACK_MAXIMUM_SIZE = 10;

    /**
     * Pairs a command with the part snapshots needed to reverse and reapply it; all the work of
     * running the command happens in the constructor.
     */
    private class CommandWrapper<T extends CommonEventContextWithParts> implements CommonUndoableCommand<T>, WithIds {

        /**
         * One direction of replay: parts to remove (created), parts to restore to a saved state
         * (changed), parts to re-insert (removed), and the selection to put back.
         */
        private class Modification {

            public List<PartUndoState> created = new ArrayList<PartUndoState>();

            public List<PartUndoState> changed = new ArrayList<PartUndoState>();

            public List<PartUndoState> removed = new ArrayList<PartUndoState>();

            public CommonSelectionState selectionState;

        }

        private CommonCommandStackEvent notification;

        private Modification modificationForUndo;

        private Modification modificationForRedo;

        /**
         * IDs from part.getId() of the parts declared as changed during prepare; created and
         * removed parts are not included.
         */
        private Set<String> changedPartIds = new HashSet<String>();

        /**
         * True when prepare refused the command; such a wrapper holds no snapshots and must not be
         * registered or undone.
         */
        protected final boolean canceled;


        /**
         * Appends one snapshot per part in the iteration order of parts; later code pairs these
         * states with parts by index, so that order matters.
         */
        private void rememberState(
                @NotNull final Iterable<CommonRichTextPart> parts,
                @NotNull final Collection<PartUndoState> states,
                @NotNull final T eventContext) {

            for (CommonRichTextPart part : parts) {
                states.add(eventContext.getParts().undoHandler().createPartUndoState(part));
            }
        }

        private void visualizeChanges(@NotNull final UiContext uiContext, @NotNull final Iterable<CommonRichTextPart> parts) {
            if (uiContext.config().visualizeChangesInDle()) {
                // for all parts that was changed
                for (final CommonRichTextPart part : parts) {

                    // highlight the part with background-color #E8F2FE
                    part.getElement().getStyle().getBackgroundColor().setColor("#E8F2FE");
                }
            }

        }



        /**
         * Order matters here: changed and removed parts are snapshotted before execute so the
         * states hold the pre-command content, while created parts can only be snapshotted after
         * execute.
         */
        public CommandWrapper(@NotNull final T context, @NotNull final CommonCommand<T> command) {

            final CommonPrepareCommandTransactionImpl prepareTransaction = createPrepareTransaction(context);

            // A refused command leaves the snapshot and notification fields null, which is why
            // callers check canceled before registering.
            if (!command.prepare(prepareTransaction)) {
                canceled = true;
                alertActionNotAllowed(context);
                return;
            }
            canceled = false;

            modificationForUndo = new Modification();

            // Selection before the command, put back on undo.
            modificationForUndo.selectionState = context.getSelectionState();

            rememberState(prepareTransaction.getChangedParts(), modificationForUndo.changed, context);

            rememberState(prepareTransaction.getRemovedParts(), modificationForUndo.removed, context);

            rememberChangedPartIds(prepareTransaction.getChangedParts());

            visualizeChanges(context.getUiContext(), prepareTransaction.getChangedParts());

            final CommonCommandTransactionImpl executeTransaction = createTransaction(context);

            command.execute(executeTransaction);

            // Receives the execute transaction, so parts it creates can be recorded alongside the
            // command's own before the created-part snapshots below.
            context.getParts().ensureParagraphAtTheEnd(executeTransaction);

            remeberStateAndEndChangedPartIds(context, prepareTransaction, executeTransaction);

            visualizeChanges(context.getUiContext(), executeTransaction.getCreatedParts());

            // Built once and reused: redo sends this event as is, undo sends its opposite.
            notification = createEvent(
                    new StrictHashSet<CommonRichTextPart>(executeTransaction.getCreatedParts()),
                    prepareTransaction.getRemovedParts(),
                    prepareTransaction.getChangedParts());

            for (final CommonCommandStackListener listener : listeners) {
                listener.executed(notification);
            }
        }

        /**
         * Pairing of changed parts with their states is by index, so getChangedParts must iterate
         * in the same order as in the constructor; e.g. changed parts [P, Q] gave states [sP, sQ],
         * and sP now receives P's element ID as it is after execute.
         */
        private void remeberStateAndEndChangedPartIds(
                @NotNull final T context,
                @NotNull final CommonPrepareCommandTransactionImpl prepareTransaction,
                @NotNull final CommonCommandTransactionImpl executeTransaction) {

            rememberState(executeTransaction.getCreatedParts(), modificationForUndo.created, context);

            final ArrayList<CommonRichTextPart> changeParts = prepareTransaction.getChangedParts().toArrayList();
            for (int i = 0; i < changeParts.size(); ++i) {
                final CommonRichTextPart part = changeParts.get(i);
                final PartUndoState undoState = modificationForUndo.changed.get(i);
                undoState.setEndTrasactionElementId(part.getElement().getId());
            }
        }

        /**
         * Shows the localized action-denied message through the browser proxy's scheduled timeout,
         * deferring it instead of alerting inside the constructor.
         */
        private void alertActionNotAllowed(@NotNull final T transaction) {
            final SharedBrowserProxy browserProxy = transaction.getUiContext().browserProxy();
            browserProxy.scheduleTimeout(1, new Runnable() {
                @Override
                public void run() {
                    browserProxy.alert(transaction.getUiContext().localization().getString("richtext.toolbar.message.actionDenied"));
                }
            });
        }

        /**
         * For each pre-command state, snapshots the part as it is now (after the command) and
         * links the new state's end-transaction element ID to the old state's start-transaction
         * ID. Must run before rollback, while the parts still show the command's effect.
         */
        private void rememberNewState(
                @NotNull final Collection<PartUndoState> oldStates,
                @NotNull final Collection<PartUndoState> states,
                @NotNull final T context) {
            final AbstractRichTextPageLayout rtParts = context.getParts();
            for (final PartUndoState oldState : oldStates) {
                final PartUndoState redoState =
                        rtParts.undoHandler().createPartUndoState(
                                rtParts.undoHandler().getPart(oldState));
                redoState.setEndTrasactionElementId(oldState.getStartTransactionElementId());
                states.add(redoState);
            }
        }


        /**
         * Redo data is captured before rollbackModification because the changed-part snapshots
         * only reflect the post-command parts until they are restored. Created and removed lists
         * swap roles, so redo removes what the command had removed and re-inserts what it had
         * created.
         */
        @Override
        public void undo(@NotNull final T context) {

            modificationForRedo = new Modification();

            // Selection at undo time, which redo restores.
            modificationForRedo.selectionState = context.getSelectionState();

            rememberNewState(modificationForUndo.changed, modificationForRedo.changed, context);

            modificationForRedo.created.addAll(modificationForUndo.removed);

            modificationForRedo.removed.addAll(modificationForUndo.created);

            rollbackModification(context, modificationForUndo);

            for (final CommonCommandStackListener listener : listeners) {
                // Listeners get added and removed swapped, matching the reversal.
                listener.undone(notification.createOpposite());
            }
        }

        /**
         * Needs undo to have run first, since modificationForRedo is only set there; the stack
         * ensures this because a command reaches the redo list only through undo.
         */
        @Override
        public void redo(@NotNull final T context) {
            rollbackModification(context, modificationForRedo);

            for (final CommonCommandStackListener listener : listeners) {
                listener.redone(notification);
            }
        }

        /**
         * Shared by undo and redo; only the Modification passed in differs, so both directions
         * replay the same three part lists.
         */
        private void rollbackModification(
                @NotNull final T context,
                @NotNull final Modification modification) {

            final AbstractRichTextPageLayout rtParts = context.getParts();

            for (PartUndoState partUndoState : modification.created) {
                rtParts.undoHandler().getPart(partUndoState).remove();
            }

            for (PartUndoState partUndoState : modification.changed) {
                rtParts.undoHandler().restoreChangedPart(partUndoState);
            }

            for (PartUndoState partUndoState : modification.removed) {
                rtParts.undoHandler().restoreRemovedPart(partUndoState);
            }

            // Selection is restored last, once every part from the lists above is back in place.
            modification.selectionState.restore(context);

        }

        @NotNull
        @Override
        public Set<String> getChangedPartIds() {
            return changedPartIds;
        }

        private void rememberChangedPartIds(@NotNull final Iterable<CommonRichTextPart> changedParts) {
            for (CommonRichTextPart part : changedParts) {
                changedPartIds.add(part.getId());
            }
        }

    }

    /**
     * Protected hook so a subclass can supply its own event; the wrapper passes the created,
     * removed and changed parts in that order.
     */
    @NotNull
    protected CommonCommandStackEvent createEvent(
            @NotNull final StrictHashSet<CommonRichTextPart> added,
            @NotNull final StrictHashSet<CommonRichTextPart> removed,
            @NotNull final StrictHashSet<CommonRichTextPart> changed) {
        return new CommonCommandStackEvent(added, removed, changed);
    }

    /**
     * Protected hook for the transaction handed to prepare; a subclass can override it to supply
     * its own type.
     */
    @NotNull
    protected CommonPrepareCommandTransactionImpl createPrepareTransaction(
            @NotNull final CommonEventContextWithParts context) {
        return new CommonPrepareCommandTransactionImpl(context);
    }

    /**
     * Protected hook for the transaction handed to execute, which collects the created parts.
     */
    @NotNull
    protected CommonCommandTransactionImpl createTransaction(
            @NotNull final CommonEventContextWithParts context) {
        return new CommonCommandTransactionImpl(context);
    }

    /**
     * Adapts a hybrid command: its prepare and execute run inside an ordinary CommandWrapper that
     * handles the part snapshots, while its own undo and redo are called after the wrapper's.
     */
    private class HybridCommandWrapper<T extends CommonEventContextWithParts> implements CommonUndoableCommand<T>, WithIds {

        @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "SuspiciousMethodCalls", "UnusedDeclaration"})
        protected final CommonHybridCommand<T> hybridCommand;

        @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "SuspiciousMethodCalls", "UnusedDeclaration"})
        protected final CommandWrapper<T> commandWrapper;

        public HybridCommandWrapper(@NotNull final T context, @NotNull final CommonHybridCommand<T> command) {

            hybridCommand = command;

            // The anonymous command only forwards prepare and execute, so snapshotting and
            // cancellation work exactly as for plain commands.
            commandWrapper = new CommandWrapper<T>(context, new CommonCommand<T>() {
                @Override
                public boolean prepare(@NotNull final CommonPrepareCommandTransaction<T> transaction) {
                    return hybridCommand.prepare(transaction);
                }

                @Override
                public void execute(@NotNull final CommonCommandTransaction<T> transaction) {

                    hybridCommand.execute(transaction);

                }
            });
        }

        @NotNull
        @Override
        public Set<String> getChangedPartIds() {
            return commandWrapper.getChangedPartIds();
        }

        @Override
        public void undo(@NotNull final T context) {
            // Parts are restored first, then the hybrid command's own undo runs.
            commandWrapper.undo(context);
            hybridCommand.undo(context);
        }

        @Override
        public void redo(@NotNull final T context) {
            commandWrapper.redo(context);
            hybridCommand.redo(context);
        }
    }

    /**
     * Oldest command at index 0, newest at the end; undo takes from the end.
     */
    private StrictList<CommonUndoableCommand> commandsForUndo = new StrictListImpl<CommonUndoableCommand>();

    /**
     * Next command to redo sits at index 0; undo inserts there and redo removes from there.
     */
    private StrictList<CommonUndoableCommand> commandsForRedo = new StrictListImpl<CommonUndoableCommand>();

    /**
     * Changed part IDs of commands evicted by the size limit, kept so getChangedPartsIds still
     * reports them; emptied only by clear.
     */
    private Set<String> changedPartsFromObsoleteCommands = new HashSet<String>();

    private StrictList<CommonCommandStackListener> listeners = new StrictListImpl<CommonCommandStackListener>();

    /**
     * Set once any command is evicted and reset only by clear, so the document counts as changed
     * even after every remaining command is undone.
     */
    private boolean overfilledStack;

    /**
     * Commands not implementing WithIds contribute no IDs.
     */
    private void putIds(@NotNull final Set<String> ids, @NotNull final CommonUndoableCommand undoableCommand) {
        if (undoableCommand instanceof WithIds) {
            ids.addAll(((WithIds) undoableCommand).getChangedPartIds());
        }
    }

    /**
     * A refused command is dropped without touching either list, so a denied action leaves the
     * redo history intact.
     */
    public void executeCommand(@NotNull final C context, @NotNull final CommonCommand<C> command) {

        final CommandWrapper<C> undoableCommand = new CommandWrapper<C>(context, command);

        if (undoableCommand.canceled) {
            return;
        }

        registerCommand(undoableCommand);

    }

    /**
     * Any new command discards the redo history, since those commands no longer follow from the
     * current state.
     */
    public void registerCommand(@NotNull final CommonUndoableCommand<C> command) {

        commandsForRedo.clear();

        commandsForUndo.add(command);

        // Example: with 9 commands stored, adding a 10th gives size 10, so the first is removed
        // and its IDs are kept; after registering the list holds at most 9.
        if (commandsForUndo.size() >= STACK_MAXIMUM_SIZE) {
            overfilledStack = true;
            final CommonUndoableCommand undoableCommand = commandsForUndo.remove(0);
            putIds(changedPartsFromObsoleteCommands, undoableCommand);
        }

    }

    /**
     * Same flow as executeCommand; cancellation is read from the inner wrapper.
     */
    public void executeHybridCommand(@NotNull final C context, @NotNull final CommonHybridCommand<C> command) {

        final HybridCommandWrapper<C> undoableCommand = new HybridCommandWrapper<C>(context, command);

        if (undoableCommand.commandWrapper.canceled) {
            return;
        }

        registerCommand(undoableCommand);
    }

    /**
     * Builds a new set on each call: IDs from evicted commands plus those of every command still
     * on the undo list; commands on the redo list are not counted.
     */
    @NotNull
    public HashSet<String> getChangedPartsIds() {
        final HashSet<String> result = new HashSet<String>(changedPartsFromObsoleteCommands);
        for (CommonUndoableCommand undoableCommand : commandsForUndo) {
            putIds(result, undoableCommand);
        }
        return result;
    }

    public boolean isUndoAvailable() {
        return !commandsForUndo.isEmpty();
    }

    public boolean isRedoAvailable() {
        return !commandsForRedo.isEmpty();
    }



    /**
     * Example: with undo list [A, B, C], undo runs C.undo and the lists become [A, B] and [C]; a
     * second undo gives [A] and [B, C].
     */
    public void undo(@NotNull final C context) {
        if (!isUndoAvailable()) {
            return;
        }

        final CommonUndoableCommand command = commandsForUndo.remove(commandsForUndo.size() - 1);

        command.undo(context);

        commandsForRedo.add(0, command);
    }

    /**
     * Takes the front of the redo list, so redos replay in reverse order of the undos; the command
     * goes back to the end of the undo list and the rest of the redo list is kept.
     */
    public void redo(@NotNull final C transaction) {
        if (!isRedoAvailable()) {
            return;
        }

        final CommonUndoableCommand command = commandsForRedo.remove(0);

        command.redo(transaction);

        commandsForUndo.add(command);
    }

    /**
     * Drops all history and the eviction state, so isDocumentChanged returns false until the next
     * command is registered.
     */
    public void clear() {
        commandsForUndo.clear();
        commandsForRedo.clear();
        changedPartsFromObsoleteCommands.clear();
        overfilledStack = false;
    }

    /**
     * Every wrapper notifies the listeners in this list on its execute, undo and redo.
     */
    public void addListener(@NotNull final CommonCommandStackListener listener) {
        listeners.add(listener);
    }

    /**
     * Captures only the newest undoable command, or null when the list is empty, so two
     * fingerprints match when the same command is on top, e.g. when nothing was executed, undone
     * or redone between taking them.
     */
    @NotNull
    public CommandStackFingerPrint getFingerPrint() {
        return new FingerPrint(commandsForUndo.size() == 0 ? null : commandsForUndo.getLast());
    }

    private static final class FingerPrint implements CommandStackFingerPrint {

        private CommonUndoableCommand topCommand;

        public FingerPrint(@Nullable CommonUndoableCommand topCommand) {
            this.topCommand = topCommand;
        }

        @Override
        public int hashCode() {
            // The hash follows the top command, consistent with equals comparing only that.
            return topCommand == null ? 0 : topCommand.hashCode();
        }

        @Override
        public boolean equals(@SuppressWarnings("TypeMayBeWeakened") Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof FingerPrint) {
                final FingerPrint other = (FingerPrint) obj;
                return ObjectUtils.areEqual(this.topCommand, other.topCommand);
            }

            return false;
        }

    }

    /**
     * True when undo is possible or history was ever truncated; a stack whose commands were all
     * undone without eviction counts as unchanged.
     */
    public boolean isDocumentChanged() {
        if (isUndoAvailable() || overfilledStack) {
            return true;
        } else {
            return false;
        }
    }

}
