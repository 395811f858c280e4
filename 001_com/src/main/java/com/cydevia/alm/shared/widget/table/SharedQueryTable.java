/*
 * Table widget contract: a nullable selection listener, the selected row ID or null, and a
 * nullable parent container set from outside.
 */
package com.cydevia.alm.shared.widget.table;

import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.Nullable;

public interface SharedQueryTable extends SharedWidget<SharedQueryTable>
{

    void setSelectionListener(@Nullable SharedTableSelectionListener sharedTableSelectionListener);

    @Nullable
    String getSelectedRowID();

    void setParentWidget(@Nullable IHTMLJsContainerWidget widget);
}
