/*
 * Package-private view of the ids of parts a command changed.
 */
package com.cydevia.alm.shared.commands;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

interface WithIds {
   @NotNull Set<String> getChangedPartIds();
}
