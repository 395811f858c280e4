/*
 * Binds a CommandStack to one model and supplies the event context it needs: executing, undoing
 * and redoing run inside the model's context executor, while queries, clear and listener
 * registration go straight to the stack. Each execute first drops the changes detector's cached
 * changed parts. Undo and redo use the executor's withFocus variant, command execution the normal
 * one.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class CommandStackFacadeImpl<C extends CommonEventContextWithParts> implements CommandStackFacade<C> {

    @NotNull
    private final CommonModel<C> model;

    @NotNull
    private final CommandStack<C> commandStack;

    /**
     * Each facade creates and owns its stack, so history is kept per model.
     */
    public CommandStackFacadeImpl(@NotNull final CommonModel<C> dleModel) {
        model = dleModel;
        commandStack = new CommandStack<C>();
    }

    /**
     * Cleared ahead of each execute, before the command is handed to the context executor.
     */
    private void clearContentModelCache() {
        model.getChangesDetector().clearChangedPartsCache();
    }

    @Override
    public void executeCommand(@NotNull final CommonCommand<C> command) {
        clearContentModelCache();
        model.executeInContext().normal(new RunnableInContext<C>() {
            @Override
            public void run(@NotNull final C context) {
                commandStack.executeCommand(context, command);
            }
        });
    }

    @Override
    public void executeHybridCommand(@NotNull final CommonHybridCommand<C> command) {
        clearContentModelCache();
        model.executeInContext().normal(new RunnableInContext<C>() {
            @Override
            public void run(@NotNull final C context) {
                commandStack.executeHybridCommand(context, command);
            }
        });
    }

    @Override
    public boolean isUndoAvailable() {
        return commandStack.isUndoAvailable();
    }

    @Override
    public boolean isRedoAvailable() {
        return commandStack.isRedoAvailable();
    }

    @Override
    public boolean isDocumentChanged() {
        return commandStack.isDocumentChanged();
    }

    /**
     * Does nothing when the undo list is empty, since CommandStack.undo returns early in that
     * case.
     */
    @Override
    public void undo() {
        model.executeInContext().withFocus(new RunnableInContext<C>() {
            @Override
            public void run(@NotNull final C context) {
                commandStack.undo(context);
            }
        });
    }

    @Override
    public void redo() {
        model.executeInContext().withFocus(new RunnableInContext<C>() {
            @Override
            public void run(@NotNull final C context) {
                commandStack.redo(context);
            }
        });
    }

    @Override
    public void clear() {
        // Unlike registerCommand, this does not call updateSaveUndoRedoButtons.
        commandStack.clear();
    }

    @Override
    public void registerCommand(@NotNull final CommonUndoableCommand<C> command) {
        commandStack.registerCommand(command);
        // The execute, undo, redo and clear paths in this class do not call this refresh; only
        // registering a ready-made command does.
        model.updateSaveUndoRedoButtons();
    }

    @NotNull
    @Override
    public CommandStackFingerPrint getFingerPrint() {
        return commandStack.getFingerPrint();
    }

    @NotNull
    @Override
    public HashSet<String> getChangedPartsIds() {
        return commandStack.getChangedPartsIds();
    }

    @Override
    public void addListener(@NotNull final CommonCommandStackListener listener) {
        commandStack.addListener(listener);
    }

}
