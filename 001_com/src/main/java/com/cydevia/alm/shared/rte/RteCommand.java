/*
 * An editing step that returns the range to select afterwards, or null.
 */
package com.cydevia.alm.shared.rte;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.Nullable;

public interface RteCommand {

    @Nullable
    HtmlRange execute();
}
