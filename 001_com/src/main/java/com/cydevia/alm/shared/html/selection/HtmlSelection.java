/*
 * Declares a selection that holds ranges by index, with operations to clear them, replace them
 * with one range, and detach.
 */
package com.cydevia.alm.shared.html.selection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlSelection {

    int getRangeCount();

    @Nullable
    HtmlRange getRangeAt(int index);

    void removeAllRanges();

    String toString2();

    void setSingleRange(@NotNull HtmlRange range);

    void detach();

}
