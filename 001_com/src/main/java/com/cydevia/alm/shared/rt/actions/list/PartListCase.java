/*
 * Lets a list case build the command for an ordered or unordered list.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;

import org.jetbrains.annotations.NotNull;

public interface PartListCase {

    @NotNull
    CommonCommand createCommand(boolean order);
}
