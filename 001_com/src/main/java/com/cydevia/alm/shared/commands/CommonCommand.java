/*
 * Two-phase edit: CommandStack calls prepare first and, only if it returns true, calls execute,
 * which reports created parts to its transaction.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public interface CommonCommand<C extends CommonEventContextWithParts> {

    boolean prepare(@NotNull final CommonPrepareCommandTransaction<C> transaction);

    void execute(@NotNull final CommonCommandTransaction<C> transaction);

}
