package com.cydevia.alm.shared.widget.table;

import org.jetbrains.annotations.NotNull;

public interface SharedTableFactory
{
    @NotNull
    SharedQueryTable queryTable(@NotNull SharedQueryTableModel tableModel);
}
