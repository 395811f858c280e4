/*
 * Supplies the ids of all parts as a non-null set.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import org.jetbrains.annotations.NotNull;

public interface PartFinder
{

    @NotNull
    StrictHashSet<String> allPartIds();
    
}
