/*
 * Declares one operation that takes an ordered list of string segments and a string-to-string
 * property map, and returns nothing.
 */
package com.cydevia.alm.shared.api.transaction.internal;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;

public interface NavigationHelper {

    void expandShortcut(@NotNull StrictList<String> segments, @NotNull StrictMap<String, String> properties);
    
}
