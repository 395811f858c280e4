/*
 * Callback given the selected row's ID, or null.
 */
package com.cydevia.alm.shared.widget.table;

import org.jetbrains.annotations.Nullable;

public interface SharedTableSelectionListener
{

    void selected(@Nullable String rowID);
}
