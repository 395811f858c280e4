/*
 * Declares the undo/redo entry points that take no event context: implementations obtain the
 * context themselves and forward to a command stack, so these methods mirror CommandStack's
 * without the context argument.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public interface CommandStackFacade<C extends CommonEventContextWithParts> {

    void executeCommand(@NotNull final CommonCommand<C> command);

    void registerCommand(@NotNull final CommonUndoableCommand<C> command);

    void executeHybridCommand(@NotNull final CommonHybridCommand<C> command);

    boolean isUndoAvailable();

    boolean isRedoAvailable();

    boolean isDocumentChanged();

    void undo();

    void redo();

    void clear();

    @NotNull
    HashSet<String> getChangedPartsIds();

    @NotNull
    CommandStackFingerPrint getFingerPrint();

    void addListener(@NotNull final CommonCommandStackListener listener);

}
