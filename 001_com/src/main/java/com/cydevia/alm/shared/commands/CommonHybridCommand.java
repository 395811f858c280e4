/*
 * Like CommonCommand, but it also undoes and redoes itself; CommandStack calls these after
 * restoring the parts from its own snapshots.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public interface CommonHybridCommand<C extends CommonEventContextWithParts> {

    boolean prepare(@NotNull final CommonPrepareCommandTransaction<C> transaction);

    void execute(@NotNull final CommonCommandTransaction<C> transaction);

    void undo(@NotNull final C context);

    void redo(@NotNull final C context);


}
