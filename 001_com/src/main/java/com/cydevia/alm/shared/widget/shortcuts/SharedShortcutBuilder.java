/*
 * Adds to the chainable modifier methods two void methods that bind a SharedEventHandler to Enter
 * or to a character, ending the chain.
 */
package com.cydevia.alm.shared.widget.shortcuts;

import com.cydevia.alm.shared.SharedEventHandler;

import org.jetbrains.annotations.NotNull;

public interface SharedShortcutBuilder<T extends SharedShortcutBuilder> extends SharedMetaKeysBuilder<T>
{
    void enter(@NotNull SharedEventHandler sharedEventHandler);

    void character(char character, @NotNull SharedEventHandler sharedEventHandler);
}
