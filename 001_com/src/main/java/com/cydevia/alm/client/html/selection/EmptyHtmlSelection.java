/*
 * A selection with no ranges: the count is always 0, every change is ignored, and it describes
 * itself as "empty".
 */
package com.cydevia.alm.client.html.selection;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmptyHtmlSelection implements HtmlSelection {
    @Override
    public int getRangeCount() {
        return 0;
    }

    @Override
    @Nullable
    public HtmlRange getRangeAt(int index) {
        // With zero ranges every index is out of bounds, including 0.
        throw new ArrayIndexOutOfBoundsException();
    }

    @Override
    public void removeAllRanges() {
        // nop
    }

    @Override
    public String toString2() {
        return "empty";
    }

    @Override
    public void setSingleRange(@NotNull HtmlRange range) {
        // nop
    }

    @Override
    public void detach() {
        // nop
    }
}
